/*
 * Runs the profiler's main window: it decides which browser page is shown (CPU profiler, memory
 * pages, VM information or console), turns commands on and off for the menus and toolbars, builds
 * the menu bar, loads snapshots, and parses the command line in main. CPUProfilerClassName names
 * the CPU page class and is the key used to find, show and dispose that page. memoryMode remembers
 * the last memory sub-view, so showMemory can reopen it and validateAppToolbars can highlight it.
 * CPUProfOptions holds pending options that the next CPU page display uses once and then clears.
 * setupMenus must run before validateMenu, because it is what sets stopMenuItem.
 */
package intuitive.optit.profiler;

import intuitive.audit.CPUProfilerOptions;
import intuitive.optit.BrowserView;
import intuitive.optit.Console;
import intuitive.optit.Info;
import intuitive.optit.MRUMenuItem;
import intuitive.optit.Native;
import intuitive.optit.OffsetedMenuView;
import intuitive.optit.OptIt;
import intuitive.optit.PreferencesPanel;
import intuitive.optit.SaveSnapshotPanel;
import intuitive.optit.SettingsEditor;
import intuitive.optit.SettingsModel;
import intuitive.optit.ToolBarButton;
import intuitive.optit.VMProcess;

import java.io.FileOutputStream;
import java.io.PrintStream;

import netscape.application.Application;
import netscape.application.Bitmap;
import netscape.application.Menu;
import netscape.application.MenuItem;
import netscape.application.TargetChain;
import netscape.application.View;
import netscape.util.Hashtable;

public class App extends OptIt {
  ObjectFetcher sharedObjectFetcher;
  boolean       gcEnabled = true;
  /**
   * Last memory sub-view, one of the four constants below; it starts at INSTANCE_COUNT and is
   * reset to it by processChanged and by a failed class-based switch.
   */
  int           memoryMode= INSTANCE_COUNT;
  /**
   * Fully qualified class name of the CPU profiler page: ProfilerDisplay when
   * setCPUProfilerVersion gets 0, DProfilerDisplay otherwise, and DProfilerDisplay after init or
   * processChanged.
   */
  String        CPUProfilerClassName;
  /**
   * Assigned in setupMenus and retitled by validateMenu between "Stop" and "Close snapshot" as the
   * offline state changes.
   */
  MenuItem      stopMenuItem;
  /**
   * Options waiting for the next CPU page display; showCPU and setCPUProfilerVersion pass them to
   * the browser and then set this to null so each set is applied once.
   */
  CPUProfilerOptions CPUProfOptions;

  //
  // constants for memoryMode
  //
  static final int INSTANCE_COUNT  = 0;
  static final int ALLOC_BACKTRACE = 1;
  static final int INSTANCE_DISPLAY= 2;
  static final int BROWSE_ROOTS    = 3;
  
  /**
   * The cast holds because allocateVMProcess below always creates a ProfilerProcess.
   */
  protected void configureProcess(VMProcess process, SettingsModel settings) {
    ((ProfilerProcess) process).setMemoryProfilerDisabled(settings.shouldDisableMemoryProfiler());
  }
  protected VMProcess allocateVMProcess() { return new ProfilerProcess(); }
  
  /*
   * VM information is not available on a snapshot, so show the CPU page
   * instead when the default page is the VM information page
   */
  public void setOfflineProfiling(boolean offline) {
    super.setOfflineProfiling(offline);
    // Only the switch to offline changes the page; going back online leaves the current page
    // alone.
    if (offline) { 
      if (preferences.defaultPage().equals("intuitive.optit.profiler.VMInfo")) {
        browser.showPageWithClass(CPUProfilerClassName, null);
      }
    }
  }
  
