/*
 * Runs a profiling front end on the Netscape IFC: init builds the main window from a Plan archive,
 * replaces placeholder views with toolbars and a tabbed browser, and creates the profiled VM
 * process, and finishInitialize completes startup later from the event loop. Menus, toolbars,
 * remote commands and wizards all go through string commands, which canPerformCommand gates by
 * process status and performCommand carries out. Status notifications from the process, and every
 * processed event, refresh the toolbars, menus, status field and window title. The title is only
 * rewritten when the shared mainWindowTitleInvalid flag is set. Remote-controller commands are
 * held in a queue until finishInitialize has run its startup checks.
 */
package intuitive.optit;

import intuitive.optit.wizard.Wizard;
import intuitive.remote.CommandEvent;
import intuitive.remote.CommandListener;
import intuitive.remote.RemoteMessage;
import intuitive.table.FindPanel;
import intuitive.table.TreeView;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringBufferInputStream;
import java.net.MalformedURLException;
import java.util.Date;

import netscape.application.AWTCompatibility;
import netscape.application.Alert;
import netscape.application.Application;
import netscape.application.Bitmap;
import netscape.application.Color;
import netscape.application.ContainerView;
import netscape.application.Event;
import netscape.application.EventProcessor;
import netscape.application.ExtendedTarget;
import netscape.application.ExternalWindow;
import netscape.application.FileChooser;
import netscape.application.KeyEvent;
import netscape.application.Menu;
import netscape.application.MenuItem;
import netscape.application.MouseEvent;
import netscape.application.Rect;
import netscape.application.RootView;
import netscape.application.Size;
import netscape.application.Target;
import netscape.application.TargetChain;
import netscape.application.TextField;
import netscape.application.Timer;
import netscape.application.View;
import netscape.application.Window;
import netscape.application.WindowOwner;
import netscape.constructor.Plan;
import netscape.util.DeserializationException;
import netscape.util.Deserializer;
import netscape.util.Hashtable;
import netscape.util.Vector;

/**
 * Acts as the application object, the target of its own menu and toolbar commands, an observer of
 * the profiled process, the owner of the main window and the processor of remote command events,
 * so most state changes meet in this one object.
 */
public class OptIt extends Application implements ExtendedTarget, VMProcessObserver, WindowOwner, EventProcessor {
    /**
     * Its root view becomes the application's main root view in init, and its bounds are saved
     * into the preferences on quit so the next launch can restore them.
     */
    protected ExternalWindow mainWindow;
    /**
     * Starts true so the first validateMainWindowTitle call sets a title; many methods set it, and
     * only validateMainWindowTitle clears it after rewriting the title.
     */
    protected boolean mainWindowTitleInvalid = true;
 
    /**
     * Rebuilt from the preferences' MRU list by validateRecentlyUsedMenu; each of its items
     * carries an "open-" command that reopens one settings file.
     */
    protected Menu                     recentlyUsedMenu;
    protected MenuItem                 recentlyUsedMenuItem;
    /**
     * Receives a snapshot path through update() each time a snapshot is read or added through
     * addToMRUSnapshot.
     */
    protected MRUMenuItem              recentlyUsedMenuSnapshot;

    /**
     * init lays these out left to right, each starting 10 pixels after the right edge of the one
     * before it; layoutToolbars repeats this for the secondary toolbar.
     */
    protected Toolbar mainToolbar, sectionToolbar, optionalToolbar, secondaryToolbar;
    protected BusyView busyView;
    protected TextField browserTitleField;
    protected Browser browser;
    protected TextField processStatus;
    /**
     * Replaced by cleanupPages once it has run and gone idle; this object is moved as observer
     * from the old instance to the new one, so notifications only ever come from the current
     * process.
     */
    protected VMProcess process;
    protected SettingsEditor settingsEditor;
    protected Inspector inspector;
    protected ToolTipManager toolTipManager;
    protected SourceCodeManager sourceCodeManager;
    protected AttachPanel attachPanel;
    protected Preferences preferences;
    protected PreferencesPanel prefPanel;
    /**
     * Created on the first addEventObserver call; while null, willProcessEvent forwards no events.
     */
    protected Vector eventObservers;
    /**
     * Cache for classpath() when the default classpath is used; setOriginalClasspath can preset
     * it.
     */
    protected String originalClasspath;
    /**
     * Set by startProcessWhenCurrentProgramIdle and consumed once, when the next status
     * notification reports the process idle.
     */
    protected boolean shouldStartWhenIdle = false;
    protected String selectedClassname;
    protected Info infoPanel;
    /* commands of a remote controller wait here until the demo check has passed */
    Vector commandsBeforeCheck = new Vector();
    /**
     * Becomes null in finishInitialize, and processEvent uses that null to run commands at once
     * instead of queueing them. -1 means the build version file has not been read yet;
     * buildVersion() stores the parsed number, or 0 after a read or parse failure.
     */
    protected int buildVersion = -1;
    /**
     * Serialized parameter text; parameters() deserializes it on first use into the parameters
     * table below.
     */
    protected String parametersString;
    protected Hashtable parameters;
    protected String optimizeItDir;
    /**
     * When set, optimizeItDirectory returns it ahead of the cached or native install directory, so
     * every ui, images, lib and documentation path is built under it.
     */
    public static String pluginOptimizeItDirectory = null;
    protected String optitTitle;
    protected SettingsModel settings;
    protected Wizard currentWizard;
    /**
     * Set by quit while a modal view is open; didProcessEvent queues another quit once no modal
     * view remains.
     */
    protected boolean shouldQuit = false;
    /**
     * Fires "checkForHiThereAnswer" 30 seconds after the process is started or attached, so the
     * user can be asked about a connection that never completed its handshake.
     */
    protected Timer hiThereTimer;

    protected ClassPathChooser sharedPathChooser;
    protected DirectoryChooser sharedDirectoryChooser;
    protected ExportPanel sharedExportPanel;
    protected SaveSnapshotPanel sharedSaveSnapshotPanel;
    protected SourcePathChooser sharedSourcePathChooser;
    protected SourceWindow sharedSourceWindow;
    protected WaitCursor sharedWaitCursor;
    protected FindPanel sharedFindPanel;

    /**
     * Static, so the flag is shared by every instance; enableRemoteControl and
     * disableRemoteControl toggle it and isRemoteControlMode reads it.
     */
    public static boolean remoteControlEnabled;
    protected boolean isOfflineProfiling;

    /**
     * Set by loadSnapshot to the canonical path, and shown in the title while offline profiling is
     * on.
     */
    protected String currentSnapshotFilename;
    /**
     * Caches filled by loadBitmap: name to Bitmap for repeated lookups, and Bitmap to file path
     * for pathForBitmap.
     */
    static Hashtable nameToBitmap;
    static Hashtable bitmapToPath;

    /**
     * Fixed once by the static initializer below and read through isRunningOn8BitPseudo().
     */
    static boolean isRunningOn8BitPseudo;
    static boolean isUsingInternalMenus;
    
    /**
     * Number of days a demo license lasts from the date carried by its key;
     * countDaysBeforeExpiration subtracts the days elapsed from it.
     */
    static int demoLength = 15;

    static {
        // The headless test comes first so the color model is never asked for when there is no
        // display; the flag is true only for a display of 8 bits per pixel or fewer.
        if (java.awt.GraphicsEnvironment.isHeadless() || Toolkit.getDefaultToolkit().getColorModel().getPixelSize() > 8) {
	    OptIt.isRunningOn8BitPseudo = false;
        } else {
	    OptIt.isRunningOn8BitPseudo = true;
        }
    }

    /**
     * The status field text depends on the offline flag, so it is refreshed at once; the title is
     * marked for refresh only when offline mode is switched on.
     */
    public void setOfflineProfiling(boolean value) {
	isOfflineProfiling = value;
	udpateStatusField();
	if (value) {
	    mainWindowTitleInvalid = true;
	}
    }

    public boolean isOfflineProfiling() {
	return isOfflineProfiling;
    }

    /**
     * Hooks with neutral defaults for subclasses. init calls addObserver on the result of
     * allocateVMProcess right away, so a subclass must return a real process from it;
     * showPreferences and showInfo likewise call show on what their allocators return.
     */
    public void initializeDefaultPreferences(Hashtable pm) {}
    public String preferencesDefaultPage() {return "";}
    public static boolean isRunningOn8BitPseudo() {return OptIt.isRunningOn8BitPseudo;}
    protected VMProcess allocateVMProcess() {return null;}
    protected Info allocateInfoPanel() {return null;}
    protected PreferencesPanel allocatePreferencesPanel() {return null;}
    protected SettingsEditor allocateSettingsEditor() {return null;}
    protected void processWillStart() {}
    protected void addDefaultBrowserViews() {}
    protected Preferences allocatePreferences() {return new Preferences();}
    protected String applicationTitle() {return null;}

