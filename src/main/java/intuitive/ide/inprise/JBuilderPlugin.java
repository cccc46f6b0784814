package intuitive.ide.inprise;

import borland.jbuilder.addin.Browser;
import borland.jbuilder.addin.IdeEnvironment;
import borland.jbuilder.addin.IdeEvent;
import borland.jbuilder.addin.IdeListener;
import borland.jbuilder.addin.JavaSourceNode;
import borland.jbuilder.addin.MenuCategory;
import borland.jbuilder.addin.MenuItem;
import borland.jbuilder.addin.MenuManager;
import borland.jbuilder.addin.Node;
import borland.jbuilder.addin.Project;
import borland.jbuilder.addin.ProjectEvent;
import borland.jbuilder.addin.ProjectListener;
import borland.jbuilder.addin.VersionedAddin;
import borland.jbuilder.jot.JotClass;
import borland.jbuilder.jot.JotFile;
import borland.jbuilder.jot.JotMethod;
import borland.jbuilder.wizard.common.JBuilderDialog;

import com.sun.java.swing.JDialog;
import com.sun.java.swing.JLabel;
import com.sun.java.swing.JOptionPane;

import intuitive.ide.option11.AboutDialog;
import intuitive.ide.option11.BasePlugin;
import intuitive.ide.option11.Options;
import intuitive.ide.option11.OptionsDialog;
import intuitive.optit.OptItUtil;
import intuitive.remote.Controller;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.Modifier;

import netscape.util.Deserializer;
import netscape.util.Serializer;
import netscape.util.Vector;

public class JBuilderPlugin extends BasePlugin implements VersionedAddin, IdeListener, ProjectListener, ActionListener 
{
    /**
     * Set once in startup and used for menus, the IDE frame, stored properties and node lookup.
     */
    IdeEnvironment 	env;
    /**
     * Set by ideNewBrowser and projectSelected and cleared by projectClosed; the path and
     * parameter getters return empty defaults while it is null.
     */
    Project 		currentProject;
    Browser		currentBrowser;
    OptionsDialog	optionsDialog;
    WaitingDialog	waitingDialog;
    AboutDialog		aboutDialog;
    
    boolean		makeWasSuccessfull=true;
    boolean		debug=false;
    volatile boolean	isCompiling=false;
    java.io.PrintStream debugStream;
    
    /**
     * Slot 0 holds "application" or "applet"; slot 1 holds the class name or the applet file path,
     * depending on slot 0.
     */
    String[]		runnableInfos;
    
    public String version()
    {
	return "1.1";
    }

    public void startup(IdeEnvironment theEnv)
    {
	env = theEnv;
	// register ourselves for IDE Events notification
	env.addIdeListener(this);

	// intialize the menu
	MenuManager manager = env.getMenuManager();
	// The "&" marks the menu mnemonic letter, and the second argument is the category identifier.
	MenuCategory categoryMenu = manager.createMenuCategory("&OptimizeIt", "OPTIMIZEIT");
	manager.insertMenuCategory(categoryMenu, 8);    // may want to adjust the insertion point
	// Each item uses this plugin as its listener, and its command string is matched in
	// actionPerformed; positions run 0 to 7 in order.
	addEntry(manager, categoryMenu, "Start profiling", "START", 0);
	addEntry(manager, categoryMenu, "Stop profiling", "STOP", 1);
	// A "-" label produces a separator rather than a command.
	addEntry(manager, categoryMenu, "-", "", 2);
	addEntry( manager, categoryMenu, "To front", "TOFRONT", 3);
	addEntry( manager, categoryMenu, "Close", "QUIT", 4);
	addEntry(manager, categoryMenu, "-", "-", 5);	
	addEntry(manager, categoryMenu, "Options...", "OPTIONS", 6);	
	addEntry(manager, categoryMenu, "About...", "ABOUT", 7);	
	
	if (debug)
	    try
	    {
		debugStream = new java.io.PrintStream(new java.io.FileOutputStream("C:\\TEMP\\oi.log"));
	    }
	catch (java.io.IOException e) {}
	
	
	// The same key is written by saveOptions, which holds the options table serialized to a
	// string.
	String optionsInfoAsString = (String) env.getProperties().get("OptimizeItOptions");
	
	if (optionsInfoAsString != null)
	{
	    if (debug) debugStream.println("Options are " + optionsInfoAsString);
	    try 
	    {
		netscape.util.Hashtable hashtableofOptions = 
		    (netscape.util.Hashtable) Deserializer.deserializeObject(optionsInfoAsString);
		Options.initFromValues(hashtableofOptions);
	    } 
	    catch (Exception e)
	    {
		// Any failure to deserialize or apply the stored options falls back to committing the
		// defaults.
		Options.commit(); // initialize options to known values ... 
	    }
	}
	else
	{
	    Options.commit(); // initialize options to known values ... 
	}
    }