  protected void validateMenu(Menu menu) {
    // Only the main menu bar gets the Stop item retitled; every other menu goes straight to the
    // superclass.
    if (menu == mainWindow.menuView().menu()) {
      if (isOfflineProfiling()) {
        stopMenuItem.setTitle("Close snapshot");
      }
      else {
        stopMenuItem.setTitle("Stop");
      }
    }
    super.validateMenu(menu);
  }
  public void validateToolbars() {
    super.validateToolbars();
    ToolBarButton b = ToolBarButton.buttonNamed("stop");
    if (isOfflineProfiling()) {
      // The help text follows the same offline test as the Stop menu title in validateMenu, so the
      // button and the menu item agree.
      b.setHelp("Close snapshot");
    }
    else {
      b.setHelp("Stop java program");      
    }
  }
  /*
   * Application specific defaults preferences
   */
  public void initializeDefaultPreferences(Hashtable table) {
    // Same page key as preferencesDefaultPage and the one that processWillStart replaces when the
    // memory profiler is off.
    table.put("DefaultPage","intuitive.optit.profiler.InstanceCount");
  }
  /*
   * Application specific default page
   */
  public String preferencesDefaultPage() { return "intuitive.optit.profiler.InstanceCount"; }
  public void init() {
    // Set before super.init so the default CPU page class is already in place while the superclass
    // initializes.
    CPUProfilerClassName = "intuitive.optit.profiler.DProfilerDisplay";
    super.init();
  }  
  protected void addDefaultBrowserViews() {
    //
    // The CPUProfiler View is not instantiated here
    // cause it depends on the profiler version (1.1 or 1.2)
    //
    browser.instantiateBrowserView("intuitive.optit.profiler.VMInfo");
  }
  protected Info allocateInfoPanel() { return new ProfilerInfo(); }
  protected PreferencesPanel allocatePreferencesPanel() { return new ProfilerPreferencesPanel(); }
  protected SettingsEditor allocateSettingsEditor() { return new ProfilerSettingsEditor(); }