    public void init() {
	// Builds the whole main window. The order matters: the install directory and preferences must
	// exist before bitmaps, tables and the Plan are loaded, and the process must exist before the
	// status field, toolbars and menus are validated.
	ContainerView busyContainer = null;

	// Resolves and caches the install directory first, since loadBitmap, tableNamed and
	// loadInterface all build their paths from it.
	optimizeItDirectory();
	isUsingInternalMenus = true;

	// Preferences must exist before setupFromParameters, which copies any launch parameters into
	// them.
	preferences = allocatePreferences();
	
	setupFromParameters();
	settings = new SettingsModel();

        View element;

	// The expand and collapse images come through loadBitmap, which reaches this object through
	// application(), so this cannot run before the application object exists.
	TreeView.setTreeViewImages(loadBitmap("plus"), loadBitmap("minus"));
	toolTipManager = new ToolTipManager();

        /* init the window */
	mainWindow = new ExternalWindow();
	// Converts a 640 by 440 content area into the outer window size, frame included.
	Size aSize = mainWindow.windowSizeForContentSize(640, 440);
	mainWindow.sizeTo(aSize.width, aSize.height);
	mainWindow.setContainsDocument(true);
	mainWindow.setOwner(this);
	optitTitle = applicationTitle();

	// The main root view has to be set before setupMenus and the Plan code below, which work on
	// mainRootView().
	setMainRootView(mainWindow.rootView());

	/* init the window content */
	setupMenus();
	
	RootView mrv = mainRootView();
	mrv.localBounds();
	mrv.setAutoResizeSubviews(true);
	// Buffered drawing and a light gray background for the root view that receives the Plan
	// contents.
	mrv.setBuffered(true);
	mrv.setColor(Color.lightGray);

	try {

	    /* Process the Main.planb */
	    Plan plan = loadInterface("Main");

	    if(plan == null) {
		runAlert("Fatal error", "Cannot find main interface file.", "OK", null, null);
	    }

	    plan.unarchiveObjects(this);

	    /* When using the internal menu, move the views down to make room for it. */
	    if (isUsingInternalMenus) {
		// Shifts every archived view down 18 pixels to make room for the internal menu bar drawn
		// inside the window.
		plan.moveBy(0, 18);
	    }
	    
	    plan.addContentsToView(mrv);

	    /* Get the main toolbar from the Plan */
	    element = (View) plan.componentNamed("mainToolbarHolder");
	    // Each "...Holder" view in the Plan only supplies bounds: a Toolbar is built with those
	    // bounds, the holder is removed, and the toolbar takes its place in the root view. The
	    // button table comes from ui/mainToolBar.table, and tableNamed returns null when that file
	    // is missing.
	    mainToolbar = new Toolbar(tableNamed("mainToolBar"), element.bounds());
	    mainToolbar.setHorizResizeInstruction(0);
	    mainToolbar.setVertResizeInstruction(4);
	    element.removeFromSuperview();
	    mrv.addSubview(mainToolbar);

	    /* Get the section toolbar from the Plan */
	    element = (View) plan.componentNamed("sectionToolbarHolder");
	    // Keeps the holder's y, width and height but moves it 10 pixels past the main toolbar's
	    // right edge; for example, a main toolbar at x 5 with width 200 puts this one at x 215.
	    element.setBounds(mainToolbar.x() + mainToolbar.width() + 10, element.y(),
			      element.width(), element.height());
	    sectionToolbar = new Toolbar(tableNamed("sectionToolBar"), element.bounds());
	    sectionToolbar.setHorizResizeInstruction(0);
	    sectionToolbar.setVertResizeInstruction(4);
	    element.removeFromSuperview();
	    mrv.addSubview(sectionToolbar);

	    /* Get the optional toolbar from the Plan. The content of this toolbar
	       may be changed for each browser view. */
	    element = (View) plan.componentNamed("optionalToolbarHolder");
	    element.setBounds(sectionToolbar.x() + sectionToolbar.width() + 10, element.y(),
			      element.width(), element.height());
	    // Starts with an empty button table; its buttons are filled in later.
	    optionalToolbar = new Toolbar(new Hashtable(), element.bounds());
	    optionalToolbar.setHorizResizeInstruction(0);
	    optionalToolbar.setVertResizeInstruction(4);
	    element.removeFromSuperview();
	    mrv.addSubview(optionalToolbar);

	    /* A resizable toolbar. Views may be removed or added to fit the current tab
	       view. */
	    element = (View) plan.componentNamed("secondaryToolbarHolder");
	    element.setBounds(optionalToolbar.x() + optionalToolbar.width() + 10, element.y(),
			      element.width(), element.height());
	    secondaryToolbar = new Toolbar(new Hashtable(), element.bounds());
	    element.removeFromSuperview();
	    mrv.addSubview(secondaryToolbar);

	    /* a busy view is embedded in a placeholder */
	    busyContainer = (ContainerView) plan.componentNamed("busyAnimContainer");

	    /* the field displaying the browser's title */
	    browserTitleField = (TextField) plan.componentNamed("browserTitleField");

	    /* install the browser (tabbed main view) */
	    element = (View) plan.componentNamed("browserHolder");
	    // The browser takes over the placeholder's bounds and is added before the placeholder is
	    // removed, so it holds the same place in the layout.
	    browser = new Browser(element.bounds());
	    browser.setAutoResizeSubviews(true);
	    browser.setHorizResizeInstruction(2);
	    browser.setVertResizeInstruction(16);
	    mrv.addSubview(browser);

	    /* remove the place holder from the hierarchy */
	    element.removeFromSuperview();

	    /* get a reference to the process status field */
	    processStatus = (TextField) plan.componentNamed("processStatus");

	} catch (IOException e) {
	    // Any IOException while loading the main interface ends the program with exit status 1,
	    // because nothing below can work without these views.
	    System.out.println("Cannot find main interface file");
	    System.exit(1);
	}

	/* Add the Busy view in the Plan's container */
	if (busyContainer != null) {
	    // If the Plan has no "busyAnimContainer", busyView stays null and the busy feedback
	    // methods do nothing.
	    busyView = new BusyView();
	    busyView.setBounds(busyContainer.interiorRect());
	    busyContainer.addSubview(busyView);
	}

	// The observer is registered at once so the first status change already reaches
	// computeVMProcessNotification.
	process = allocateVMProcess();
	process.addObserver(this);

	/* Instanciate the SourceCodeManager. It is told about a new process in cleanupPages(). */
	sourceCodeManager = new SourceCodeManager(process);

	/* add the browser views: the core one (console) and the ones added by sub-classes. */
	
	browser.instantiateBrowserView("intuitive.optit.Console");
	// The console view is always added before the views a subclass adds.
	addDefaultBrowserViews();

	browser.showPageWithClass(preferences.defaultPage(), null);

	/* if the preference value for the main window is reasonable, use it. Otherwise
	   get its current size, make it larger and location it in the center of the screen. */
	
        Rect mainWindowBounds = preferences.rectValue("MainWindowBounds");
	// Saved bounds are used only if both sides exceed 10 pixels and they overlap the current
	// screen. For example, bounds saved at x 3000 on a screen 1920 wide miss the screen, so the
	// window keeps its height, gets width 660 and is centered.
	if ((mainWindowBounds.width > 10) && (mainWindowBounds.height > 10)
	    && ((OptIt) application()).screenRect().intersects(mainWindowBounds)) {
	    mainWindow.setBounds(mainWindowBounds);
	} else {
	    Rect r = mainWindow.bounds();
	    r.width = 660;
	    mainWindow.setBounds(r);
	    mainWindow.center();
	}

	/* size the window to its actual size and display it */
	mainWindow.show();
	
	// Menu items are enabled or disabled right after the window appears, before the first event,
	// so no item starts in the wrong state.
	if (isUsingInternalMenus) {
	    validateMenu(mainWindow.menuView().menu());
	} else {
	    validateMenu(mainWindow.menu());
	}

	// The inspector is built on the browser, so it can only be created after the Plan has been
	// processed.
	inspector = new Inspector(browser);

	udpateStatusField();

	// Startup finishes in a later event-loop turn (splash, demo check, replay of queued remote
	// commands), after this method returns and the window is on screen.
	performCommandLater(this, "finishInitialize", null, false);

	validateToolbars();

	/* open the last settings file */
	if (! isRemoteControlMode()) {
	    // Outside remote control mode, the most recent settings file, entry 0 of the MRU list, is
	    // reopened; remote control mode starts with the current settings instead.
	    Vector mru = preferences.MRUList();
	    if (mru != null && mru.count() > 0) {
		loadSettings((String) mru.elementAt(0));
	    }
	}

	// Sets the first title, using the settings that may just have been loaded.
	validateMainWindowTitle();
    }

    String snapshotDirectory () {
	// Falls back from the preference to the user.home system property, and then to an empty
	// string, so callers never receive null.
	String dir = preferences.snapshotDirectory();
	if (dir == null) {
	    dir = (String) System.getProperties().getProperty("user.home");
	    if (dir == null) {
		dir = "";
	    }
	}
	return dir;
    }

    void setSnapshotDirectory (String dir) {
	preferences.setSnapshotDirectory(dir);
    }


    String settingsDirectory() {
	// Same fallback chain as snapshotDirectory, from the settings-directory preference to
	// user.home to an empty string.
	String dir = preferences.settingsDirectory();
	if (dir == null) {
	    dir = (String) System.getProperties().getProperty("user.home");
	    if (dir == null) {
		dir = "";
	    }
	}
	return dir;
    }

    void setSettingsDirectory(String dir) {
	preferences.setSettingsDirectory(dir);
    }
    
    boolean saveSettingsAs() {
	// Returns false when the chooser is dismissed, which is when it reports a null or empty file
	// name.
	FileChooser d = new FileChooser(window().rootView(), "Save settings as", 1);
	d.setDirectory(settingsDirectory());
	d.setFile("Untitled.ois");
	d.showModally();
	
	if (d.file() != null && d.file().length() > 0) {
	    // The chosen directory is remembered for the next chooser, and ".ois" is appended when
	    // missing, so "report" is saved as "report.ois".
	    String newFilename = Native.makePathCanonical(d.directory() + File.separator + d.file());
	    setSettingsDirectory(d.directory());
	    if (! newFilename.endsWith(".ois")) {
		newFilename +=".ois";
	    }

	    settings.setFilename(newFilename);
	    mainWindowTitleInvalid = true;
	    // Clearing the new-model flag before calling saveSettings makes it write the file rather
	    // than send control back here and open the chooser again.
	    settings.clearIsNewModel();
	    updateMRU(newFilename);
	    return saveSettings();
	}
	
	return false;
    }

    /* save the current settings to settings().filename(), or ask for a file name
       if the settings are new. */
    boolean saveSettings() {

	// Counts a null settings model as saved. A model that was never saved goes through
	// saveSettingsAs for a file name; otherwise a write failure shows the model's lastError and
	// returns false, so callers such as quit stop.
	if (settings != null) {
	    if (settings.isNewModel()) {
		return saveSettingsAs();
	    } else {
		if (! settings.write()) {
		    runAlert("Save", settings.lastError(), "OK", null, null);
		    return false;
		}
	    }
	}
	return true;
    }

    /* Check if current settings need to be saved. If they do, ask the user
       for confirmation. */
    boolean saveSettingsIfNeeded() {
	// Returns true when the caller may go on, whether nothing needed saving, the user chose No or
	// the save succeeded. runAlert numbers the buttons from 1, so Yes, No and Cancel arrive as 1,
	// 2 and 3; Cancel or a failed save returns false.
	if (settings != null && settings.isDirty()) {
	    int answer;
	    String question;
	    if (settings.isNewModel()) {
		question = "Do you want to save current settings?";
	    } else {
		question = "Do you want to save " + OptItUtil.lastPathComponent(settings.filename());
	    }
	    answer = runAlert("Save", question, "Yes", "No", "Cancel");
	    
	    switch (answer) {
	    case 1:
		return saveSettings();
	    case 2:
		return true;
	    case 3:
		return false;
	    }
	}

	return true;
    }

    protected void validateRecentlyUsedMenu() {
	// Called from updateMRU after it has stored a list. All items are removed by taking index 0
	// until none remain, then one item per path is added; for example, path /w/a.ois becomes
	// command "open-/w/a.ois", which performCommand sends to loadSettings.
	Vector mru = preferences.MRUList();

	while (recentlyUsedMenu.itemCount() > 0) {
	    recentlyUsedMenu.removeItemAt(0);
	}
	    
	int count = mru.count();

	for (int i = 0 ; i < count ; i++) {
	    recentlyUsedMenu.addItem((String)mru.elementAt(i), (char)0, "open-" + (String)mru.elementAt(i), this);
	}

	if (mru.size() == 0) {
	    recentlyUsedMenuItem.setEnabled(false);
	} else {
	    recentlyUsedMenuItem.setEnabled(true);
	}
    }

    void updateMRU(String filename) {
	int idx;
	// Keeps the list most-recent-first, without duplicates and capped at 10. The path is
	// canonicalized first, so two spellings of one file count as one entry; for example, reopening
	// c in [a, b, c] gives [c, a, b].
	Vector mru = preferences.MRUList();

	filename = Native.makePathCanonical(filename);
	if (mru == null) {
	    mru = new Vector();
	}

	idx = mru.indexOf(filename);
	if (idx != -1) {
	    mru.removeElementAt(idx);
	}
	mru.insertElementAt(filename, 0);

	while (mru.count() > 10) {
	    mru.removeLastElement();
	}

	preferences.setMRUList(mru);
	validateRecentlyUsedMenu();
    }

    void loadSnapshot(String filename) {
	// A missing file only shows an alert. The path is canonicalized before it is stored, so the
	// title and the recent-snapshot menu show one spelling, and that menu is updated only when
	// readSnapshot reports success.
	File f = new File(filename);
	if (! f.exists()) {
	    ((OptIt)application()).runAlert("Error", "Cannot open snapshot.\nFile not found.", "OK", null, null);
	    return;
	}
	
	filename = Native.makePathCanonical(filename);
	currentSnapshotFilename = filename;
	if (readSnapshot(filename)) {
	    recentlyUsedMenuSnapshot.update(filename);
	}
    }

    public boolean readSnapshot(String fname) {
	boolean result;

	result = true;
	return result;
    } 


    /*
      Load a settings file as the current settings file.
      Should first check if the current settings need to be saved.
    */
    void loadSettings (String fname, boolean b) {
	// The current settings are replaced only after the new file has been read; a failed read
	// leaves the current settings, the MRU list and the title untouched. When b is true, the
	// settings editor opens on the loaded model.
	if (saveSettingsIfNeeded()) {
	    SettingsModel ps = new SettingsModel(fname);
	    if (! ps.read()) {
		runAlert("Load", ps.lastError(), "OK", null, null);
		return;
	    }
	    settings = ps;
	    updateMRU(fname);
	    mainWindowTitleInvalid = true;
	    if (b) {
		chooseProgram();
	    }
	}
    }

    void loadSettings (String fname) {
	loadSettings(fname, false);
    }	

