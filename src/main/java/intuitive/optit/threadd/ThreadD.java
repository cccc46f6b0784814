/*
 * Sets up the thread debugger application on top of OptIt. The allocate methods give the base
 * class thread-debugger versions of the process, preferences, settings editor and preferences
 * panel, and setupMenus builds the main window's menu bar. Menu items send command names either
 * through the application target chain or to this object. canPerformCommand and performCommand add
 * the showConsole command, which opens the Console page that also serves as the default page.
 */
package intuitive.optit.threadd;

import intuitive.optit.Console;
import intuitive.optit.Info;
import intuitive.optit.Native;
import intuitive.optit.OffsetedMenuView;
import intuitive.optit.OptIt;
import intuitive.optit.Preferences;
import intuitive.optit.PreferencesPanel;
import intuitive.optit.SettingsEditor;
import intuitive.optit.ToolBarButton;
import intuitive.optit.VMProcess;

import netscape.application.Menu;
import netscape.application.TargetChain;
import netscape.application.View;
import netscape.util.Hashtable;

// The Thread Debugger edition of OptIt.
public class ThreadD extends OptIt {

    /**
     * Both default-page sources name the Console class, so the saved defaults and the fallback
     * read by ThreadDPreferences agree.
     */
    public void initializeDefaultPreferences(Hashtable defaults) {
        defaults.put("DefaultPage", "intuitive.optit.Console");
    }

    public String preferencesDefaultPage() {
        return "intuitive.optit.Console";
    }

    // ThreadD uses a ThreadDProcess.
    protected VMProcess allocateVMProcess() {
	return new ThreadDProcess();
    }

    // For ThreadD, we also allocate the ThreadDPreferences.
    protected Preferences allocatePreferences() {
	return new ThreadDPreferences();
    }
    
    // For ThreadD, we allocate the ThreadDSettingsEditor
    protected SettingsEditor allocateSettingsEditor() {
        return new ThreadDSettingsEditor();
    }

    /**
     * Unlike the other factories, this one returns the base Info class.
     */
    protected Info allocateInfoPanel() {
        return new Info();
    }

    protected PreferencesPanel allocatePreferencesPanel() {
        return new ThreadDPreferencesPanel();
    }
    
    /**
     * The title depends only on whether Native reports a demo build.
     */
    protected String applicationTitle() { 
      if (Native.isDemoVersion()) {
	return "OptimizeIt Thread Debugger .1 demo";
      } else {
	return "OptimizeIt Thread Debugger .1";
      }
    }
    
    // Builds the application menubar for the main window.
    protected void setupMenus() {
        OffsetedMenuView menuView;
        Menu mainMenu;
        // Items given chain go to whichever target in the application chain handles the command;
        // Find, Find next and the help items in Info go straight to this object.
        TargetChain chain = TargetChain.applicationChain();

        mainMenu = new Menu(false);

        Menu fileMenu = mainMenu.addItemWithSubmenu("File").submenu();
        fileMenu.addItem ("New", 'n', "newConfig", chain);
	fileMenu.addItem ("Open...", 'o', "open", chain);
	// The Open Recent item and its submenu are stored in inherited fields before
	// validateRecentlyUsedMenu runs, so that call sees this menu.
	recentlyUsedMenuItem = fileMenu.addItemWithSubmenu("Open Recent");
	recentlyUsedMenu = recentlyUsedMenuItem.submenu();
	validateRecentlyUsedMenu();
	fileMenu.addSeparator();
	fileMenu.addItem ("Save", 's', "saveConfig", chain);
	fileMenu.addItem ("Save as...", '\0', "saveConfigAs", chain);
	fileMenu.addSeparator();
	fileMenu.addItem ("Settings...", 'd', "chooseProgram", chain);
        fileMenu.addSeparator();
	fileMenu.addItem ("Export data...", 'e', "exportData", chain);
        fileMenu.addSeparator();
        fileMenu.addItem ("Console", 'l', "showConsole", chain);
        fileMenu.addSeparator();
	fileMenu.addItem ("Reload", 'r', "reload", chain);
	fileMenu.addSeparator();
	fileMenu.addItem ("Exit", 'q', "quit", chain);

	Menu editMenu = mainMenu.addItemWithSubmenu("Edit").submenu();
	editMenu.addItem ("Cut", 'x', "cut", chain);
	editMenu.addItem ("Copy", 'c', "copy", chain);
	editMenu.addItem ("Paste", 'v', "paste", chain);
	editMenu.addSeparator();
	editMenu.addItem ("Find...", 'f', "showFindPanel", this);
	editMenu.addItem ("Find next", 'g', "findNext", this);
	editMenu.addSeparator();
	editMenu.addItem ("Expand all", "expandItem", chain);
	editMenu.addItem ("Collapse all", "collapseItem", chain);
        editMenu.addItem ("Reverse", "reverse", chain);
        editMenu.addSeparator();
        editMenu.addItem ("Preferences...", "showPreferences", chain);

	Menu programMenu = mainMenu.addItemWithSubmenu("Program").submenu();
	programMenu.addItem ("Start", 't', "startProcess", chain);
	programMenu.addItem ("Pause", 'p', "menuPauseProcess", chain);
	programMenu.addItem ("Resume", 'p', "menuResumeProcess", chain);
	programMenu.addItem ("Stop", 'k', "stopProcess", chain);
	programMenu.addSeparator();
	programMenu.addItem ("Attach...", 'a', "attach", chain);
        programMenu.addSeparator();
        programMenu.addItem ("Run GC", '\0', "runGarbageCollector", chain);

	Menu toolsMenu = mainMenu.addItemWithSubmenu("Tools").submenu();
        toolsMenu.addItem ("Inspector...", 'i', "showInspector", chain);
        toolsMenu.addItem ("Source viewer...", 'j', "showSourceCode", chain);
	toolsMenu.addSeparator();
	toolsMenu.addItem ("Java setup...", "showPathWizard", chain);

	Menu infoMenu = mainMenu.addItemWithSubmenu("Info").submenu();
	infoMenu.addItem ("Help", "showHelp", this);
        infoMenu.addItem ("Tutorials", "showTutorial", this);
        infoMenu.addItem ("Troubleshooting", "showTroubleshoot", this);
	infoMenu.addItem ("About OptimizeIt", "showInfo", chain);

        // The menu view is shrunk to its minimum size before the main window takes it.
        menuView = new OffsetedMenuView(0, 0, 0, 0, mainMenu);
	menuView.sizeToMinSize();
	mainWindow.setMenuView (menuView);
    }

    public void init() {
        super.init();
    }

    public boolean canPerformCommand(String commandName) {
       // With no process, every command is disabled, showConsole included; once a process exists,
       // showConsole is always enabled and all other commands are left to OptIt.
       if (process == null) {
            return (false);
        }
        if (commandName.equals("showConsole")) {
            return (true);
        }

        return (super.canPerformCommand(commandName));
    }

    public void performCommand(String commandName, Object arg) {
        // showConsole is handled here; every other command goes to OptIt unchanged.
        if (commandName.equals("showConsole")) {
            browser.showPageWithClass("intuitive.optit.Console", null);
            return;
        }

        super.performCommand(commandName, arg);
    }

    protected void validateAppToolbars(View appToolBar) {
        // Only a Console toolbar changes anything, and it turns the log button on.
        if (appToolBar instanceof Console) {
            ToolBarButton.buttonNamed("log").setState(true);
        }
    }

    public static void main(String[] args) {
        new ThreadD().run();
        // System.exit ends the VM once run returns, even if non-daemon threads are still alive.
        System.exit(0);
    }
    
}