  protected String applicationTitle() {
    // Only the title text depends on the demo flag.
    if (Native.isDemoVersion()) {
      return "OptimizeIt 4.02 Professional demo";
    }
    else {
      return "OptimizeIt 4.02 Professional";
    }
  }
  public boolean isProfilingOneOneVM() {
    // True only after setCPUProfilerVersion(0), because init and processChanged both select
    // DProfilerDisplay.
    return CPUProfilerClassName.equals("intuitive.optit.profiler.ProfilerDisplay");
  }
  public void setCPUProfilerVersion(int version) {
    // Version 0 selects ProfilerDisplay and any other value selects DProfilerDisplay. If the class
    // changes while the old page is current, the new page is shown with the pending options and
    // the old page is disposed. If the class changes while another page is current, any cached old
    // page is only disposed and the options stay pending. If the class is unchanged, the CPU page
    // is redisplayed only when it is current and options are pending. Example: DProfilerDisplay is
    // showing and version 0 arrives, so ProfilerDisplay is shown and DProfilerDisplay is disposed.
    String previousProfiler = CPUProfilerClassName;
    if (version == 0) {
      CPUProfilerClassName = "intuitive.optit.profiler.ProfilerDisplay";
    }
    else {
      CPUProfilerClassName = "intuitive.optit.profiler.DProfilerDisplay";    
    }
    if (!previousProfiler.equals(CPUProfilerClassName)) {
      if (browser.currentView().getClass().getName().equals(previousProfiler)) {
        // The reference is taken before showing the new page, because currentView changes once
        // showPageWithClass runs.
        BrowserView oldBrowserView = browser.currentView();
        browser.showPageWithClass(CPUProfilerClassName, CPUProfOptions);
        browser.disposePage(oldBrowserView);
        // The options were consumed by the new page, so they are cleared.
        CPUProfOptions = null;
      }
      else {
        // dispose old profiler page if necessary
        BrowserView ob = browser.pageWithClass(previousProfiler);
        if (ob != null) {
          browser.disposePage(ob);
        }
      }
    }
    else {
      //
      // redisplay the CPU Profiler page if options are pending
      //
      if (browser.currentView().getClass().getName().equals(CPUProfilerClassName)) {
        if (CPUProfOptions != null) {
          browser.showPageWithClass(CPUProfilerClassName, CPUProfOptions);
          CPUProfOptions = null;
        }
      }
    }
  }
  public void setCPUProfilerOptions(CPUProfilerOptions options) { CPUProfOptions = options; }
  public boolean canPerformCommand(String commandName) {
    // With no process every command is refused, including the ones the superclass would handle.
    if (process == null) { return false; }
    if (commandName.equals("showInstances")) {
      // Instance display needs heap dump support and a process that is not idle.
      if (((ProfilerProcess) process).supportsHeapDump()) {
        if (process.status() == VMProcess.STATUS_IDLE) {
          return false;
        }
        return true; 
      }
      return false; 
    }
    else if (commandName.equals("showBacktraces")) {
      // Backtraces only need a process that is not idle.
      if (process.status() == VMProcess.STATUS_IDLE) {
        return false;
      }
      return true; 
    }
    else if (commandName.equals("showInstanceCount")) {
      return true;
     }
    else if (commandName.equals("showRootsDisplay")) {
      // Browsing from roots needs both capabilities as well as a process that is not idle.
      if (((ProfilerProcess) process).supportsBrowseReferenceFromRoot() &&
          ((ProfilerProcess) process).supportsHeapDump())  {
        if (process.status() == VMProcess.STATUS_IDLE) {
          return false;
         }
         return true; 
      }
      return false; 
    }
    else if (commandName.equals("showCPU")){
      return true;
    }
    else if (commandName.equals("showConsole")){
      return true;
    }
    else if (commandName.equals("showVMInfo")) {
      // VM information is not available for a snapshot.
      if (isOfflineProfiling()) { return false; }
      return true; 
    }
    else if (commandName.equals("showMemory")) {
      // The memory command follows the process's own memory profiler flag.
      if (((ProfilerProcess) process).memoryProfilerDisabled()) {
        return false;
      }
      else { 
        return true; 
      }
    }
    //
    // Snapshot menu items
    //
    else if (commandName.equals("closeSnapshot")) {
      // Closing is allowed only while a snapshot is loaded, that is offline and not idle.
      if (isOfflineProfiling() && process.status() != VMProcess.STATUS_IDLE) {
        return true;
      }
      return false;
    }
    else if (commandName.equals("generateSnapshot")) {
      // A snapshot can only be generated from a live process that is not idle.
      if (isOfflineProfiling()) { return false; }
      if (process.status() == VMProcess.STATUS_IDLE) { return false; }
      return true;
    }
    // Unknown command names fall through to the superclass.
    return super.canPerformCommand(commandName);
  }
  public void performCommand(String commandName, Object arg) {
    if (commandName.equals("showBacktraces")) {
       // Both class-based views use selectedClassname, which setSelectedClassname updates.
       showAllocBacktraceForClass( selectedClassname );
    }
    else if (commandName.equals("showInstances")) {
      showInstancesForClass( selectedClassname );
    }
    else if (commandName.equals("showInstanceCount")) {
       showInstanceCount();
    }
    else if (commandName.equals("showMemory")) { showMemory(); }
    else if (commandName.equals("showConsole")) {
      browser.showPageWithClass("intuitive.optit.Console",null); 
    }
    else if (commandName.equals("showVMInfo")) {
      browser.showPageWithClass("intuitive.optit.profiler.VMInfo",null); 
    }
    else if (commandName.equals("showCPU")) { showCPU(); }
    else if (commandName.equals("showRootsDisplay")) { showRootsDisplay(); }
    //
    // Snapshot menu items
    //
    else if (commandName.equals("closeSnapshot")) {
      // Closing a snapshot reuses stopProcess; that name falls through to the superclass branch of
      // this same method.
      performCommand("stopProcess",arg);
    }
    else if (commandName.equals("generateSnapshot")) { 
      // check if profiler is running
      ProfilerDisplay display = (ProfilerDisplay) browser.pageWithClass( CPUProfilerClassName ); 
      // The lookup uses the current CPU class name and the result is cast to ProfilerDisplay. When
      // no such page exists, the snapshot panel opens without asking.
      if (display != null) {
        if (display.isProfiling()) {
          int status = ((OptIt) Application.application()).runAlert(Bitmap.bitmapNamed("netscape/application/alertWarning.gif",true,true),
                                                 "Warning",
                                                 "Generating a snapshot while the CPU profiler is running\ncauses the CPU profiler to stop.\nDo you want to proceed?",
                                                 "Yes", "No", null);
          // Per the existing comment, 1 is the "Yes" button; any other result cancels.
          if (status == 1) { // click on "yes button" display snapshot panel
            generateSnapshot();
          }
          // This return keeps generateSnapshot from running a second time below.
          return;
        }
      }
      generateSnapshot();
    }
    else {
      super.performCommand(commandName,arg);
    }
  }