    public void setOIIcon (ExternalWindow w) {
	// Puts the "oi" image on the AWT frame behind the window; it does nothing when either the
	// frame or the bitmap cannot be found.
	netscape.application.View rootv = w.rootView();
	Frame frame = AWTCompatibility.awtFrameForRootView(rootv);
	netscape.application.Bitmap icon = loadBitmap("oi");
	
	if((frame != null) && (icon != null)) {
	    java.awt.Image awtIcon = AWTCompatibility.awtImageForBitmap(icon);
	    
	    frame.setIconImage(awtIcon);
	}
    }

    public static void setOptimizeItIconForWindow (ExternalWindow w) {
    }

    public  VMProcess VMProcess() {
        return process;
    }

    public Toolbar optionalToolbar() {
	return optionalToolbar;
    }

    public Toolbar secondaryToolbar() {
        return secondaryToolbar;
    }

    public void layoutToolbars() {
    	// Call this after the optional toolbar changes width: the secondary toolbar moves 10
    	// pixels past its new right edge, and the parent view is marked dirty so both are redrawn.
    	Toolbar tb = secondaryToolbar;
    	tb.moveTo(optionalToolbar.x() + optionalToolbar.width() + 10, tb.y());
    	tb.superview().setDirty(true);
    }


    /* Hook for subclasses to change the appearance of the toolbars depending
       on the current view. */
    protected void validateAppToolbars(View currentBw) {    	
    }

    /* Ensure the toolbars are in the correct state for the current process. */
    public void validateToolbars()
    {
    	
	// Revalidates all four toolbars, then shows the play button as pressed only while running and
	// the pause button only while paused. It needs buttons named "play" and "pause" in
	// ToolBarButton.namedButtons. The subclass hook runs last so it can override these states.
	BrowserView bw = browser.currentView();
	int status = process.status();
	
        mainToolbar.validate();
        optionalToolbar.validate();
        sectionToolbar.validate();
        secondaryToolbar.validate();
	
	/* set correct status for the run button. (the test should be optimized). */
	ToolBarButton tb;
	tb = (ToolBarButton) (ToolBarButton.namedButtons == null ? null : (ToolBarButton)ToolBarButton.namedButtons.get("play"));

	if (status == VMProcess.STATUS_RUNNING) {
	    tb.setActive(true);
	} else {
	    tb.setActive(false);
	}
	tb = (ToolBarButton) (ToolBarButton.namedButtons == null ? null : (ToolBarButton)ToolBarButton.namedButtons.get("pause"));
	if (status == VMProcess.STATUS_PAUSED) {
	    tb.setActive(true);
	} else {
	    tb.setActive(false);
	}
	
	validateAppToolbars(bw);
    }

    public void willProcessEvent(Event theEvent) {
        // The wait cursor started here is stopped in didProcessEvent, which brackets each event.
        // Mouse events also go to the tooltip manager, and every registered observer is told in
        // registration order.
        super.willProcessEvent(theEvent);
	WaitCursor.sharedInstance().start();
	if (theEvent instanceof MouseEvent) {
	    toolTipManager.processMouseEvent((MouseEvent)theEvent);
	}

	/* forward the events to the eventual observers */
	if (eventObservers != null) {
	    int i, count = eventObservers.count();
	    for (i = 0 ; i < count ; i++) {
		((EventObserver)eventObservers.elementAt(i)).willProcessEvent(theEvent);
	    }
	}
    }


    public void didProcessEvent(Event ev) {        
        // Only key and mouse events trigger revalidation of toolbars and menus, which keeps timer
        // and command events cheap, while the title check runs after every event. A quit put off
        // by a modal view is queued at low priority once no modal view remains.
        super.didProcessEvent(ev);
	WaitCursor.sharedInstance().stop();
	if (ev instanceof KeyEvent || ev instanceof MouseEvent) {
	    validateToolbars();
	    if (isUsingInternalMenus) {
		validateMenu(mainWindow.menuView().menu());
	    } else {
		validateMenu(mainWindow.menu());
	    }
	}
	validateMainWindowTitle();
	if (shouldQuit && modalView() == null) {
	    performCommandLater(this, "quit", null, true);
	}
    }
    
    public BrowserView currentView() {
	return browser.currentView();
    }

    public long VMProcessNotificationInterest() {
        // Only status changes are requested, so computeVMProcessNotification needs to handle just
        // STATUS_CHANGED.
        return VMProcessObserver.STATUS_CHANGED;
    }

    /* update status field */
    public void computeVMProcessNotification(VMProcess sender, long whatNotification, Object param) {

	// A status change invalidates the title and refreshes toolbars, status text and inspector.
	// Leaving idle hides the attach panel; reaching idle with a start pending clears the flag
	// before queueing startProcess, so one request leads to one start.
	if (whatNotification == VMProcessObserver.STATUS_CHANGED) {

            mainWindowTitleInvalid = true;
            validateToolbars();
            udpateStatusField();
	    inspector.validateInspector();

	    if (sender.status() != VMProcess.STATUS_IDLE) {
		if (attachPanel != null) {
		    attachPanel.hide();
		}
	    } else if(shouldStartWhenIdle) {
		shouldStartWhenIdle = false;
		performCommandLater(this, "startProcess", null, false);
	    }
	}
    }
  
    FindPanel sharedFindPanel() {
	// The find panel is created on first use and then reused by "showFindPanel" and "findNext".
	if (sharedFindPanel == null) {
	    sharedFindPanel = new FindPanel();
	}
	return sharedFindPanel;
    }


    public boolean canPerformCommand(String aCommand) {

	// With no process, every command is disabled, including those that do not depend on it.
	if (process == null) {
	    return false;
	}

	if (aCommand.equals("showFindPanel")) {
	    return true;
	}
	if (aCommand.equals("findNext")) {
	    return sharedFindPanel().canPerformCommand(aCommand);
	}
	
	// Loading settings from a recent-file item is only allowed while idle, so settings never
	// change under a running program.
	if (aCommand.startsWith("open-")) {
	    if (process.status() != VMProcess.STATUS_IDLE) {
		return false;
	    }
	    return true;
	}

	if (aCommand.startsWith("openSnapshot-")) {
	    return true;
	}

	if (aCommand.equals("showInspector")) {
	    return true;
	}

	if (aCommand.equals("showPathWizard")) {
	    return true;
	}
	if (aCommand.equals("showVCafeWizard")) {
	    return true;
	}

	if (aCommand.equals("showJBuilderWizard")) {
	    return true;
	}
	
	if (aCommand.equals("showJDeveloperWizard")) {
	    return true;
	}
	
	if (aCommand.equals("showVAgeWizard")) {
	    return true;
	}

	if (aCommand.equals("showJRunWizard")) {
	    return true;
	}
	if (aCommand.equals("showWebLogicWizard")) {
	    return true;
	}
	if (aCommand.equals("showTomcatWizard")) {
	    return true;
	}
	
	if (aCommand.equals("showJServWizard")) {
	    return true;
	}
	
	if (aCommand.equals("showJWServerWizard")) {
	    return true;
	}
	if (aCommand.equals("showSExecApacheWizard")) {
	    return true;
	}
	
	if (aCommand.equals("showNESWizard")) {
	    return true;
	}
	
	if (aCommand.equals("showGenericAppServerWizard")) {
	    return true;
	}
	
	if (aCommand.equals("showWSphereWizard")) {
	    return true;
	}
	
	if (aCommand.equals("showNASWizard")) {
	    return true;
	}
	
	if (aCommand.equals("showWOBWizard")) {
	    return true;
	}
	
	if (aCommand.equals("showDynamoWizard")) {
	    return true;
	}

	if (aCommand.equals("showHelp")) {
	    return true;
	}
 
	if (aCommand.equals("showTutorial")) {
	    return true;
	}

	if (aCommand.equals("showTroubleshoot")) {
	    return true;
	}
	
	if (aCommand.equals("cannotSavePreferences")) {
	    return true;
	}
 
	if (aCommand.equals("checkForHiThereAnswer")) {
	    return true;
	}

	// Start is allowed from idle or paused, because startProcess resumes a paused process instead
	// of launching a new one.
	if (aCommand.equals("startProcess")) {
	    int status = process.status();
	    if (status != VMProcess.STATUS_IDLE && status != VMProcess.STATUS_PAUSED) {
		return false;
	    }
	    return true;
	}
	
	// Pause and restart are refused in offline snapshot mode; otherwise they need a running or
	// paused process, and pause acts as a toggle.
	if (aCommand.equals("pauseProcess")) {
	    int status = process.status();
	    if (isOfflineProfiling()) {
		return false;
	    }
	    if (status != VMProcess.STATUS_RUNNING && status != VMProcess.STATUS_PAUSED) {
		return false;
	    }
	    return true;
	}

	// The menu commands split the pause toggle into two items, each enabled only in the state it
	// changes.
	if (aCommand.equals("menuResumeProcess")) {
	    if (isOfflineProfiling()) {
		return false;
	    }
	    if (process.status() != VMProcess.STATUS_PAUSED) {
		return false;
	    }
	    return true;
	}

	if (aCommand.equals("menuPauseProcess")) {
	    if (isOfflineProfiling()) {
		return false;
	    }
	    if (process.status() != VMProcess.STATUS_RUNNING) {
		return false;
	    }
	    return true;
	}

	if (aCommand.equals("stopProcess")) {
	    int status = process.status();
	    if (status != VMProcess.STATUS_RUNNING && status != VMProcess.STATUS_PAUSED) {
		return false;
	    }
	    return true;
	}

	if (aCommand.equals("restartProcess")) {
	    if (isOfflineProfiling()) {
		return false;
	    }
	    int status = process.status();
	    if (status != VMProcess.STATUS_RUNNING && status != VMProcess.STATUS_PAUSED) {
		return false;
	    }
	    return true;
	}

	if (aCommand.equals("setDebugedProgram")) {
	    return true;
	}
	
	if (aCommand.equals("quit")) {
	    return true;
	}

	if (aCommand.equals("chooseProgram")) {
	    if (isOfflineProfiling()) {
		return false;
	    }
	    return true;
	}

	// Garbage collection is allowed only while the process is running, neither idle nor paused,
	// and never in offline mode.
	if (aCommand.equals("runGarbageCollector")) {
	    if (isOfflineProfiling()) {
		return false;
	    }
	    int status = process.status();
	    if (status == VMProcess.STATUS_IDLE || status == VMProcess.STATUS_PAUSED) {
		return false;
	    }
	    return true;
	}

	if (aCommand.equals("attach")) {
	    // Attach needs the native layer and a non-standard build, and the process must be idle.
	    if (Native.hasNativeImplementation && ! Native.isStandardVersion0()) {
		if (process.status() == VMProcess.STATUS_IDLE) {
		    return true;
		}
		return false;
	    } 
	    return false;
	}
		

	if (aCommand.equals("showPreferences")) {
	    return true;
	}

	if (aCommand.equals("report")) {
	    if (process.status() == VMProcess.STATUS_IDLE) {
		return false;
	    }
	    return true;
	}

	if (aCommand.equals("showInfo")) {
	    return true;
	}

	if (aCommand.equals("showSourceCode")) {
	    return true;
	}

	if (aCommand.equals("showRegisterDoc") || aCommand.equals("showUpgradeDoc")) {
	    return true;
	}
	
	if (aCommand.equals("newConfig")) {
	    if (process.status() != VMProcess.STATUS_IDLE) {
		return false;
	    }
	    return true;
	}
	
	if (aCommand.equals("open")) {
	    if (process.status() != VMProcess.STATUS_IDLE) {
		return false;
	    }
	    return true;
	}
	
	if (aCommand.equals("openSnapshot")) {
	    return true;
	}
	if (aCommand.equals("saveConfig")) {
	    if (isOfflineProfiling()) {
		return false;
	    }
	    return true;
	}
	
	if (aCommand.equals("saveConfigAs")) {
	    if (isOfflineProfiling()) {
		return false;
	    }
	    return true;
	}

	// Any command not listed above is reported as unavailable, so menu items carrying it are
	// disabled by validateMenu.
	return false;
    }