    MenuItem addEntry(MenuManager manager, MenuCategory category, String label, String commandString, int position)
    {
	MenuItem item = manager.createMenuItem(label, commandString, this);
	manager.insertMenuItem(item, category, position);
	return item;
    }

    public void  actionPerformed(ActionEvent e) 
    {
	String commandString = e.getActionCommand();
    	
	if (commandString.equals("START"))
	{
	    // Any GUI that is already running is closed first, so each start begins fresh.
	    performCommand(Controller.STOP_GUI, null);
	    if (canStartProfiling())
	    {
		/* start the GUI */
		if (waitingDialog == null) waitingDialog = new WaitingDialog(this, env.getIdeFrame());
		// Profiling starts only if launching the GUI reports success, and the waiting dialog is
		// hidden in both cases.
		waitingDialog.show("Launching OptimizeIt...");
		if (performCommand(Controller.START_GUI, null)) 
		{
		    waitingDialog.setMessage("Starting profiling...");
		    performCommand(Controller.START_PROFILING, null);
		}
		((JBuilderDialog) waitingDialog).hide();
		
	    }
	} 
	else if (commandString.equals("STOP"))
	{
	    performCommand(Controller.STOP_PROFILING, null);
	}
	else if (commandString.equals("QUIT"))
	{
	    /* close the GUI */ 
	    performCommand(Controller.STOP_GUI, null);
	} 
	else if (commandString.equals("OPTIONS"))
	{
	    // The dialogs are created on first use and reused after that.
	    if (optionsDialog == null)
	    {
		optionsDialog = new OptionsDialog(env.getIdeFrame(),false);
	    }
	    ((java.awt.Dialog) optionsDialog).show();
	} 
	else if (commandString.equals("TOFRONT"))
	{
	    performCommand(Controller.TO_FRONT, null);
	}
	else if (commandString.equals("ABOUT"))
	{
	    if (aboutDialog == null)
	    {
		aboutDialog = new AboutDialog(env.getIdeFrame(),  "OptimizeIt Plugin for JBuilder", false);
	    }
	    aboutDialog.setVisible(true);
	}
    }
    
    public boolean performCommand(String name, Object data)
    {
	// SET_PARAMS persists the options before the superclass handles it; every other command passes
	// straight through.
	if (name.equals(Controller.SET_PARAMS))
	    saveOptions();
	
	return super.performCommand(name, data);      
    }
    
    void saveOptions()
    {
	try
	{
	    String optionsAsString = Serializer.serializeObject(Options.options());
	    if (debug) debugStream.println("Saving options " + optionsAsString);
	    env.getProperties().put("OptimizeItOptions", optionsAsString);
	}
	catch (Exception e)
	{
	    System.out.println(e);
	    e.printStackTrace();
	}
    }
    
    
    /** from BasePlugin */
    public String programType() {
	// Reads the array filled by canStartProfiling, so this must be called after it.
	return runnableInfos[0];
    }
    
    public String appletPath() {
	// appletPath and applicationClass both read slot 1, which holds whichever value matches
	// programType.
	return runnableInfos[1];
    }
    
    public String applicationClass() {
	return runnableInfos[1];
    }
    
    public String appletCWD() {
	// Both working directories are the project output directory.
	if (currentProject == null) return "";
	return currentProject.getOutputDirectory();
    }
    
    public String applicationCWD() {
	if (currentProject == null) return "";
	return currentProject.getOutputDirectory();
    }
    
    public String extraJavaParameters() {
	if (currentProject == null) return "";
	return currentProject.getProperty("JavaVmParameters", "");
    }
    
    public String extraProgramParameters() {
	if (currentProject == null) return "";
	return currentProject.getProperty("RunParameters", "");
    }
    public String[] classPath() {
	if (currentProject == null) return new String[0];
	// The project class path is split with the platform path separator and copied into an array of
	// the same count.
	Vector components = OptItUtil.componentsSeparatedBy(currentProject.getClassPath(),
							    File.pathSeparatorChar);
	
	String[] strings = new String[components.count()];
	components.copyInto(strings);
	return strings;
    }
    
    public String[] sourcePath() {
	if (currentProject == null) return new String[0];
	Vector components = OptItUtil.componentsSeparatedBy(currentProject.getSourcePath(), File.pathSeparatorChar);
	String[] strings = new String[components.count()];
	components.copyInto(strings);
	return strings;
    }
    
    public String projectName() {
	if (currentProject == null) return "Untitled";
	// The name comes from the browser's project URL, not from currentProject, so it follows
	// whichever browser was last opened.
	return currentBrowser.getProjectUrl().getFilename();
    }
    
    public String pluginVersion() {
	return "1.1a";
    }
    