  public void generateSnapshot() {
    SaveSnapshotPanel.sharedInstance().show();
  }
  public void showMemory(){
    // A memoryMode outside the four constants shows nothing.
    switch (memoryMode) {
      case INSTANCE_COUNT : showInstanceCount(); break;
      case ALLOC_BACKTRACE: showAllocBacktraceForClass( selectedClassname ); break;
      case INSTANCE_DISPLAY: showInstancesForClass(selectedClassname); break;
      case BROWSE_ROOTS: showRootsDisplay(); break;
    }
  }
  public void showRootsDisplay() {
    // The mode is stored before the page is shown, so a later showMemory returns to the roots
    // view.
    memoryMode = BROWSE_ROOTS;
    browser.showPageWithClass("intuitive.optit.profiler.RootsDisplay",null); 
  }
  public void showInstanceCount() {
    memoryMode = INSTANCE_COUNT;
    browser.showPageWithClass("intuitive.optit.profiler.InstanceCount",null); 
  }
  public void setSelectedClassname(String name){
    selectedClassname = name;
  }
  public void showAllocBacktraces() {
    // Does nothing while the process is idle.
    if (process.status() != VMProcess.STATUS_IDLE) {
      showAllocBacktraceForClass(selectedClassname);
    }    
  }
  public void showAllocBacktraceForClass( String classname ) {
    // With no class selected, an alert is shown, the mode is reset, and showMemory falls back to
    // the instance count page.
    if (classname == null) {
      runAlert(Bitmap.bitmapNamed("netscape/application/alertWarning.gif",true,true),
                                                 "Cannot switch to AllocBackTrace mode",
                                                 "No class selected in Heap mode.",
                                                 "OK", null, null);
      memoryMode = INSTANCE_COUNT;
      showMemory();
      return;
    }
    // The previous mode is kept because the reload flag depends on it. Example: coming from
    // INSTANCE_COUNT with a class selected, the page gets the class name plus RELOAD_KEY "true";
    // coming from INSTANCE_DISPLAY, it gets only the class name.
    int oldMemoryMode = memoryMode;
    memoryMode = ALLOC_BACKTRACE;
    Hashtable hash = new Hashtable();
    hash.put(AllocBacktrace.CLASSNAME_KEY, classname);
    if (oldMemoryMode == INSTANCE_COUNT) {
      hash.put(AllocBacktrace.RELOAD_KEY,"true");
    }
    browser.showPageWithClass("intuitive.optit.profiler.AllocBacktrace",hash);
    
  }
  public void showInstancesForClass( String classname ) {
    // When the standard version flag is set, the whole method does nothing and memoryMode is
    // unchanged.
    if (!Native.isStandardVersion()) {
      if (classname == null) {
        runAlert(Bitmap.bitmapNamed("netscape/application/alertWarning.gif",true,true),
                                                   "Cannot switch to Instance mode",
                                                   "No class selected in Heap mode.",
                                                   "OK", null, null);
        memoryMode = INSTANCE_COUNT;
        showMemory();
        return;
      }
      int oldMemoryMode = memoryMode;
      memoryMode = INSTANCE_DISPLAY;
      Hashtable hash = new Hashtable();
      hash.put("className",classname);
      // As with backtraces, a reload is requested only when coming from the instance count view.
      if (oldMemoryMode == INSTANCE_COUNT) {
        hash.put("reload","true");
      }
      browser.showPageWithClass("intuitive.optit.profiler.InstanceDisplay", hash);
    }
  }
  public void showCPU() {
    // The pending options are passed once; later calls display the page with null options until
    // new ones are set.
    browser.showPageWithClass(CPUProfilerClassName,CPUProfOptions); 
    //
    // clear current options
    //
    if (CPUProfOptions != null) {
      CPUProfOptions = null;
    }
  }
  protected void validateAppToolbars(View newView) {
    // Exactly one of the cpu, log, vminfo and memory buttons is set on. Any view that is not a
    // CPU, Console or VMInfo page counts as a memory page, and the sub-button matching memoryMode
    // is then turned on; the other sub-buttons are not turned off here.
    if ((newView instanceof ProfilerDisplay) || (newView instanceof DProfilerDisplay)) {
      ToolBarButton.buttonNamed("cpu").setState(true);
      ToolBarButton.buttonNamed("log").setState(false);
      ToolBarButton.buttonNamed("vminfo").setState(false);
      ToolBarButton.buttonNamed("memory").setState(false);          
    }
    else if (newView instanceof Console) {
      ToolBarButton.buttonNamed("log").setState(true);
      ToolBarButton.buttonNamed("cpu").setState(false);
      ToolBarButton.buttonNamed("vminfo").setState(false);
      ToolBarButton.buttonNamed("memory").setState(false);
    }
    else if (newView instanceof VMInfo) {
      ToolBarButton.buttonNamed("vminfo").setState(true);
      ToolBarButton.buttonNamed("cpu").setState(false);
      ToolBarButton.buttonNamed("log").setState(false);
      ToolBarButton.buttonNamed("memory").setState(false);
    }
    else {
      ToolBarButton.buttonNamed("memory").setState(true);
      ToolBarButton.buttonNamed("cpu").setState(false);            
      ToolBarButton.buttonNamed("log").setState(false);
      ToolBarButton.buttonNamed("vminfo").setState(false);
      switch (memoryMode) {
        case INSTANCE_COUNT: {          
          ToolBarButton.buttonNamed("instanceCount").setState(true);
          break;
        }
        case ALLOC_BACKTRACE: {          
          ToolBarButton.buttonNamed("allocBacktrace").setState(true);
          break;
        }
        case INSTANCE_DISPLAY: {          
          ToolBarButton.buttonNamed("instanceDisplay").setState(true);
          break;
        }        
        case BROWSE_ROOTS: {          
          ToolBarButton.buttonNamed("roots").setState(true);
          break;
        }        
      }          
    }
  }