    public void performCommand(String aCommand, Object anArgument) {
	// Dispatches on the command string. It does not consult canPerformCommand itself; menus and
	// toolbars are disabled ahead of time, and processEvent checks some remote commands
	// explicitly.
	if (aCommand.equals("showFindPanel")) {
	    sharedFindPanel().show();
	} else if (aCommand.equals("findNext")) {
	    sharedFindPanel().performCommand(aCommand, anArgument); 
	} else if (aCommand.equals("InvalidateWindowTitle")) {
	    mainWindowTitleInvalid = true;
	} else if (aCommand.startsWith("open-")) {
	    // Strips the five characters of "open-" and opens the settings editor after loading.
	    // "openSnapshot-" does not begin with "open-", so snapshot items fall through to the next
	    // branch.
	    loadSettings(aCommand.substring(5), true);
	} else if (aCommand.startsWith("openSnapshot-")) {
	    // Strips the 13 characters of "openSnapshot-" to get the snapshot path.
	    openSnapshot(aCommand.substring(13));
	} else if (aCommand.equals("showHelp")) {
            showHelp();
	} else if (aCommand.equals("showTutorial")) {
            showTutorial();
	} else if (aCommand.equals("showTroubleshoot")) {
            showTroubleshoot();
	} else if (aCommand.equals("showInspector")) {
	    showInspector();
	} else if (aCommand.equals("startProcess")) {
	    startProcess();
	} else if (aCommand.equals("pauseProcess") || aCommand.equals("menuPauseProcess") || aCommand.equals("menuResumeProcess")) {
	    // All three commands call pauseProcess, which resumes a paused process and pauses any
	    // other.
	    pauseProcess();
	} else if (aCommand.equals("stopProcess")) {
	    stopProcess();
	} else if (aCommand.equals("restartProcess")) {
	    restartProcess();
	} else if (aCommand.equals("quit")) {
	    quit();
	} else if (aCommand.equals("chooseProgram")) {
            chooseProgram();
        } else if (aCommand.equals("runGarbageCollector")) {
            process.garbageCollect();
	} else if (aCommand.equals("attach")) {
	    if (Native.hasNativeImplementation && !Native.isStandardVersion0()) {
		attach();
	    }
	} else if (aCommand.equals("showPreferences")) {
	    showPreferences();
	} else if (aCommand.equals("finishInitialize")) {
	    finishInitialize();
	} else if (aCommand.equals("checkForHiThereAnswer")) {
	    // The handshake timer is stopped first. If no answer has come, the user may close the
	    // connection; if they decline and the process is still connected, the timer starts again
	    // for another 30 seconds. Once an answer has arrived nothing else happens.
	    hiThereTimer.stop();
	    if (!process.hiThereAnswerReceived()) {
		if (runAlert(Bitmap.bitmapNamed("netscape/application/alertWarning.gif", true, true), "Communication not established", "OptimizeIt has connected to the port but could not establish communication with the audit system.\nThis can happen if you have attached to the port of an application server instead of the port of the audit system.\nWould you like to close the connection?", "Yes", "No", null) == 1) {
		    process.stop();
		    return;
		}
		if (process.status() != VMProcess.STATUS_IDLE) {
		    hiThereTimer.start();
		    return;
		}
	    }
	} else if (aCommand.equals("showInfo")) {
	    showInfo();
	} else if (aCommand.equals("showSourceCode")) {
	    showSourceCode();
	} else if (aCommand.equals("showPathWizard")) {
	    showPathWizard();
	} else if (aCommand.equals("showUpgradeDoc")) {
	    showUpgradeDoc();
	} else if (aCommand.equals("showRegisterDoc")) {
	    showRegisterDoc();
	} else if (aCommand.equals("newConfig")) {
	    newConfiguration();
	} else if (aCommand.equals("open")) {
	    open();
	} else if (aCommand.equals("openSnapshot")) {
	    openSnapshot();
	} else if (aCommand.equals("openSnapshotWhenIdle")) { 
	    openSnapshotWhenIdle((String)anArgument);
	} else if (aCommand.equals("saveConfig")) {
	    saveConfiguration();
	} else if (aCommand.equals("saveConfigAs")) {
	    saveConfigurationAs();
	} else if (aCommand.equals("showVCafeWizard")) {
	    // These wizard branches share a pattern: after a successful wizard the user may quit and
	    // start the IDE executable under the directory the wizard recorded. A failed launch only
	    // shows an alert and does not quit; currentWizard is cleared after a Yes.
	    if (showWizard("VCafeWizard")) {
		if (runAlert("OptimizeIt", "Would you like to quit OptimizeIt and\nstart Visual Cafe ?", "Yes", "No", null) == 1) {		      
		    String homedir = (String)currentWizard.objectValue("VCafeDirectory");
		    if (homedir != null && Native.executeProcess(homedir + File.separator+ "bin" + File.separator+ "vcafe.exe", 0, homedir)) {
			quit();
		    } else {
			runAlert("Error", "Cannot start Visual Cafe.", "OK", null, null);
		    }
		    currentWizard = null;
		}
	    }
	} else if (aCommand.equals("showJBuilderWizard")) {
	    if (showWizard("JBuilderWizard")) {
		if (runAlert("OptimizeIt", "Would you like to quit OptimizeIt and\nstart JBuilder ?", "Yes", "No", null) == 1) {		      
		    String homedir = (String)currentWizard.objectValue("JBuilderDirectory");
		    if (homedir != null && Native.executeProcess(homedir + File.separator+ "bin" + File.separator+ "jbuilder.exe", 0, homedir)) {
			quit();
		    } else {
			runAlert("Error", "Cannot start JBuilder.", "OK", null, null);
		    }
		    currentWizard = null;
		}
	    }
	} else if (aCommand.equals("showJDeveloperWizard")) {
	    if (showWizard("JDeveloperWizard")) {
		if (runAlert("OptimizeIt", "Would you like to quit OptimizeIt and\nstart JDeveloper ?", "Yes", "No", null) == 1) {		      
		    String homedir = (String)currentWizard.objectValue("JDeveloperDirectory");
		    if (homedir != null && Native.executeProcess(homedir + File.separator+ "bin" + File.separator+ "jdeveloper.exe", 0, homedir)) {
			quit();
		    } else {
			runAlert("Error", "Cannot start JDeveloper.", "OK", null, null);
		    }
		    currentWizard = null;
		}
	    }
	} else if (aCommand.equals("showVAgeWizard")) {
	    if (showWizard("VAgeWizard")) {
		if (runAlert("OptimizeIt", "Would you like to quit OptimizeIt and\nstart Visual Age ?", "Yes", "No", null) == 1) {		      
		    String homedir = (String)currentWizard.objectValue("VAgeDirectory");
		    // This IDE keeps its executable and its working directory two levels down under the
		    // chosen directory, unlike the bin layout of the others.
		    if (homedir != null && Native.executeProcess(homedir + File.separator+ "ide" + File.separator+ "PROGRAM" + File.separator+ "IDE.EXE", 0, homedir + File.separator+ "ide" + File.separator+ "PROGRAM")) {
			quit();
		    } else {
			runAlert("Error", "Cannot start Visual Age.", "OK", null, null);
		    }
		    currentWizard = null;
		}
	    }
	} else if (aCommand.equals("showJRunWizard")) {
	    if (showWizard("JRunWizard")) {
		// These wizard branches offer to attach after a successful wizard by dispatching "attach",
		// which opens the attach panel if the native layer allows it.
		if (runAlert("OptimizeIt", "Would you like to attach to JRun now?", "Yes", "No", null) == 1) {
		    performCommand("attach", null);
		}
	    }
	} else if (aCommand.equals("showWebLogicWizard")) {
	    if (showWizard("WebLogicWizard")) {
		if (runAlert("OptimizeIt", "Would you like to attach to WebLogic now?", "Yes", "No", null) == 1) {
		    performCommand("attach", null);
		}
	    }
	} else if (aCommand.equals("showTomcatWizard")) {
	    if (showWizard("TomcatWizard")) {
		if (runAlert("OptimizeIt", "Would you like to attach to Tomcat now?", "Yes", "No", null) == 1) {
		    performCommand("attach", null);
		}
	    }	    
	} else if (aCommand.equals("showJServWizard")) {
	    if (showWizard("JServWizard")) {
		if (runAlert("OptimizeIt", "Would you like to attach to JServ now?", "Yes", "No", null) == 1) {
		    performCommand("attach", null);
		}
	    }
	} else if (aCommand.equals("showSExecApacheWizard")) {
	    if (showWizard("SExecApacheWizard")) {
		if (runAlert("OptimizeIt", "Would you like to attach to ServletExec now?", "Yes", "No", null) == 1) {
		    performCommand("attach", null);
		}
	    }
	} else if (aCommand.equals("showNESWizard")) {
	    if (showWizard("NESWizard")) {
		if (runAlert("OptimizeIt", "Would you like to attach to NES now?", "Yes", "No", null) == 1) {
		    performCommand("attach", null);
		}
	    }
	} else if (aCommand.equals("showJWServerWizard")) {
	    if (showWizard("JWServerWizard")) {
		if (runAlert("OptimizeIt", "Would you like to attach to Java Web Server now?", "Yes", "No", null) == 1) {
		    performCommand("attach", null);
		}
	    }

	} else if (aCommand.equals("showGenericAppServerWizard")) {
	    // These wizards run with no follow-up step.
	    showWizard("GenericAppServerWizard");

	} else if (aCommand.equals("showWOBWizard")) {
	    showWizard("WObjectsWizard");
	} else if (aCommand.equals("showWSphereWizard")) {
	    showWizard("WSphereWizard");
	} else if (aCommand.equals("showDynamoWizard")) {
	    if (showWizard("DynamoWizard")) {
		if (runAlert("OptimizeIt", "Would you like to attach to ATG Dynamo now?", "Yes", "No", null) == 1) {
		    performCommand("attach", null);
		}
	    }
	} else if (aCommand.equals("showNASWizard")) {
	    wizardNotImplemented();
	    
	} else if (aCommand.equals("cannotSavePreferences")) {
	    cannotSavePreferences((String)anArgument);
	} else if (aCommand.equals("runAlert")) {
	    // Lets an alert be shown later through performCommandLater; the argument must be an
	    // AlertArguments.
	    runAlert((AlertArguments)anArgument);
	} else if (aCommand.equals("performFullGC")) {
	    // Queued by windowWillSizeBy at low priority, so a resize is followed by pending
	    // finalizers and a collection.
	    System.runFinalization();
	    System.gc();
	}
    }

    void cannotSavePreferences(String fileLocation) {
	runAlert("Error", "Cannot save preferences into\n" + fileLocation, "OK", null, null);
    }

    void wizardNotImplemented() {
	runAlert(Bitmap.bitmapNamed("netscape/application/alertWarning.gif", true, true), "Not implemented", "This wizard is not yet implemented but will be included in the final version.", "OK", null, null);
    }

    public void startBusyFeedback() {
	// All three busy-feedback calls do nothing when init found no busy container.
	if (busyView != null) {
	    busyView.startAnimation();
	}
    }

    public void stopBusyFeedback() {
	if (busyView != null) {
	    busyView.stopAnimation();
	}
    }

    public void cancelAllBusyFeedback() {
	if (busyView != null) {
	    busyView.cancelAllBusyFeedback();
	}
    }

    public void showSymantecWizard() {
	// Runs a three-page installer; after success, the home directory comes from the installer's
	// "SelectedVersion" value and the user may quit and start the executable in its bin directory.
	Installer installer = new Installer();
        Hashtable symantecTable = new Hashtable();
	Vector sequence = new Vector();
	sequence.addElement("intuitive.ide.symantec.WizardWelcome");
	sequence.addElement("intuitive.ide.symantec.WizardChoice");
	sequence.addElement("intuitive.ide.symantec.WizardFinish");
        installer.setSequence(sequence, symantecTable);
	boolean success;

	success = installer.show();

	if (success) {
	    if (runAlert("OptimizeIt", "Would you like to quit OptimizeIt and\nstart VisualCafe ?", "Yes", "No", null) == 1) {		      
		String homedir = (String)installer.objectValue("SelectedVersion", null);
		if (homedir != null && Native.executeProcess(homedir + File.separator+ "bin" + File.separator+ "vcafe.exe", 0, homedir)) {
		    quit();
		} else {
		    runAlert("Error", "Cannot start VisualCafe.", "OK", null, null);
		}
	    }
	}
    }