    public String pluginName() {
	return "OptimizeIt Plugin for JBuilder";
    }
    
    public String jdkLocation() {
	// This is the JDK running the IDE itself.
	return System.getProperty("java.home");
    }
    
    /** canStartProfiling :: boolean
      */
    public boolean canStartProfiling() {

	    // Reset first so that a failed make from an earlier attempt does not block this one.
	    makeWasSuccessfull = true;
	    runnableInfos = getRunnableInfos();
	    if (debug && runnableInfos != null)
	    {
		debugStream.println(runnableInfos[0]);
		debugStream.println(runnableInfos[1]);
	    }
	    if (!makeWasSuccessfull)
	    {
		return false;
	    }
	    else if (runnableInfos == null || 
		     (programType().equals("applet") && appletPath().equals(""))||
		     (programType().equals("application") && applicationClass().equals("")))
	    {
		((java.awt.Dialog) errorDialog()).show();
		return false; 
	    }
	    else
	    {
		return true;
	    }
    }

    public JDialog errorDialog()
    {
	JOptionPane pane = new JOptionPane("The selected file is not runnable and\nthere is no default runnable file selected in\nthe Project properties | Run/Debug tab.\n",
					   JOptionPane.ERROR_MESSAGE);
        
	JDialog dialog = pane.createDialog(env.getIdeFrame(), env.getProgramName());
	// Non-modal so the caller continues at once; it is centred, e.g. on a 1024x768 screen a
	// 300x150 dialog goes to (362,309).
	dialog.setModal(false);
	java.awt.Dimension ss = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
	java.awt.Dimension ds = dialog.getSize();
	dialog.setLocation((ss.width - ds.width)/2, (ss.height - ds.height)/2);
	return dialog;
    }

    public String[] getDefaultRunnableInfos()
    {
	if (debug) debugStream.println("defaultRunnableInfos()");
	String runnableInfos[] = new String[2];

	String runnablePath = currentProject.getProperty("DefaultRunnablePath", "");
	if (debug) debugStream.println("\tRunnable is: " + runnablePath);

	// An empty DefaultRunnablePath means there is no default, and null makes canStartProfiling
	// show the error dialog.
	if (runnablePath == null || runnablePath.equals(""))
	    return null;
	else if (runnablePath.endsWith(".java"))
	{
	    runnableInfos[0] = "application";
	    
	    JotFile jotSourceFile = currentProject.getPackages().getFile(runnablePath);
	    java.lang.String className = "";

	    JotClass[] classes = jotSourceFile.getClasses();
	    int count = classes.length;	
	    for (int i = 0; i < count; i++)
	    {

		// Picks the first class whose dotted name, turned into a path and suffixed with ".java",
		// ends the runnable path; e.g. "a.b.Main" matches ".../a/b/Main.java". If none matches,
		// the class stays "".
		if (runnablePath.endsWith(classes[i].getName().replace('.', File.separatorChar)+".java"))
		{
		    className      = classes[i].getName();
		    break;
		}
	    }		       
	    runnableInfos[1] = className;
	    return runnableInfos;
	}
	else
	{
	    // Any default runnable that is not a .java file is treated as an applet given by its path.
	    runnableInfos[0] = "applet";
	    runnableInfos[1] = runnablePath;
	    return runnableInfos;
	}
    }
  