  //
  // replaces the current memory profiler page
  // with the CPU profiler page
  //
  public void removeMemoryProfilerPage() {
    BrowserView currentPage = browser.currentView();
    // Only an InstanceCount page is replaced; other memory pages stay current.
    if (currentPage instanceof InstanceCount) {
      browser.showPageWithClass(CPUProfilerClassName, null);
      browser.disposePage(currentPage);
      // The current page changed, so the toolbar states are recomputed.
      validateToolbars();
    }
  }
  public boolean readSnapshot(String snapshot) {
    // Returns true only when the process was idle and start returned 0. Code 1 and code 2 get
    // their own alerts, any other code gets a generic one, and all of these return false.
    if (process.status() == VMProcess.STATUS_IDLE) {
      // Old pages are cleaned up and the process is fully configured before processWillStart
      // rebuilds pages and start is called.
      cleanupPages();
      process.setTypeSnapshot();
      process.setWorkingDirectory(optimizeItDirectory());
      process.setSnapshotPath(snapshot);
      // Snapshots are always opened with the oneTwoVMPath virtual machine.
      process.setVMPath(oneTwoVMPath());
      // use default port number
      process.setPortNumber(preferences.defaultPortNumber());
      processWillStart();
      int code = process.start();
      switch (code) {
      case 0: return true;
      
      case 1: {
        runAlert(Bitmap.bitmapNamed("netscape/application/alertWarning.gif",true,true),
                                                     "Snapshot",
                                                     "Cannot start virtual machine",
                                                     "OK", null, null);
        break;
      }

      case 2: {
        runAlert(Bitmap.bitmapNamed("netscape/application/alertWarning.gif",true,true),
                                                     "Snapshot",
                                                     "Cannot attach to virtual machine",
                                                     "OK", null, null);
        break;
      }
      default: {
        runAlert(Bitmap.bitmapNamed("netscape/application/alertWarning.gif",true,true),
                                                     "Snapshot",
                                                     "Cannot load snapshot",
                                                     "OK", null, null);
      }
      }
    }
    return false;
  }
  /*
   * Check whether memory profiler is disabled
   * to build pages accordingly
   */
  protected void processWillStart() {
    // When the memory profiler is disabled, the memory pages are gone, so a default of
    // InstanceCount is replaced by the CPU page. VMInfo is rebuilt only for a live process.
    if (settings.shouldDisableMemoryProfiler()) {
      // drop the cached pages and rebuild them without the memory pages
      browser.clearPageCache();
      if (!isOfflineProfiling()) {
        browser.instantiateBrowserView("intuitive.optit.profiler.VMInfo");      
      }
      if (preferences.defaultPage().equals("intuitive.optit.profiler.InstanceCount")) {
        browser.showPageWithClass(CPUProfilerClassName,null); 
      }
      else {
        browser.showPageWithClass(preferences.defaultPage(),null); 
      }
    }
  }
  