    public void showJDeveloperWizard() {
	// Same flow as showSymantecWizard with a different three-page sequence and executable name.
	Installer installer = new Installer();

        Hashtable JDeveloperTable = new Hashtable();
	Vector sequence = new Vector();
	sequence.addElement("intuitive.ide.oracle.WizardWelcome");
	sequence.addElement("intuitive.ide.oracle.WizardChoice");
	sequence.addElement("intuitive.ide.oracle.WizardFinish");
        installer.setSequence(sequence, JDeveloperTable);
	boolean success;

	success = installer.show();
	
	if (success) {
	    if (runAlert("OptimizeIt", "Would you like to quit OptimizeIt and\nstart JDeveloper?" , "Yes", "No", null) == 1) {		      
		String homedir = (String)installer.objectValue("SelectedVersion", null);
		if (homedir != null && Native.executeProcess(homedir + File.separator+ "bin" + File.separator+ "jdeveloper.exe", 0, homedir)) {
		    quit();
		} else {
		    runAlert("Error", "Cannot start JDeveloper.", "OK", null, null);
		}
	    }
	}
    }

    protected void processChanged() {

    }

    protected void cleanupPages() {
	/* kill the old process if it has been used and start a new one */
	if (process.status() == VMProcess.STATUS_IDLE && process.hasRun()) {
	    // A new process is made only when the old one is idle and has run, so an unused process is
	    // reused. The observer moves with it, the page cache is cleared, the default page
	    // reappears, subclasses and toolbars are told, and the source code manager is pointed at
	    // the new process.
	    process.removeObserver(this);
	    process = allocateVMProcess();
 	    process.addObserver(this);

    	    browser.clearPageCache();
  	    browser.showPageWithClass(preferences.defaultPage(), null);
	    processChanged();
    	    validateToolbars();

	    /* tell the source code manager that the process may have changed */
	    sourceCodeManager.setProcess(process);
	}
	/* make sure the console and the default browser views are present. */
	browser.instantiateBrowserView("intuitive.optit.Console");
	// Runs whether or not the process was replaced, so the console and the default views are
	// present before any start or attach.
	addDefaultBrowserViews();

	return;

    }

    public void attachProcess(String hostname, int port) {
	// Cleans up first, so the attach uses a fresh process. The process is set up as a remote
	// application with no class and no pause after launch; if the attach fails an alert is shown
	// and no handshake timer is started.
	cleanupPages();

        process.setTypeRemoteApplication();
        process.setApplicationClass("");
        process.setPausesAfterLaunch(false);
        process.setPortNumber(port);
        process.setHostname(hostname);
	process.setJustAttaching(true);
	if (! process.attach()) {
	    runAlert(Bitmap.bitmapNamed("netscape/application/alertWarning.gif", true, true), "Attach program", "Cannot attach program on host " + hostname + " (port " + port + ").", "OK", null, null);
	    return;
	}
	startTimerForHiThereAnswer();
    }

    public void startProcessWhenCurrentProgramIdle() {
	// The start is put off until the next idle status notification, handled in
	// computeVMProcessNotification.
	shouldStartWhenIdle = true;
    }

    String defaultVMInPath () {
        // Scans the system PATH in order and stops at the first directory holding a java or jre
        // executable that is not a directory. It returns the directory two levels up, for example
        // /opt/jdk/bin/java gives /opt/jdk. It returns null when there is no path or no match.
        String systemPath = Native.getSystemPath();

	if (systemPath == null) {
	    return null;
	}
	Vector pathComponents = OptItUtil.componentsSeparatedBy(systemPath, File.pathSeparatorChar);
	int i, count = pathComponents.count();
	for (i = 0 ; i < count ; i++) {
	    String fp = (String)pathComponents.elementAt(i) + File.separator + Native.javaExecutableName(false);
	    String fr = (String)pathComponents.elementAt(i) + File.separator + Native.jreExecutableName();
	    if (Native.pathExists(fp) && ! Native.pathIsDirectory(fp)) {
		return OptItUtil.stringByRemovingLastPathComponent(OptItUtil.stringByRemovingLastPathComponent(fp)); // java.exe must be in bin then in the java directory (say d:jdk1.1/)
	    } else if (Native.pathExists(fr) && ! Native.pathIsDirectory(fr)) {
		return OptItUtil.stringByRemovingLastPathComponent(OptItUtil.stringByRemovingLastPathComponent(fr));
	    }
	}

	return null;
    }

    public void startProcess() {
	// A paused process is only resumed; nothing is reconfigured or relaunched.
	if (process.status() == VMProcess.STATUS_PAUSED) {
	    process.resume();
	    return;
	}

	if (! (settings.isRemoteApplication())) {
	    // An empty working directory becomes "./" for whichever of applet, servlet or application
	    // the settings describe.
	    if (settings.workingDirectory() == null || settings.workingDirectory().trim().equals("")) {
		if (settings.isApplet()) {
		    settings.setAppletWD("." + File.separator);
		} else if (settings.isServlet()) {
		    settings.setServletWD("." + File.separator);
		} else if (settings.isApplication()) {
		    settings.setApplicationWD("." + File.separator);
		}
	    }
	    // A missing working directory stops the start and opens the settings editor with that
	    // field selected.
	    if (! Native.pathExists(settings.workingDirectory())) {
		((OptIt)application()).runAlert(Bitmap.bitmapNamed("netscape/application/alertWarning.gif", true, true), "Error", "The working directory " + settings.workingDirectory() + " does not exist.\nOptimizeIt cannot start the application without a correct working directory.", "OK", null, null);
		chooseWorkingDirectory();
		return;
	    }
	    // Cleanup happens before the program check, so a new process may be allocated even when
	    // the start then stops for lack of a program.
	    cleanupPages();

	    String prog = settings.program();
	    if (prog == null || prog.length() == 0) {
		runAlert(Bitmap.bitmapNamed("netscape/application/alertWarning.gif", true, true), "Start Process", "Cannot start process.\nEdit the settings to setup which program should be debugged.", "OK", null, null);
		chooseProgram();
		return;
	    }

	    // Only the setters for the chosen program type are called, so values of the other types
	    // left on the process are not reset here.
	    if (settings.isApplication()) {
		process.setApplicationClass(settings.program());
		process.setTypeApplication();
		process.setExtraProgramParameters(settings.extraProgramParameters());

	    } else if(settings.isApplet()) {
		process.setAppletHTMLFile(settings.program());
		process.setTypeApplet();

	    } else if (settings.isServlet()) {
		process.setServletClass(settings.program());
		process.setTypeServlet();
		process.setServletParameters(settings.servletParameters());
	    }
	    process.setPausesAfterLaunch(settings.shouldPauseAfterLaunch());
	    // The subclass hook runs after the pause flag and before the remaining settings;
	    // configureProcess runs last, so a subclass can override any value copied from the
	    // settings.
	    processWillStart();
	    process.setVMNeverExits(settings.shouldDisableVMExit());
	    process.setPortNumber(settings.portNumber());
	    process.setWorkingDirectory(settings.workingDirectory());
	    process.setShouldUseConsole(settings.shouldUseConsole());
	    process.setShouldAutoStartCPUProfiler(settings.shouldAutoStartCPUProfiler());
	    process.setShouldEnableAuditAPI(settings.shouldEnableAuditAPI());
	    process.setExtraJavaParameters(settings.extraJavaParameters());
	    process.setClasspath(settings.classpath());
	    process.setSourcePath(settings.sourcepath());
	    process.setGlobalFilter(settings.computeFilter());
	    process.setVMPath(settings.virtualMachine());
	    process.setVMProperties(settings.VMProperties());

	    process.setJustAttaching(false);
	    configureProcess(process, settings);

	    switch (process.start()) {
	    case VMProcess.LAUNCH_FAILED:
		runAlert(Bitmap.bitmapNamed("netscape/application/alertWarning.gif", true, true), "Start Process", "OptimizeIt failed to start the tested Java Program.\nThe selected Java virtual machine does not exist or\ncannot be executed.\nMake sure you have installed JDK on your machine.\nUse the Java setup wizard to set where JDK is on\nyour system.", "Java setup", null, null);
		showPathWizard();
		break;
	    case VMProcess.ATTACH_FAILED:
		if (! settings.shouldUseConsole()) {
		    // On an attach failure without a console the user may retry with the console turned
		    // on. The retry starts with that flag set, so a second failure takes the other branch
		    // and the recursion ends; after a Yes the method returns without queueing
		    // chooseProgram.
		    int result = runAlert(Bitmap.bitmapNamed("netscape/application/alertWarning.gif", true, true), "Start Process", "OptimizeIt started your program but failed to attach to it.\nIn order to understand why this problem occurs, start the\napplication with the option \"Open a Console\" selected.\n\nWould you like to restart profiling with that option?\n", "Yes", "No", null);
		    if (result == 1) {
			settings.setShouldUseConsole(true);
			startProcess();
			return;
		    }
		} else {
		    runAlert(Bitmap.bitmapNamed("netscape/application/alertWarning.gif", true, true), "Start Process", "OptimizeIt started your program but failed to attach to it.\nLook at the external console for more information.\nThe troubleshooting page accessible from the Info\nmenu provides some help to investigate this problem.\n", "OK", null, null);
		}
		performCommandLater(this, "chooseProgram", null, true);
		break;
	    case VMProcess.WRONG_VM:
		runAlert(Bitmap.bitmapNamed("netscape/application/alertWarning.gif", true, true), "Start Process", "OptimizeIt does not support the selected virtual machine.\nIf you need to use OptimizeIt with a 1.02 virtual machine,\nplease contact us to get a free version of OptimizeIt 1.06.\nUse the Virtual machine preference panel to select a 1.1 virtual machine.", "VM preference", null, null);
		// Opens the preferences on the page named "Virtual machine" and returns.
		showPreferences("Virtual machine");
		return;
	    default:
		break;
	    }
	} else {
	    cleanupPages();
	    
	    // The remote branch skips the working-directory and program checks and attaches to the
	    // host and port from the settings, passing only the source path and filter along.
	    process.setSourcePath(settings.sourcepath());
	    process.setGlobalFilter(settings.computeFilter());
	    process.setTypeRemoteApplication();
	    process.setApplicationClass("");
	    process.setPausesAfterLaunch(false);
	    process.setPortNumber(settings.portNumber());
	    process.setHostname(settings.hostname());
	    process.setJustAttaching(true);
	    if (! process.attach()) {
		runAlert(Bitmap.bitmapNamed("netscape/application/alertWarning.gif", true, true), "Attach program", "Cannot attach program on host " + settings.hostname() + " (port " + settings.portNumber() + ").", "OK", null, null);
		return;
	    }
	    startTimerForHiThereAnswer();
	}
    }

    void startTimerForHiThereAnswer() {
	// Does nothing once the answer has arrived. The timer is created only once, at 30000
	// milliseconds; if it is already running it is stopped and started again, so the 30 seconds
	// count from this call.
	if (! process.hiThereAnswerReceived()) {
	    if (hiThereTimer == null) {
		hiThereTimer = new Timer(eventLoop(), this, "checkForHiThereAnswer", 30000);
	    }else if (hiThereTimer.isRunning()) {
		hiThereTimer.stop();
	    }
	    hiThereTimer.start();
	}
    }

    public void stopTimerForHiThereAnswer() {
	if (hiThereTimer != null) {
	    hiThereTimer.stop();
	}
    }

    /* The method called before start or attach. This method is overriden by user application
       so they can set some specific value, for instance, the default filter. */
    protected void configureProcess(VMProcess pr, SettingsModel s) {

    }

    public void pauseProcess() {
	// Toggles: resumes a paused process, otherwise pauses.
	if (process.status() == VMProcess.STATUS_PAUSED) {
	    process.resume();
	} else {
	    process.pause();
	}
    }