  public String[] getRunnableInfos()
    {
	if (debug) debugStream.println("in getRunnableInfos()");
	String runnableInfos[] = new String[2];
	// When the context is the root, no file is selected, so the project default is used.
	if (currentBrowser.getContextCurrent() == currentBrowser.getContextRoot())
	{
	    if (debug) debugStream.println("returning default runnable info"); 
	    return getDefaultRunnableInfos();
	}

	Node node = env.getNode(currentBrowser.getContextCurrent());
	if (node.isBuildable()) 
	{
	    if (debug) debugStream.println("Building");
	    isCompiling = true;
	    node.make();
	    if (debug) debugStream.println("*** Compiling ***");
	    // wait until ideCompileEnd clears the flag
	    while (isCompiling==true)
	    {
		try {
		    Thread.sleep(100);
		} catch (Throwable e) {;};
	    }
	    isCompiling = false;
	    if (debug) debugStream.println("make done");
	    if (!makeWasSuccessfull)
		return null;
	} else if (debug) debugStream.println("Not buildable");
	           
	// yikes, the node isn't runnable
	if (!node.isRunnable())
	{
	    if (debug) debugStream.println("Node is not runnable");
	    // A node that cannot be run falls back to the project default runnable.
	    return getDefaultRunnableInfos();
	}
	
	if (node instanceof JavaSourceNode)
	{
	    runnableInfos[0] = "application";
	    JotFile jotSourceFile = ((JavaSourceNode) node).getJotSourceFile();
	    String filename = node.getFilename();
	    // Takes the text between the last separator and the last dot, e.g. "C:\src\Foo.java" gives
	    // "Foo", then prefixes the package, giving "pkg.Foo".
	    String className  = filename.substring(filename.lastIndexOf(File.separator)+1, filename.lastIndexOf("."));  	
	    
	    String packageName = jotSourceFile.getPackage();
	    if (packageName!=null && packageName.length() > 0)
	    {
		className = packageName + "." + className;
	    }
	    
	    JotClass jotclass = currentProject.getPackages().getClass(className, 1);
	    
	    // A class that cannot be found or is not public cannot be launched, so the result is null.
	    if (jotclass == null || (jotclass.getModifiers() & Modifier.PUBLIC) == 0)
		return null;
	    
	    JotMethod[] methods = jotclass.getMethods("main");
	    for (int j = 0; j < methods.length; j++)
	    {
		// Accepts only a public static void main with one parameter, an array whose component type
		// is the project's java.lang.String class; the first such method wins.
		if (methods[j] != null && (methods[j].getModifiers() & (Modifier.PUBLIC | Modifier.STATIC )) == (Modifier.PUBLIC | Modifier.STATIC) &&
		    methods[j].getReturnType().toString().equals("void"))
		{
		    // It's got the right return type, now check it's arguments
		    JotClass[] parameters = methods[j].getParameterTypes();                                                                                           
		    if (parameters.length != 1 || !parameters[0].isArray() ||
			parameters[0].getComponentType() != currentProject.getPackages().getClass("java.lang.String", 1)) 
			continue;
		    
		    // We've found it's friend, the main Method!!! 
		    runnableInfos[1] = className;
		    return runnableInfos;
		}
	    }
	    // No main method found
	    return null;
	}
	else
	{
	    // Runnable nodes that are not Java sources are launched as applets by their file name.
	    runnableInfos[0] = "applet";
	    runnableInfos[1] = node.getFilename();
	    return runnableInfos;
	}
    } 
    
  // IdeListener events
  public void ideActivated(IdeEvent e){};
  public void ideCompileEnd(IdeEvent e)
    {
	// The status is stored before the flag is cleared, because the poller reads it as soon as
	// isCompiling turns false.
	makeWasSuccessfull = e.compileStatus();
	isCompiling = false;
    }
    
  public void ideCompileStart(IdeEvent e) 
    {
	isCompiling = true;
    }
    
  public void ideDeactivated(IdeEvent e) {};
  public void ideNewBrowser(IdeEvent e)
  {
      // Each new browser becomes current, and its project is subscribed for project events.
      currentBrowser = e.getBrowser();
      currentProject = currentBrowser.getProject();
      currentProject.addProjectListener(this);
  }
    
  public void ideShutdown(IdeEvent e) {};
  public void ideShuttingDown(IdeEvent e)
  {
      // Closes the profiler GUI as the IDE shuts down.
      performCommand(Controller.STOP_GUI, "");   
  }
  
  // Since we want to keep track of the current project,
  // we've registered as a Project Listener to find out what's
  // going on. 
  public void projectClosed(ProjectEvent e) 
    {
	// Closing the current project clears both, and the path and parameter getters fall back to
	// their empty defaults.
	if (currentProject == e.getProject()) {
	    currentBrowser = null;
	    currentProject = null;
	}
    }
    
  public void projectClosing(ProjectEvent e)
  {
      // Stops listening to a project as it closes.
      e.getProject().removeProjectListener((ProjectListener) this);
  }
  
  public void projectPropertyChanged(ProjectEvent e) {};
  public void projectSelected(ProjectEvent e)
  {
      // Only the project changes here; currentBrowser stays as it was.
      currentProject = e.getProject();
  }
    
    
    /**
     * A small non-modal status window that shows one centred line of text while the GUI is
     * launched.
     */
    static class WaitingDialog extends JBuilderDialog {
	private final JBuilderPlugin owner;
	JLabel msg;
	
	public WaitingDialog(JBuilderPlugin aPlugin, java.awt.Frame frame) {
	    super(frame, "OptimizeIt", false);
	    owner = aPlugin;
	    setBackground(java.awt.Color.lightGray);
	    setLayout(new java.awt.BorderLayout());
	    setSize(250,100);
	    // The label is kept in msg so that setMessage can change the text later.
	    add("Center",msg=new JLabel(""));
	    msg.setHorizontalAlignment(JLabel.CENTER);
	    validate();
	    centerOnScreen();
	}
	
	public void show(String aMessage) {
	    // The text is set before showing, so the old message never flashes.
	    setMessage(aMessage);
	    show();
	}
	
	public void setMessage(String aMessage) {
	    msg.setText(aMessage);
	}
    };
    
}