  protected void processChanged() {
    // use new profiler
    CPUProfilerClassName = "intuitive.optit.profiler.DProfilerDisplay";
    memoryMode = INSTANCE_COUNT;
  }
  protected void setupMenus() {
    // Most items send their command string through the application target chain. These strings are
    // the names that canPerformCommand and performCommand test. The Find items and the Help,
    // Tutorials and Troubleshooting items target this object directly.
    TargetChain chain = TargetChain.applicationChain();
    //Add the menus that make up the main menu bar.
    Menu mainMenu = new Menu(false);
    Menu submenu, submenu2;
    submenu = mainMenu.addItemWithSubmenu("File").submenu();
      submenu.addItem("New settings",'n',"newConfig",chain);
      submenu.addItem("Open settings...",'o',"open",chain);
      MenuItem recentlyUsed = submenu.addItemWithSubmenu("Open recent settings");
        // The item and its submenu are stored in inherited fields before validateRecentlyUsedMenu
        // fills them.
        this.recentlyUsedMenuItem = recentlyUsed;
        this.recentlyUsedMenu = recentlyUsedMenuItem.submenu();
        validateRecentlyUsedMenu();
      submenu.addSeparator();
      submenu.addItem("Save settings",'s',"saveConfig",chain);
      submenu.addItem("Save settings as...", (char)0,"saveConfigAs",chain);
      submenu.addSeparator();
      submenu.addItem("Edit settings...",'d',"chooseProgram",chain);
      submenu.addSeparator();
      submenu.addItem("Open snapshot",'b',"openSnapshot",chain);
      recentlyUsed = submenu.addItemWithSubmenu("Open recent snapshots");
        // Choosing a recent snapshot sends "openSnapshot", the same command as the Open snapshot
        // item.
        this.recentlyUsedMenuSnapshot = new MRUMenuItem(recentlyUsed,
                                                        "openSnapshot",
                                                        preferences,
                                                        this);
        recentlyUsedMenuSnapshot.validate();
      submenu.addItem("Generate snapshot...",'w',"generateSnapshot",chain);
      submenu.addItem("Close snapshot",(char)0,"closeSnapshot",chain);
      submenu.addSeparator();
      submenu.addItem("Export data...",'e',"exportData",chain);
      submenu.addSeparator();
      submenu.addItem("VM Informations",'z',"showVMInfo",chain);
      submenu.addItem("CPU",'u',"showCPU",chain);
      submenu.addItem("Memory",'m',"showMemory",chain);
      submenu.addItem("Console",'l',"showConsole",chain);
      submenu.addSeparator();
      submenu.addItem("Reload",'r',"reload",chain);
      submenu.addSeparator();
      submenu.addItem("Exit",'q',"quit",chain);

    submenu = mainMenu.addItemWithSubmenu("Edit").submenu();
      submenu.addItem("Cut",'x',"cut",chain);
      submenu.addItem("Copy",'c',"copy",chain);
      submenu.addItem("Paste",'v',"paste",chain);
      submenu.addSeparator();
      submenu.addItem("Find...",'f',"showFindPanel",this);
      submenu.addItem("Find next",'g',"findNext",this);
      submenu.addSeparator();
      submenu.addItem("Expand all","expandItem",chain);
      submenu.addItem("Collapse all","collapseItem",chain);
      submenu.addItem("Reverse","reverse",chain);
      submenu.addSeparator();
      submenu.addItem("Preferences...","showPreferences",chain);

    submenu = mainMenu.addItemWithSubmenu("Program").submenu();
      submenu.addItem("Start",'t',"startProcess",chain);
      submenu.addItem("Pause",'p',"menuPauseProcess",chain);
      submenu.addItem("Resume",'p',"menuResumeProcess",chain);
      // Kept so validateMenu can retitle it when a snapshot is loaded.
      this.stopMenuItem = submenu.addItem("Stop",'k',"stopProcess",chain);
      submenu.addSeparator();
      submenu.addItem("Attach...",'a',"attach",chain);
      submenu.addSeparator();
      submenu.addItem("Run GC",(char)0,"runGarbageCollector",chain);

    submenu = mainMenu.addItemWithSubmenu("Tools").submenu();
      submenu.addItem("Inspector...",'i',"showInspector",chain);
      submenu.addItem("Source viewer...",'j',"showSourceCode",chain);
      submenu.addSeparator();
      submenu.addItem("Java setup...","showPathWizard",chain);
      submenu.addSeparator();
      submenu2 = submenu.addItemWithSubmenu("IDE integration").submenu();
        submenu2.addItem("IBM Visual Age 2, 3 or 3.5...","showVAgeWizard",chain);
        submenu2.addItem("Inprise JBuilder 2, 3, 3.5 or 4.0...","showJBuilderWizard",chain);
        submenu2.addItem("WebGain Visual Cafe 3.0 and 4.0...","showVCafeWizard",chain);
        submenu2.addItem("Oracle JDeveloper 2.0, 3.0 or 3.1...","showJDeveloperWizard",chain);
      submenu.addSeparator();
      submenu2 = submenu.addItemWithSubmenu("Application server integration").submenu();
        submenu2.addItem("IBM WebSphere 2.0, 3.0 and 3.5...","showWSphereWizard",chain);
        submenu2.addItem("WebLogic 4.5.1, 5.0, 5.1 and 6.0...","showWebLogicWizard",chain);
        submenu2.addItem("ATG Dynamo 4.5, 5.0 and 5.1...","showDynamoWizard",chain);
        submenu2.addItem("JRun 2.3 and 3.0...","showJRunWizard",chain);
        submenu2.addItem("iPlanet Web Server (NES 4.0 and 4.1)...","showNESWizard",chain);
        submenu2.addItem("Jakarta Tomcat 3.1 and 3.2...","showTomcatWizard",chain);
        submenu2.addItem("Apache JServ 1.1...","showJServWizard",chain);
        submenu2.addItem("Java Web Server 1.1.3 and 2.0...","showJWServerWizard",chain);
        submenu2.addItem("ServletExec 2.2 and 3.0...","showSExecApacheWizard",chain);
        submenu2.addItem("Apple WebObjects 4...","showWOBWizard",chain);
        submenu2.addItem("Other application servers...","showGenericAppServerWizard",chain);

    submenu = mainMenu.addItemWithSubmenu("Info").submenu();
      submenu.addItem("Help","showHelp",this);
      submenu.addItem("Tutorials","showTutorial",this);
      submenu.addItem("Troubleshooting","showTroubleshoot",this);      
      submenu.addItem("About OptimizeIt","showInfo",chain);
      
    // The menu view is sized to its minimum before it is installed in the main window.
    OffsetedMenuView menuView = new OffsetedMenuView(0,0,0,0,mainMenu);
    menuView.sizeToMinSize();
    mainWindow.setMenuView(menuView);
  }
  public static void main(String args[]) {
    // "-log", "-rmport" and "-rmhost" each take the next argument as their value. Any other
    // argument replaces appArgs, so only the last plain argument is kept. Example:
    // {"-log","out.txt","Prog"} gives logPath "out.txt" and appArgs "Prog".
    String appArgs = null;
    String logPath = null;
    int    portNumber = 0;
    String hostName = null;
    if (args.length > 0) {
      int i = 0;
      for (i = 0; i < args.length; i++) {
        String arg = args[i];
        if (arg.equals("-log")) {
          i++ ;
          logPath = args[i];
        }
        else if (arg.equals("-rmport")) {
          i++ ;
          // Integer.parseInt throws NumberFormatException when the port text is not a number.
          portNumber = Integer.parseInt(args[i]);
        }
        else if (arg.equals("-rmhost")) {
          i++ ;
          hostName = args[i];
        }
        else {
          appArgs = args[i];
        }
      }
    }
    if (logPath != null) {
      try {
        // Standard output and standard error both go to the same file; if opening it fails, a
        // message goes to the original error stream and startup goes on.
        PrintStream ps = new PrintStream(new FileOutputStream(logPath));
        System.setOut(ps);
        System.setErr(ps);
      }
      catch (Exception e) {
        System.err.println("Can't redirect standard output/error");
      }
    }
    App theInstance = new App();
    theInstance.setParametersFromString(appArgs);
    // Remote control starts only when a host is given and the port is not 0, the default.
    if (hostName != null && portNumber != 0) {
      theInstance.startCommandListener(hostName,portNumber);
      theInstance.enableRemoteControl();
    }
    theInstance.run();
    // Exits once run returns, which also ends any other threads still running.
    System.exit(0);
  }
}