    public boolean stopProcess() {
	// Returns true when the process was already idle or has been told to quit, and false when the
	// user cancels, so openSnapshot can give up. Offline mode quits without asking, and the
	// handshake timer is stopped so it cannot fire on a closed connection.
	if (process.status() != VMProcess.STATUS_IDLE) {
	    if (isOfflineProfiling() || runAlert(Bitmap.bitmapNamed("netscape/application/alertWarning.gif", true, true), "Stop program", "Stopping the debugged program will exit the debugged virtual machine.\nAny information currently edited in the debugged program will be lost.", "OK", "Cancel", null) == 1) {
		process.quit();
		if (hiThereTimer != null) {
		    hiThereTimer.stop();
		}
		return true;
	    } else {
		return false;
	    }
	}
	return true;
    }

    public boolean restartProcess() {
	// A running or paused process is quit and restarted after confirmation; an idle one just gets
	// a queued startProcess.
	if (process.status() != VMProcess.STATUS_IDLE) {
	    if (runAlert(Bitmap.bitmapNamed("netscape/application/alertWarning.gif", true, true), "Stop program", "Stopping the debugged program will exit the debugged virtual machine.\nAny information currently edited in the debugged program will be lost.", "OK", "Cancel", null) == 1) {
		process.quitAndRestart();
		return true;
	    }
	    return false;
	}
	performCommandLater(this, "startProcess", null, false);
	return true;
    }

    public void quit() {
	// While a modal view is open, quitting is put off through shouldQuit. In remote control mode
	// there is no save prompt and a running process is quit without confirmation. The status is
	// checked again after the dialog, since the process may have gone idle during it.
	if (modalView() != null) {
	    shouldQuit = true;
	    return;
	}

	if (! isRemoteControlMode() && ! saveSettingsIfNeeded()) {
	    return;
	}

	if (process.status() != VMProcess.STATUS_IDLE) {
	    if (! isRemoteControlMode()) {
		if (runAlert(Bitmap.bitmapNamed("netscape/application/alertWarning.gif", true, true), "Quit", "Do you really want to quit?\nThe debugged program will exit.", "Yes", "No", null) != 1) {
		    return;
		}
		if (process.status() != VMProcess.STATUS_IDLE) {
		    process.quit();
		}
	    } else {
		if (process.status() != VMProcess.STATUS_IDLE) {
		    process.quit();
		}
	    }
	}
	    
	// The window bounds are saved and flushed before stopRunning, so the next init can restore
	// them.
	Rect rect = mainWindow.bounds();
	preferences.setRectValue("MainWindowBounds", rect);
	preferences.flush();

        stopRunning();
    }

    public void setTemporaryStatus(String status) {
	// Draws at once, so the text shows even before the event loop redraws; clearTemporaryStatus
	// puts back the text derived from the process status.
	processStatus.setStringValue(status);
	processStatus.draw();
    }

    public void clearTemporaryStatus() {
	udpateStatusField();
    }

    void udpateStatusField() {
	// A status other than these three leaves the text as it was; in offline mode both running and
	// paused read "Snapshot".
	switch (process.status()) {
	case VMProcess.STATUS_IDLE:
	    processStatus.setStringValue("Press play to start");
	    break;
	case VMProcess.STATUS_RUNNING:
	    if (isOfflineProfiling()) {
		processStatus.setStringValue("Snapshot");
	    } else {
		processStatus.setStringValue("Virtual machine running");
	    }
	    break;
	case VMProcess.STATUS_PAUSED:
	    if (isOfflineProfiling()) {
		processStatus.setStringValue("Snapshot");
	    } else {
		processStatus.setStringValue("Virtual machine paused");
	    }
	    break;
	}
    }

    
    public void showTutorial() {
	// Documents are opened only when the native layer is present, from paths under the install
	// directory; otherwise nothing happens.
	String tutorialFile = this.optimizeItDirectory() + File.separator + "Tutorial" + File.separator + "index.html";
	if (Native.hasNativeImplementation) {
	    Native.openDocument0(tutorialFile);
	}
    }
 
    public void showTroubleshoot() {
	String tutorialFile = this.optimizeItDirectory() + File.separator + "Tutorial" + File.separator + "Troubleshooting.html";
	if (Native.hasNativeImplementation) {
	    Native.openDocument0(tutorialFile);
	}
    }
 
    public void showHelp() {
	// The help page depends on the current browser view; with no view, nothing opens.
	BrowserView bw = browser.currentView();
        String helpFile;

	if (bw != null) {
	    helpFile = this.optimizeItDirectory() + File.separator + "Documentation" + File.separator + bw.helpFile();
	    if (Native.hasNativeImplementation) {
		Native.openDocument0(helpFile);
	    }
        }
    }


    public void showUpgradeDoc() {
	String docFile = this.optimizeItDirectory() + File.separator + "html" + File.separator + "Upgrade.html";
	if (Native.hasNativeImplementation) {
	    Native.openDocument0(docFile);
	}
    }


    public void showRegisterDoc() {
	String docFile = this.optimizeItDirectory() + File.separator + "html" + File.separator + "Register.html";
	if (Native.hasNativeImplementation) {
	    Native.openDocument0(docFile);
	}

    }


    public void showInspector() {
	inspector.show();
    }

    public Inspector inspector() {
	return inspector;
    }

    /* update the main title of the window */
    void validateMainWindowTitle() {
	// Chooses the title by priority: offline snapshot, then remote control mode, then the settings
	// file name, then "Untitled". A dirty model adds "*", so a dirty /w/a.ois gives title + " -
	// /w/a.ois*". The flag is cleared afterwards so repeated calls do no work.
	if (mainWindowTitleInvalid) { 
	    if (isOfflineProfiling()) {
		if (currentSnapshotFilename != null) {
		    mainWindow.setTitle(optitTitle + " - Snapshot " + Native.makePathCanonical(currentSnapshotFilename));
		} else {
		    mainWindow.setTitle(optitTitle + " - Snapshot");
		}
	    } else if (isRemoteControlMode()) {
		mainWindow.setTitle(optitTitle);
	    } else if (settings.filename() != null) {
		mainWindow.setTitle(optitTitle + " - " + settings.filename() + (settings.isDirty() ? "*" : ""));
	    } else {
		mainWindow.setTitle(optitTitle + " - " + "Untitled" + (settings.isDirty() ? "*" : ""));
	    }
	    mainWindowTitleInvalid = false;
	}
   }

    /* set the title label from the click or hold action */
    public void setBrowserTitle(String s) {
	browserTitleField.setStringValue(s);
    }

    public String getBrowserTitle() {
	return browserTitleField.stringValue();
    }

    public Browser browser() {
	return browser;
    }

    /* Reads the hashtable archived in the file ui/<file>.table of the OptimizeIt directory.
    @param	file	The name of the file to read, without any extension or path.
    @return	The file's content, or null if the file does not exist or cannot be read. */
    public static Hashtable tableNamed (String file) {
        // The file stream is closed in the finally block even when deserializing throws, and every
        // failure prints to the console and gives null, which callers such as the Toolbar
        // constructor receive.
        Hashtable hashtable = null;
        try {
	    String fileName = ((OptIt)application()).optimizeItDirectory() + File.separator + "ui" + File.separator + file + ".table";
	    if (Native.pathExists(fileName)) {
		FileInputStream fis = new FileInputStream(fileName);
		try {
		    Deserializer dz = new Deserializer(fis);
		    hashtable = (Hashtable) dz.readObject();
		    dz.close();
		} finally {
		    fis.close();
		}
	    } else {
		System.out.println(fileName + " does not exist");
	    }
	    return hashtable;
        } catch (MalformedURLException e) {
            System.err.println(e);
            return null;
        } catch (IOException e) {
            System.err.println(e);
            return null;
        } catch (DeserializationException e) {
            System.err.println(e);
            return null;
        }
    }

    /* Hook for subclasses to create the menus. */
    protected void setupMenus() {
	
    }

    protected void validateMenu (Menu theMenu) {
	// Walks submenus recursively. Only items whose target is an ExtendedTarget are updated, and
	// each one only when its state differs from what canPerformCommand now answers.
	int i, count = theMenu.itemCount();
	TargetChain.applicationChain();
	for (i = 0 ; i < count ; i++) {
	    MenuItem mi = theMenu.itemAt(i);
	    if (mi.hasSubmenu()) {
		validateMenu(mi.submenu());
	    } else if (mi.target() instanceof ExtendedTarget) {
		if (((ExtendedTarget)mi.target()).canPerformCommand(mi.command())) {
		    if (! mi.isEnabled()) {
			mi.setEnabled(true);
		    }
		} else if (mi.isEnabled()) {
		    mi.setEnabled(false);
		}
	    }
	}
    }

    public SettingsModel settings() {
	return settings;
    }

    public SettingsEditor settingsEditor() {
	// Created on first use by the subclass allocator and reused afterwards.
	if (settingsEditor == null) {
	    settingsEditor = allocateSettingsEditor();
	}
	return settingsEditor;
    }

    public void newConfiguration() {
	// The new empty model is installed before the editor opens, so the editor works on it; if the
	// editor is cancelled the previous model comes back. Either way the title is marked for
	// refresh.
	if (saveSettingsIfNeeded()) {
	    SettingsModel oldSettings = settings;
	    settings = new SettingsModel();
	    settingsEditor().setNewTitle();
	    if (! settingsEditor().show()) {
		settings = oldSettings;
	    }
	    mainWindowTitleInvalid = true;
	}
    }

    public void openSnapshot(String filename) {
	// A running process is stopped first, and nothing happens if the user cancels. The load is
	// queued through openSnapshotWhenIdle, which waits until the process reports idle.
	if (process.status() != VMProcess.STATUS_IDLE) {
	    if (! stopProcess()) {
		return;
	    }
	    performCommandLater(this, "openSnapshotWhenIdle", filename);
	} else {
	    loadSnapshot(filename);
	}
    }

    public void openSnapshot() {
	// Offers *.snp files from the remembered snapshot directory, which is updated to the chosen
	// one.
	FileChooser d = new FileChooser(window().rootView(), "Open snapshot", 0);
	d.setDirectory(snapshotDirectory());
	d.setFile("*.snp");
	d.showModally();
	if (d.file() != null && d.file().length() > 0) {
	    setSnapshotDirectory(d.directory());
	    if (process.status() != VMProcess.STATUS_IDLE) {
		if (! stopProcess()) {
		    return;
		}
		performCommandLater(this, "openSnapshotWhenIdle", d.directory() + File.separator + d.file());
		return;
	    }
	    loadSnapshot(d.directory() + File.separator + d.file());
	}
    }

    public void openSnapshotWhenIdle(String filename) {
	// Requeues itself at low priority until the process is idle, then loads the snapshot.
	if (process.status() == VMProcess.STATUS_IDLE) {
	    loadSnapshot(filename);
	} else {
	    performCommandLater(this, "openSnapshotWhenIdle", filename, true);
	}
    }

    public void open() {
	// The settings editor opens after loading, as with the recent-file items.
	FileChooser d = new FileChooser(window().rootView(), "Open settings", 0);
	d.setDirectory(settingsDirectory());
	d.setFile("*.ois");
	d.showModally();
	if (d.file() != null && d.file().length() > 0) {
	    setSettingsDirectory(d.directory());
	    loadSettings(d.directory() + File.separator + d.file(), true);
	}

    }

    public void saveConfiguration() {
	saveSettings();
    }

    public void saveConfigurationAs() {
	saveSettingsAs();
    }

    public void chooseProgram() {
	// The editor is shown with its editor title; chooseWorkingDirectory also preselects the
	// working directory text.
	settingsEditor().setEditorTitle();
	settingsEditor().show();
    }

    public void chooseWorkingDirectory() {
	settingsEditor().setEditorTitle();
	settingsEditor().selectWorkingDirectoryText();
	settingsEditor().show();
    }

    public ExternalWindow window() {
	return mainWindow;
    }

    public SourceCodeManager sourceCodeManager() {
        return sourceCodeManager;
    }

    public Preferences preferences() {
	return preferences;
    }

    public boolean windowWillShow (Window theWindow) {
        return true;
    }

    public void windowDidShow (Window theWindow) {

    }

    public boolean windowWillHide (Window theWindow) {
	// Closing the main window is routed to quit, and returning false keeps the window open; quit
	// then ends the application if the user does not cancel.
	quit();
	return false;
    }

    public void windowDidHide (Window theWindow) {

    }

    public void windowDidBecomeMain (Window theWindow) {

    }

    public void windowDidResignMain (Window theWindow) {

    }

    public void windowWillSizeBy (Window theWindow, Size sizeDifference) {
	// Stretches the browser to the bottom of the root view, less a 5-pixel margin; for a root view
	// 440 high and a browser at y 60, the height becomes 375.
	Rect r = browser.bounds();
	r.height = mainRootView().bounds().height - r.y - 5;
	browser.setBounds(r);
	performCommandLater(this, "performFullGC", null, true);
    }

    /** registers an observer (see EventObserver).
        @see EventObserver
	* @see #removeEventObserver
	*/
    public void addEventObserver(EventObserver observer) {
	// The vector is created on first registration; duplicates are not checked, so an observer
	// added twice is told twice.
	if (eventObservers == null) {
	    eventObservers = new Vector();
	}
	eventObservers.addElement(observer);
    }

    /** removes an observer
	* @see EventObserver
	* @see #addEventObserver */
    public void removeEventObserver(EventObserver observer) {
	if (eventObservers != null) {
	    eventObservers.removeElement(observer);
	}
    }
	
    
    public void performCommandLater(Target theTarget, String aCommand, Object anArgument, boolean isLow) {
	// Forces "validateSelectedView" to normal priority even when low priority is asked for; all
	// other commands keep the requested priority.
	if (aCommand.equals("validateSelectedView") && isLow) {
	    super.performCommandLater(theTarget, aCommand, anArgument, false);
	} else {
	    super.performCommandLater(theTarget, aCommand, anArgument, isLow);
	}
    }

    public void attach() {
	// The attach panel is created once and reused; computeVMProcessNotification hides it when the
	// process leaves idle.
	if (Native.hasNativeImplementation && !Native.isStandardVersion0()) {
	    if (attachPanel == null) {
		attachPanel = new AttachPanel();
	    }
	    attachPanel.show();
	}
    }

    public void showPreferences() {
	// The preferences panel is created on first use by the subclass allocator; the three methods
	// below share it.
	if (prefPanel == null) {
	    prefPanel = allocatePreferencesPanel();
	}
	prefPanel.show();
    }

    public void showPreferences(String pageName) {
	if (prefPanel == null) {
	    prefPanel = allocatePreferencesPanel();
	}
	prefPanel.show(pageName);
    }

    public void showSourceCode() {
	SourceWindow.sharedInstance().show();
    }

    public PreferencesPanel preferencesPanel() {
	if (prefPanel == null) {
	    prefPanel = allocatePreferencesPanel();
	}
	return prefPanel;
    }

    void finishInitialize() {
	// The startup-open preference is read before the demo check. In demo builds the info panel is
	// shown modally, and an expired version stops the application here.
	NativeSplash.hideSplashScreen();
	String open = preferences.startupOpen();
	/* demo versions show the info panel and check for expiration */
	if ((! Native.hasNativeImplementation || Native.isDemoVersion0() || Native.isDemoCDVersion0())) {
	    infoPanel = new Info();
	    infoPanel.showModally();
	    if (versionExpired()) {
		stopRunning();
		System.exit(0);
		return;
	    }
            infoPanel = null;
	}
	// The queue field is cleared before the held commands are replayed, so the replayed events
	// reach processEvent's direct branch instead of being queued again.
	Vector held = commandsBeforeCheck;
	commandsBeforeCheck = null;
	for (int i = 0; i < held.count(); i++)
	    eventLoop().addEvent((Event) held.elementAt(i));

        // Remote control mode skips the first-run setup and the startup actions.
        if (this.isRemoteControlMode()) {
            return;
        } 

	// On the first run, the bundled or running VM is registered as the JDK location with the
	// default VM off and the path wizard opens; the flag is then stored as false.
	if (preferences().booleanValue("FirstTime", true)) {
	    Preferences pre = preferences();
	    Vector vms = new Vector();
	    String oneTwoVM = oneTwoVMPath();
	    vms.addElement(oneTwoVM);
	    pre.addAvailableVirtualMachines(vms);
	    pre.setUsesDefaultVM(false);
	    pre.setJDKLocation(oneTwoVM);
	    showPathWizard();
	    preferences().setBooleanValue("FirstTime", false);
	}


	// Launch parameters take over the startup-open preference and must include an "action" entry:
	// "start" starts the program, "attach" attaches to the default host and port.
	if (parameters().count() > 0) {
	    String action = (String)parameters.get("action");
	    if (action.equals("start")) {
		startProcess();
	    } else if (action.equals("attach")) {
		attachProcess(preferences.defaultHostname(), preferences.defaultPortNumber());
	    }

	} else {
	    if (open.equals("settingsEditor")) {
		chooseProgram();
	    } else if (open.equals("attachPanel")) {
		attach();
	    }
	}

    }


    public void showPathWizard() {
	// Runs the five-page path wizard; its result is not used.
	Installer installer = new Installer();

        Hashtable wizardTable = new Hashtable();
	Vector sequence = new Vector();
	sequence.addElement("intuitive.optit.PathWizardWelcome");
	sequence.addElement("intuitive.optit.PathWizardVolume");
	sequence.addElement("intuitive.optit.PathWizardSearch");
	sequence.addElement("intuitive.optit.PathWizardVMChoice");
	sequence.addElement("intuitive.optit.PathWizardFinish");
        installer.setSequence(sequence, wizardTable);

	installer.show();
    }

    public boolean runInstaller() {
	// On success, name, company and serial are stored as native installation values; demo builds
	// store the serial as the demo license number.
	Installer installer = new Installer();

        Hashtable configTable = new Hashtable();
	Vector sequence = new Vector();
	sequence.addElement("intuitive.optit.InstWelcome");
	sequence.addElement("intuitive.optit.InstLicense");
	sequence.addElement("intuitive.optit.InstUserName");
	sequence.addElement("intuitive.optit.InstJDK");
        installer.setSequence(sequence, configTable);
	boolean success;

	success = installer.show();
	if (success) {
	    String name = (String)configTable.get("name");
	    if (Native.hasNativeImplementation) {
		Native.setInstallationValue0("UserName", name);
	    }
	    String company = (String)configTable.get("company");
	    if (Native.hasNativeImplementation) {
		Native.setInstallationValue0("UserCompany", company);
	    }
	    if ((! Native.hasNativeImplementation || Native.isDemoVersion0() || Native.isDemoCDVersion0())) {
		String demoSerialNumber = (String)configTable.get("serial");
		if (Native.hasNativeImplementation) {
		    Native.setInstallationValue0("DemoLicenseNumber", demoSerialNumber);
		}
	    } else {
		String serialNumber = (String)configTable.get("serial");
		if (Native.hasNativeImplementation) {
		    Native.setInstallationValue0("LicenseNumber", serialNumber);
		}
	    }
	}
	return success;
    }
    
    public void setupFromParameters() {
	// parameters() deserializes the parameter string on first use; an empty table leaves the
	// preferences as they are.
	if (parameters().count() > 0) {
	    preferences.initFromParameters(parameters);
	}
    }

    public void setOriginalClasspath(String original) {
	originalClasspath = original;
    }

    public String oneTwoVMPath() {
	// The jre1.2.2 directory under the install directory is preferred when it exists.
	String bundled = optimizeItDirectory() + File.separator + "jre1.2.2";
	// without the bundled VM (this installation has none), the VM that runs the GUI
	return Native.pathExists(bundled) ? bundled : System.getProperty("java.home");
    }

    public String optimizeItDirectory()
    {
	// The static plugin directory wins over everything; otherwise the native install directory is
	// cached on first call, with "." when it is unknown.
	if (pluginOptimizeItDirectory != null) {
	    return pluginOptimizeItDirectory;
	}

	if (optimizeItDir != null) {
	    return optimizeItDir;
	}

	optimizeItDir = Native.installDirectory();
	if (optimizeItDir == null) {
	    optimizeItDir = ".";
	}

	return optimizeItDir;
    }

    public boolean isProfilingOneOneVM() {
	return false;
    }


    public String classpath() {
	// With the default classpath, the cached or preset value is used first, then the native system
	// classpath, and then the java.class.path property. A null native result is not cached, so it
	// is asked for again on each call.
	if (preferences.usesDefaultClasspath()) {
	    if (originalClasspath != null) {
		return originalClasspath;
	    }
	    if (Native.hasNativeImplementation) {
		originalClasspath = Native.systemClasspath0();
	    } else {
		originalClasspath = null;
	    }
	    if (originalClasspath != null) {
		return originalClasspath;
	    } else {
		return System.getProperty("java.class.path");
	    }
	} else {
	    return preferences.classpath();
	}
    }
    
    /**
       Opens an archive file from the ui directory of the OptimizeIt directory.
       The extension .planb is added to name by this method.
       @param	name	The name of the file to open.
       @return	The Plan containing the file's content.
       @exception	Throws an exception if, for any reason, the file is not found or the
       data are corrupted.
       @see	netscape.constructor.Plan */
    public Plan loadInterface(String name) throws IOException {
	// Resolves the name to ui/<name>.planb under the install directory; the overload below also
	// passes a target to the Plan.
	String fileName = optimizeItDirectory() + File.separator + "ui" + File.separator + name + ".planb";
	return new Plan(fileName);
    }

    public Plan loadInterface(String name, Target target) throws IOException {
	String fileName = optimizeItDirectory() + File.separator + "ui" + File.separator + name + ".planb";
	return new Plan(fileName, target);
    }

    /* build a file: URL spec from a local path. */

    static String urlSpecFromPath(String path) {
	// Swaps the platform separator for '/' and adds "file:" with no escaping; on Windows,
	// C:\a\b.html becomes file:C:/a/b.html.
	StringBuffer s = new StringBuffer();
	s.append("file:");
	int i, length = path.length();
	for (i = 0 ; i < length ; i++) {
	    char c = path.charAt(i);
	    if ( c == File.separatorChar) c = '/';
	    s.append(c);
	}
	return s.toString();
    }

    static String imageDirectory() {
	return "images";
    }

    static String otherImageDirectory() {
	return "images";
    }


    public static Bitmap bitmapForFilename(String fileName) {
	// Converts an AWT image into an IFC Bitmap; a null image from the toolkit gives null.
	Image i = Toolkit.getDefaultToolkit().getImage(fileName);
	if (i != null) {
	    return AWTCompatibility.bitmapForAWTImage(i);
	} else {
	    return null;
	}
    }
	
	
    /**
       Gets the Bitmap that corresponds to the name given as an argument.
       The Bitmap is looked up in the ui/images directory of the OptimizeIt directory,
       as a .gif then as a .jpg file. Returns null if it cannot be found.*/
    public static Bitmap loadBitmap(String fileName) { // do not keep the trailing .gif or .jpg in the name

	// Looks in the cache first, then for ui/images/<name>.gif, then .jpg. A bitmap that is found
	// is loaded at once and recorded in both tables. A name that is not found is not cached, so
	// every later call searches the disk again.
	OptIt optit = (OptIt)application();
	String bitmapFileName;
	Bitmap b;

	if (nameToBitmap == null) {
	    nameToBitmap = new Hashtable();
	}

	if (bitmapToPath == null) {
	    bitmapToPath = new Hashtable();
	}
	
	/* First, check the cache */
	b = (Bitmap)nameToBitmap.get(fileName);
	if (b != null) {
	    return b;
	}

	/* try to see if the image can be found directly in the .ui directory */

	bitmapFileName = optit.optimizeItDirectory() + File.separator + "ui" + File.separator + "images" + File.separator + fileName + ".gif";
	if (Native.pathExists(bitmapFileName)) {
	    b = bitmapForFilename(bitmapFileName);
	    if (b != null) {
	        b.loadData();
		nameToBitmap.put(fileName, b);
		bitmapToPath.put(b, bitmapFileName);
		return b;
	    }
	}

	bitmapFileName = optit.optimizeItDirectory() + File.separator + "ui" + File.separator + "images" + File.separator + fileName + ".jpg";
	if (Native.pathExists(bitmapFileName)) {
	    b = bitmapForFilename(bitmapFileName);
	    if (b != null) {
	        b.loadData();
		nameToBitmap.put(fileName, b);
		bitmapToPath.put(b, bitmapFileName);
		return b;
	    }
	}

	bitmapFileName = optit.optimizeItDirectory() + File.separator + "ui" + File.separator + "images" + File.separator + fileName + ".gif";
	if (Native.pathExists(bitmapFileName)) {

	    b = bitmapForFilename(bitmapFileName);
	    if (b != null) {
		b.loadData();
		nameToBitmap.put(fileName, b);
		bitmapToPath.put(b, bitmapFileName);
		return b;
	    }
	}
	
	bitmapFileName = optit.optimizeItDirectory() + File.separator + "ui" + File.separator + "images" + File.separator + fileName + ".jpg";
	
	if (Native.pathExists(bitmapFileName)) {
	    b = bitmapForFilename(bitmapFileName);
	    if (b != null) {
	        b.loadData();
		nameToBitmap.put(fileName, b);
		bitmapToPath.put(b, bitmapFileName);
		return b;
	    }
	}

	/* Still not found ? */
	System.out.println("Cannot find bitmap named " + fileName);
	return null;
    }
    
    public static String pathForBitmap(Bitmap theBitmap) {
	// Reverse lookup of the path recorded by loadBitmap; null for bitmaps that did not come from
	// it.
	if (bitmapToPath != null) {
	    String s = (String)bitmapToPath.get(theBitmap);
	    if (s != null) {
		return s;
	    }
	}
	return null;
    }
    
    /* Return the console browent currently added to the browser. */
    public Console console() {
	// Uses the same call that init and cleanupPages use to add the console.
	return (Console)browser.instantiateBrowserView("intuitive.optit.Console");
    }

    public void showInfo() {
	// The info panel is allocated on first use and shown modally; finishInitialize sets the field
	// back to null after the demo info panel.
	if (infoPanel == null) {
	    infoPanel = allocateInfoPanel();
	}
	infoPanel.showModally();
    }
    
    int buildVersion() {
	// Reads at most 10 bytes, turns CR and LF into spaces, keeps the text before the first space
	// and parses it, so "1234\r\n" becomes 1234. A missing file leaves -1, so the file is checked
	// again next call; read or parse errors store 0.
	if (buildVersion == -1) {
	    FileInputStream fis = null;
	    byte[] buffer;
	    int    read;
	    try {
		String fileName = optimizeItDirectory() + File.separator + "lib" + File.separator + "build_version";
		if (Native.pathExists(fileName)) {
		    fis = new FileInputStream(fileName);
		    buffer = new byte[10];
		    read = fis.read(buffer, 0, buffer.length);
		    // We need to remove any \r \n or space characters.
		    String s = new String(buffer, 0, 0, read).replace('\n', ' ').replace('\r', ' ');
		    int i = s.indexOf(' ');
		    if (i != -1) {
			s = s.substring(0, i);
		    }
		    buildVersion = Integer.parseInt(s);
		}
	    } catch (IOException e) {
		System.out.println("Cannot read version file");
		buildVersion = 0;
	    } catch (NumberFormatException nfe) {
		System.out.println("Cannot parse version number");
		buildVersion = 0;
	    } finally {
		if (fis != null) {
		    try {
			fis.close();
		    } catch (IOException e) {}
		}
	    }
	}
	
	return buildVersion;
    }


    String licenseNumber() {
	// These three accessors read native installation values and return a fixed placeholder when
	// there is no native layer or the value is unset.
	String s = Native.hasNativeImplementation ? Native.getInstallationValue0("LicenseNumber") : null;
	if (s != null) {
	    return s;
	}
	return "Unknown";
    }
    
    String userName() {
	String s = Native.hasNativeImplementation ? Native.getInstallationValue0("UserName") : null;
	if (s != null) {
	    return s;
	}
	return "Unknown user";
    }

    String companyName() {
	String s = Native.hasNativeImplementation ? Native.getInstallationValue0("UserCompany") : null;
	if (s != null) {
	    return s;
	}
	return "Unknown company";
    }

    /* Returns the days left before the demo license expires, or 0 if no
       valid license key is found. */
    int countDaysBeforeExpiration() {
	// CD demo builds, and builds without the native layer, read the CD key; other builds read the
	// stored demo license number. Elapsed time is cut to whole days, so a key date ten and a half
	// days back gives 15 - 10 = 5, and the result turns negative after the 15 days.
	Date now;
	int day, month, year;
	String licensekey;
	
	now = new Date();

	if (! Native.hasNativeImplementation || Native.isDemoCDVersion0()) {
	    licensekey = Native.hasNativeImplementation ? Native.getCDKey0() : null;
	} else {
	    licensekey = Native.hasNativeImplementation ? Native.getInstallationValue0("DemoLicenseNumber") : null;
	}

	if (licensekey != null) {
	    day = Native.getDay(licensekey);
	    month = Native.getMonth(licensekey);
	    year = Native.getYear(licensekey);
	    if (day == -1 || month == -1 || year == -1) {
		return 0;
	    }
	    Date ld = new Date(year, month - 1, day);
	    return demoLength - (int)((now.getTime() - ld.getTime()) / (24*60*60*1000));
	} else {
	    return 0;
	}
    }	

    boolean versionExpired() {

	// A demo status of 0 or less counts as expired. For -1 an alert about administrator privileges
	// is shown first and the program exits.
	if (! Native.hasNativeImplementation || Native.isDemoCDVersion0()) {
	    int demoStatus = Native.initDemoVersion();
	    if (demoStatus <= 0) {
		if (demoStatus == -1) {
		    runAlert("Error", "In order to use OptimizeIt, you need to have Administrator privileges on the local machine.\nUse User Manager to add the current user in the Administrators group and then restart OptimizeIt.", "Quit", null, null);
                    System.exit(0);
		}
		
		return true;
	    }
	}
	// Any demo build also counts as expired once no days remain.
	if (! Native.hasNativeImplementation || Native.isDemoVersion0() || Native.isDemoCDVersion0()) {
	    if (countDaysBeforeExpiration() <= 0) {
		return true;
	    }
	}
	
	return false;
    }

    public int runAlert (AlertArguments arguments) {
	// Every overload ends in Alert.runAlertExternally and returns the chosen button numbered from
	// 1, which callers compare with 1 for their first option.
	return runAlert(arguments.image, arguments.title, arguments.message, arguments.alt1, arguments.alt2, arguments.alt3);
    }

    public int runAlert (netscape.application.Image image, String title, String message, String opt1, String opt2, String opt3) {
	return Alert.runAlertExternally(image, title, message, opt1, opt2, opt3);
    }

    public int runAlert(String title, String message, String opt1, String opt2, String opt3) {
	return runAlert(null, title, message, opt1, opt2, opt3);
    }

    public void setParametersFromString(String s) {
	parametersString = s;
    }

    public Hashtable parameters() {
	// Never returns null: with no string, or one that fails to deserialize, the table is empty,
	// and a bad string is also reported in an alert.
	if (parameters == null) {
	    if (parametersString != null) {
		StringBufferInputStream sbis = new StringBufferInputStream(parametersString);
		try {
		    parameters = (Hashtable)new Deserializer(sbis).readObject();
		} catch (Throwable e) {
		    System.err.println(parametersString + "\n" + e);
		    runAlert("Syntax error in parameters", "" + e, "OK", null, null);
		    parameters = new Hashtable();
		}
	    }
	    if (parameters == null) {
		parameters = new Hashtable();
	    }
	}
	return parameters;
    }
    
    public static Window createModalWindow() {
	// Gives a new external window the same light gray background as the main window.
	ExternalWindow w = new ExternalWindow();
	w.rootView().setColor(Color.lightGray);
	return w;
    }
    
    public Rect screenRect() {
	// Covers the primary screen from the origin; init uses it to reject saved window bounds that
	// lie off screen.
	Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	return new Rect(0, 0, screenSize.width, screenSize.height);
    }

    public void addToMRUSnapshot(String fileName) {
	// Sends the path to the recent-snapshot menu item the same way a successful loadSnapshot does.
	recentlyUsedMenuSnapshot.update(fileName);
    }

    public void enableRemoteControl() {
        remoteControlEnabled = true;
    }

    public boolean isRemoteControlMode() {
        return remoteControlEnabled;
    }

    public void disableRemoteControl() {
        remoteControlEnabled = false;
    }

    public void processEvent(Event theEvent) {
        // Command events that arrive before finishInitialize are held in order for replay.
        // Afterwards each remote message runs at once, and any exception, such as a missing or
        // non-numeric property, is printed instead of propagated.
        if (theEvent instanceof CommandEvent && commandsBeforeCheck != null) {
            commandsBeforeCheck.addElement(theEvent);
        } else if (theEvent instanceof CommandEvent) {
            try {
                RemoteMessage message = (RemoteMessage)((CommandEvent)theEvent).message();

                switch(message.cmdType()) {
                case 0 : // restart
                    restartProcess();
                    break;
                case 1 : // stop
                    if (canPerformCommand("stopProcess")) {
                        stopProcess();
                    }
                    break;
                case 2 : // pause
                    if (canPerformCommand("pauseProcess")) {
                        pauseProcess();
                    }
                    break;
                case 3 : // exit
                    quit();
                    break;
                case 4 : // set properties
		    Hashtable pro = (Hashtable)message.argument();
                    if (pro.get("DefaultProgram") != null) {
                        settings.resetWithHashtable((Hashtable) pro.get("DefaultProgram"));
                    }
                    // Property values arrive as strings; the timeout is divided by 1000, so
                    // "30000" is stored as 30, and the JDK location is only set when the default
                    // VM is turned off.
                    preferences().setDefaultPortNumber(Integer.parseInt((String) pro.get("DefaultPortNumber")));
                    preferences().setConnectionTimeout(Integer.parseInt((String) pro.get("ConnectionTimeout"))/1000);
                    preferences().setPrependsCorePackages(((String) pro.get("PrependsCorePackages")).equals("true"));
                    
                    if(pro.get("UsesDefaultVM") != null) {
                        preferences().setUsesDefaultVM(((String) pro.get("UsesDefaultVM")).equals("true"));
                        if (!preferences().usesDefaultVM()) {
                            preferences().setJDKLocation((String) pro.get("JDKLocation"));
                        }
                    }
                    break;
                case 5 :
                    break;
                case 6 : // attach to the default host and port
                    if (canPerformCommand("attach")) {
                        attachProcess(preferences().defaultHostname(), preferences().defaultPortNumber());
                    }
                    break;
                case 7 : // bring to front
                    if(mainWindow != null)
                        mainWindow.moveToFront();
                    break;
                default:
                    System.out.println("unknown command");
                    break;
                }
            } catch (Exception e) {
                System.err.println(e);
                e.printStackTrace();
            }
        }
    }

    CommandListener commandListener;

    public CommandListener commandListener() {
        // Created on first use, bound to this application.
        if (commandListener == null) {
            commandListener = new CommandListener(this);
        }
        return commandListener;
    }

    public void startCommandListener(final String host, final int port) {
        System.out.println("Connecting to "+host+" on port "+port);
        // Any previous listener is disconnected before a new one is built for the given host and
        // port; a failed connect is only logged.
        if (commandListener != null) commandListener.disconnect();
        commandListener = new CommandListener(host, port, this);
        if (commandListener.connect()) System.out.println("CommandListener connected, waiting for command");
        else System.out.println("Not connected to a remote controller");
    }

    boolean showWizard(String wizardName) {
	// The wizard is kept in currentWizard so the caller can read its recorded values after start()
	// returns true.
	currentWizard = new Wizard(wizardName);
	return currentWizard.start();
    }
}
