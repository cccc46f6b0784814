/*
 * Connects the IDE to an external profiler controller: on startup it adds a menu of profiler
 * commands, restores saved options from the IDE properties and parses library.ini from the IDE bin
 * directory. Menu actions arrive in actionPerformed and become controller commands through the
 * inherited performCommand. Before profiling starts, canStartProfiling resolves what to run, which
 * may build the current node and wait until the compile-end event clears isCompiling. The
 * attribute methods (classPath, jdkLocation and the rest) read the active project of the browser
 * recorded by ideNewBrowser, so project data is only available after that event.
 */
package intuitive.ide.oracle;

import borland.jbuilder.addin.Browser;
import borland.jbuilder.addin.Context;
import borland.jbuilder.addin.IdeEnvironment;
import borland.jbuilder.addin.IdeEvent;
import borland.jbuilder.addin.IdeListener;
import borland.jbuilder.addin.JavaSourceNode;
import borland.jbuilder.addin.MenuCategory;
import borland.jbuilder.addin.MenuItem;
import borland.jbuilder.addin.MenuItemListener;
import borland.jbuilder.addin.MenuListener;
import borland.jbuilder.addin.MenuLocations;
import borland.jbuilder.addin.MenuManager;
import borland.jbuilder.addin.Node;
import borland.jbuilder.addin.Project;
import borland.jbuilder.addin.VersionedAddin;
import borland.jbuilder.jot.JotClass;
import borland.jbuilder.jot.JotFile;
import borland.jbuilder.wizard.common.JBuilderDialog;

import intuitive.ide.option12.AboutDialog;
import intuitive.ide.option12.BasePlugin;
import intuitive.ide.option12.Options;
import intuitive.ide.option12.OptionsDialog;
import intuitive.optit.OptItUtil;
import intuitive.remote.Controller;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

import netscape.util.Deserializer;
import netscape.util.Hashtable;
import netscape.util.Serializer;
import netscape.util.Vector;

/**
 *
 * JDeveloper plugin entry point.
 *
 */

public class JDeveloperPlugin extends BasePlugin implements VersionedAddin, IdeListener, MenuItemListener, MenuListener
{
	
	/**
	 * Non-modal progress box shown while the controller starts; its message can be changed in
	 * place between steps without closing it.
	 */
	static class WaitingDialog extends JBuilderDialog
	{
		private final JDeveloperPlugin plugin;
		JLabel msg;
		public WaitingDialog(JDeveloperPlugin plugin, Frame parent)
		{
			super(parent, "OptimizeIt", false);
			this.plugin = plugin;
			setBackground(Color.lightGray);
			setLayout(new BorderLayout());
			setSize(250,100);
			add("Center", msg = new JLabel(""));
			msg.setHorizontalAlignment(SwingConstants.CENTER);
			validate();
			// Centering after setSize and validate places the box by its final 250x100 size.
			centerOnScreen();
		}
		
		/**
		 * Sets the text before showing, so the dialog never appears with the previous step's
		 * message.
		 */
		public void show(String s)
		{
			setMessage(s);
			super.show();
		}
		
		public void setMessage(String s)
		{
			msg.setText(s);
		}
		
	}
	
	/**
	 * Result of the last canStartProfiling: element 0 is "application" or "applet", element 1 the
	 * class name or applet file path; null when nothing runnable was found.
	 */
	String[] runnableInfos;
	
	IdeEnvironment env;
	Browser currentBrowser;
	OptionsDialog optionsDialog;
	WaitingDialog waitingDialog;
	AboutDialog aboutDialog;
	
	boolean makeWasSuccessfull = true;
	boolean debug = false;
	volatile boolean isCompiling = false;
	
	PrintStream debugStream;
	PropertyParser library;
		
	/**
	 * The first context-menu category; contextMenuCreation compares against it by identity to add
	 * the start item only to that menu.
	 */
	MenuCategory navCtxMenuCat;
	MenuManager  mm;
	
	public JDeveloperPlugin()
	{
	}
	
	/**
	 * Implements VersionedAddin
	 */
	public String version()
	{
		return "2.0";
	}
	
	/**
	 * Implements Addin
	 */
	
	public void startup(IdeEnvironment ide)
	{
		env = ide;
		env.addIdeListener(this);
		
		mm = env.getMenuManager();
		navCtxMenuCat = mm.getMenuCategory(MenuLocations.menuNames[0]);
		MenuCategory category = mm.createMenuCategory("&OptimizeIt", "OPTIMIZEIT");
		// The new top-level category is inserted at position 8 of the IDE's menu bar.
		mm.insertMenuCategory(category, 8);
		addEntry(mm, category, "Start profiling", "START", 0);
		addEntry(mm, category, "Stop profiling", "STOP", 1);
		// Entries titled "-" act as separators; their SEP commands match no branch in
		// actionPerformed, so choosing them does nothing.
		addEntry(mm, category, "-", "SEP1", 2);
		addEntry(mm, category, "To front", "TOFRONT", 3);
		addEntry(mm, category, "Close", "QUIT", 4);
		addEntry(mm, category, "-", "SEP2", 5);
		addEntry(mm, category, "Options...", "OPTIONS", 6);
		addEntry(mm, category, "About...", "ABOUT", 7);
		
		mm.addMenuListener(this);
		
		if ( debug )
			try
			{
				FileOutputStream fos = new FileOutputStream("C:\\TEMP\\oi.log");
				debugStream = new PrintStream(fos);
			}
			catch (IOException e)
			{}
		
		// Options are kept in the IDE properties as a serialized Hashtable string under the key
		// saveOptions writes; if nothing is stored or it can't be deserialized, Options.commit()
		// runs instead of initFromValues.
		String optionsStr = (String)env.getProperties().get("OptimizeItOptions");
		if ( optionsStr != null )
		{
			if ( debug )
				debugStream.println("Options are " + optionsStr);
			try
			{
				Hashtable optionsValues = (Hashtable)
					(Deserializer.deserializeObject(optionsStr));
				Options.initFromValues(optionsValues);
			}
			catch (Exception e)
			{
				Options.commit();
			}
		}
		else
			Options.commit();
		
		// Parsed once here; jdkLocation reparses it when a lookup misses.
		library = getLibraryIni();
	}
	
	
	/**
	 * Joins the IDE root with the platform separator and "bin"; jdkLocation and getLibraryIni
	 * resolve their files against this directory.
	 */
	public String getJDeveloperBinDir()
	{
		String rootDir = env.getIdeRootDir();
		return rootDir + File.separator + "bin";
	}
	
	
	MenuItem addEntry(MenuManager mm, MenuCategory category,
					  String title, String command, int idx)
	{
		// Registering this plugin as listener routes the item's command string to actionPerformed.
		MenuItem menuitem = mm.createMenuItem(title, command, this);
		mm.insertMenuItem(menuitem, category, idx);
		return menuitem;
	}
	
	
	//////////////////////////////////////////////////////////////////////////////////////
	// MENU LISTENER
	
	
	public void actionCompleted(ActionEvent ae)
	{}
	
	
	public boolean actionPending(ActionEvent ae)
	{
		return true;
	}
	
	public void itemValidate(MenuItem menuitem, MenuCategory menucategory, Context context)
	{}
	
	
	/**
	 * Dispatches on the command strings given in startup and contextMenuCreation; any other
	 * command falls through with no effect.
	 */
	public void actionPerformed(ActionEvent ae)
	{
		String command = ae.getActionCommand();
		if ( command.equals("START") )
		{
			if ( canStartProfiling() )
			{
				// Created once on first start and reused for later starts.
				if (waitingDialog == null)
					waitingDialog = new WaitingDialog(this, env.getIdeFrame());
				waitingDialog.show("Launching OptimizeIt...");
				// Profiling and bring-to-front are sent only if the controller GUI started; the
				// waiting box is hidden either way.
				if ( performCommand(Controller.START_GUI, null) )
				{
					waitingDialog.setMessage("Starting profiling...");
					performCommand(Controller.START_PROFILING, null);
					performCommand(Controller.TO_FRONT, null);
				}
				waitingDialog.hide();
			}
			return;
		}
		else if ( command.equals("STOP") )
		{
			performCommand(Controller.STOP_PROFILING, null);
			return;
		}
		else if ( command.equals("QUIT") )
		{
			performCommand(Controller.STOP_GUI, null);
			return;
		}
		else if (command.equals("OPTIONS"))
		{
			// Created lazily once and reused, so earlier edits stay in the same dialog instance.
			if (optionsDialog == null)
				optionsDialog = new OptionsDialog(env.getIdeFrame(), false);
			optionsDialog.show();
			return;
		}
		else if (command.equals("TOFRONT"))
		{
			performCommand(Controller.TO_FRONT, null);
			return;
		}
		else if ( command.equals("ABOUT") )
		{
			if ( aboutDialog == null )
				aboutDialog = new AboutDialog(env.getIdeFrame(),
											  "OptimizeIt Plugin for JDeveloper", false);
			aboutDialog.setVisible(true);
		}
		
	}
	
	public boolean performCommand(String command, Object param)
	{
		// options are persisted in the IDE properties whenever parameters are sent
		if ( command.equals(Controller.SET_PARAMS) )
			saveOptions();
		// actionPerformed relies on this returned flag after START_GUI to decide whether to go on
		// with profiling.
		return super.performCommand(command, param);
	}
	
	
	/**
	 * Reverse of the load in startup: serializes Options.options() and stores it in the IDE
	 * properties; a serialization failure is printed and nothing is stored.
	 */
	void saveOptions()
	{
		try
		{
			String optionsStr = Serializer.serializeObject(Options.options());
			if ( debug )
				debugStream.println("Saving options " + optionsStr);
			env.getProperties().put("OptimizeItOptions", optionsStr);
		}
		catch ( Exception e)
		{
			System.out.println(e);
			e.printStackTrace();
		}
	}
	
	
	// methods for plugin attributes
	public String programType()
	{
		// These three read runnableInfos, which canStartProfiling fills; appletPath and
		// applicationClass both return element 1, whose meaning depends on element 0.
		return runnableInfos[0];
	}
	
	public String appletPath()
	{
		return runnableInfos[1];
	}
	
	
	public String applicationClass()
	{
		return runnableInfos[1];
	}
	
	/**
	 * Applets and applications both run in the project's output directory, or an empty path when
	 * no project is active.
	 */
	public String appletCWD()
	{
		if ( getCurrentProject() == null )
			return "";
		return getCurrentProject().getOutputDirectory();
	}
	
	public String applicationCWD()
	{
		if ( getCurrentProject() == null )
			return "";
		return getCurrentProject().getOutputDirectory();
	}
	
	public String extraJavaParameters()
	{
		if ( getCurrentProject() == null )
			return "";
		return getCurrentProject().getProperty("JavaVmParameters", "");
	}
	
	
	public String extraProgramParameters()
	{
		if ( getCurrentProject() == null )
			return "";
		return getCurrentProject().getProperty("RunParameters", "");
	}
	
	/**
	 * Splits the project's raw class path on the platform path separator into entries; the debug
	 * line logs getEffectiveClassPath, while the result is built from getClassPath.
	 */
	public String[] classPath()
	{
		if ( getCurrentProject()  == null )
		{
			if ( debug )
				debugStream.println("in classPath project is null");
			return new String[0];
		}
		if ( debug )
			debugStream.println("Classpath is " +
								getCurrentProject().getEffectiveClassPath());
		Vector v = OptItUtil.componentsSeparatedBy(getCurrentProject().getClassPath(),
												   File.pathSeparatorChar);
		// The Vector is copied into an array of exactly its element count.
		String[] p_array = new String[v.count()];
		v.copyInto(p_array);
		return p_array;
	}
	
	
	public String[] sourcePath()
	{
		if ( getCurrentProject() == null )
			return new String[0];
		Vector v = OptItUtil.componentsSeparatedBy(getCurrentProject().getSourcePath(),
												   File.pathSeparatorChar);
		String[] p_array = new String[v.count()];
		v.copyInto(p_array);
		return p_array;
	}
	
	/**
	 * Falls back to "Untitled" without an active project, else the project's path.
	 */
	public String projectName()
	{
		if ( getCurrentProject() == null )
			return "Untitled";
		return getCurrentProject().getPath();
	}
	
	public String pluginVersion()
	{
		return "2.0";
	}
	
	public String pluginName()
	{
		return "OptimizeIt Plugin for JDeveloper";
	}
	
	
	/**
	 * Maps the project's JDK property to a JDK home: reads key JavaExe of section "JDK_<kind>" in
	 * library.ini, resolves it against the IDE bin directory and strips the trailing java
	 * executable path.
	 */
	public String jdkLocation()
	{
		String jdkKind = getCurrentProject().getProperty("JDK");
		if ( debug )
			debugStream.println("jdkKind is " + jdkKind);
		String jdkKey = "JDK_" + jdkKind;
		String jdkExe = library.getPropertyForSection(jdkKey, "JavaExe");
		// A miss may mean library.ini changed since startup, so it is reloaded once and the lookup
		// retried.
		if ( jdkExe == null )
		{
			library = getLibraryIni();
			jdkExe = library.getPropertyForSection(jdkKey, "JavaExe");
		}
		
		if ( jdkExe != null )
		{
			File jdkFile = null;
			String jdkPath = getJDeveloperBinDir() + File.separator + jdkExe;
			jdkFile = new File(jdkPath);
			if ( jdkFile.exists())
			{
				String absPath = jdkFile.getAbsolutePath();
				// The canonical path resolves ".." segments that a relative JavaExe value leaves
				// in the joined bin path; if that fails, the java.home fallback below is used.
				jdkFile = new File(absPath);
				try
				{
					jdkExe = jdkFile.getCanonicalPath();
				}
				catch (IOException ioexc)
				{
					jdkExe = null;
				}
			}
			else
			{
				if ( debug )
					debugStream.println(jdkPath + " does not exist!");
				jdkExe = null;
			}
		}
		String jdkLoc;
		// No entry, a missing file or a failed canonicalization all yield java.home. Example:
		// C:\jdk\jre\bin\java.exe gives C:\jdk\ (trailing separator kept); the jre suffix is
		// tested first or the shorter bin\java.exe suffix would leave C:\jdk\jre\. Other layouts
		// just drop the last path component.
		if ( jdkExe == null )
			jdkLoc = System.getProperty("java.home");
		// default java home will be returned so allready
		// full path is in the loc
		else if ( jdkExe.endsWith("jre\\bin\\java.exe") )
			jdkLoc = jdkExe.substring(0, jdkExe.length() - "jre\\bin\\java.exe".length());
		else if ( jdkExe.endsWith("bin\\java.exe") )
			jdkLoc = jdkExe.substring(0, jdkExe.length() - "bin\\java.exe".length());
		else
			jdkLoc = OptItUtil.stringByRemovingLastPathComponent(jdkExe);
		if ( debug )
			debugStream.println("JDKLocation is " + jdkLoc);
		return jdkLoc;
	}
	
	/**
	 * Null until ideNewBrowser has recorded a browser; otherwise the active project of that
	 * browser's workspace.
	 */
	public Project getCurrentProject()
	{
		if ( currentBrowser != null )
			return currentBrowser.getWorkspace().getActiveProject();
		return null;
	}
	
	
	// plugin attributes methods end, plugin-specific start
	
	public boolean canStartProfiling()
	{
		makeWasSuccessfull = true;
		runnableInfos = getRunnableInfos();
		if ( debug && runnableInfos != null)
		{
			debugStream.println(runnableInfos[0]);
			debugStream.println(runnableInfos[1]);
		}
		// A failed build cancels silently, without the error dialog.
		if ( !makeWasSuccessfull )
			return false;
		// The error dialog covers no runnable and an empty path or class name; e.g. a .java
		// default runnable with no class matching its file yields ["application", ""] and lands
		// here.
		if ( runnableInfos == null ||
		 ( programType().equals("applet") && appletPath().equals("") ) ||
		 ( programType().equals("application") && applicationClass().equals("") ) )
			errorDialog().show();
		else
			return true; // everything is OK
		return false;
	}
	
	/**
	 * Builds an error box centred on the screen at (screen - dialog) / 2 per axis; a 1024-wide
	 * screen and 300-wide dialog give x = 362.
	 */
	public JDialog errorDialog()
	{
		JOptionPane pane = new JOptionPane(
					"The selected file is not runnable and\n" +
					"there is no default runnable file selected in\n" +
					"the Project properties | Run/Debug tab.\n", JOptionPane.ERROR_MESSAGE);
		JDialog dialog = pane.createDialog(env.getIdeFrame(), env.getProgramName());
		// Non-modal, so show() returns at once and canStartProfiling returns false without waiting
		// for the user.
		dialog.setModal(false);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dialogSize = dialog.getSize();
		dialog.setLocation((screenSize.width - dialogSize.width) / 2,
						   (screenSize.height - dialogSize.height) / 2);
		return dialog;
	}
	
	
	/**
	 * Convenience methods for run infos
	 */
	public String[] getDefaultRunnableInfos()
	{
		// Uses the project's DefaultRunnablePath: null when unset, an application when it ends in
		// .java, otherwise an applet whose path is the value itself.
		if ( debug )
			debugStream.println("defaultRunnableInfos()");
		String[] runnableInfos = new String[2];
		String defaultRunnable = getCurrentProject().getProperty("DefaultRunnablePath", "");
		if ( debug )
			debugStream.println("\tRunnable is: " +  defaultRunnable);
		if ( defaultRunnable == null || defaultRunnable.equals(""))
			runnableInfos = null;
		else if ( defaultRunnable.endsWith(".java") )
		{
			runnableInfos[0] = "application";
			String className = "";
			JotClass[] classes =
				getCurrentProject().getPackages().getFile(defaultRunnable).getClasses();
			// Picks the class whose dotted name, dots turned into file separators plus ".java",
			// ends the path: src\a\b\Main.java matches a.b.Main; with no match the class name
			// stays empty.
			for (int i=0, n=classes.length; i<n; i++)
				if (defaultRunnable.endsWith(classes[i].getName().replace('.',
							File.separatorChar) + ".java"))
				{
					className =  classes[i].getName();
					break;
				}
			runnableInfos[1] = className;
		}
		else
		{
			runnableInfos[0] = "applet";
			runnableInfos[1] = defaultRunnable;
		}
		
		return runnableInfos;
	}
	
	
	/**
	 * Resolves what to run from the browser's current context: the project default at the root;
	 * otherwise the node is built if buildable, then described as an application class or applet
	 * file, with the default again when the node isn't runnable. Returns null after a failed
	 * build.
	 */
	public String[] getRunnableInfos()
	{
		if ( debug )
			debugStream.println("in getRunnableInfos()");
		String[] runnableInfos = new String[2];
		if ( currentBrowser.getContextCurrent() == currentBrowser.getContextRoot() )
		{
			if ( debug )
				debugStream.println("returning default runnable info");
			return getDefaultRunnableInfos();
		}
		Node node = env.getNode(currentBrowser.getContextCurrent());
		
		if ( node.isBuildable() )
		{
			if ( debug )
				debugStream.println("Building");
			isCompiling = true;
			node.make();
			if ( debug )
				debugStream.println("*** Compiling ***");
			// wait until ideCompileEnd reports the end of the build
			while ( isCompiling )
			{
				try
				{
					// wait needs this object's monitor, hence the synchronized block; each pass
					// waits up to 100 ms and then rechecks the flag.
					synchronized (this)
					{
						wait(100);
					}
				}
				catch (Throwable e)
				{}
				
			}
			isCompiling = false;
			if ( debug )
				debugStream.println("make done success=" +  makeWasSuccessfull + " node is " + node);
			if ( !makeWasSuccessfull )
				return null;
		}
		else
			if ( debug )
		{
			debugStream.println("Not buildable");
		}
		if ( ! node.isRunnable() )
		{
			if ( debug )
				debugStream.println("Node is not runnable");
			return getDefaultRunnableInfos();
		}
		if ( node instanceof JavaSourceNode )
		{
			runnableInfos[0] = "application";
			JotFile jf = ((JavaSourceNode) node).getJotSourceFile();
			if ( debug )
				debugStream.println("Appliction with file " + jf);
			String filePath = node.getFilename();
			filePath = filePath.substring(filePath.lastIndexOf(File.separator) + 1, filePath.lastIndexOf("."));
			String pckgName = jf.getPackage();
			if ( pckgName != null && pckgName.length() > 0)
				filePath = pckgName + "." + filePath;
			if ( debug )
				debugStream.println("app class is " + filePath);
			runnableInfos[1] = filePath;
		}
		else
		{
			runnableInfos[0] = "applet";
			// For an applet the node's file name itself is passed on as the path.
			runnableInfos[1] = node.getFilename();
			if ( debug )
				debugStream.println("Applet with filename " + runnableInfos[1]);
		}
		return runnableInfos;
	}
	
	
	/**
	 * Implements IDEListener
	 */
	
	public void ideActivated(IdeEvent ie)
	{}
	
	
	public void ideCompileEnd(IdeEvent ie)
	{
		// The result is written before the volatile flag is cleared, so the waiting loop that sees
		// the flag drop also sees this status.
		makeWasSuccessfull = ie.compileStatus();
		isCompiling = false;
	}
	
	
	public void ideCompileStart(IdeEvent ie)
	{
		// Also marks builds started elsewhere in the IDE, not only those from getRunnableInfos.
		isCompiling = true;
	}
	
	public void ideDeactivated(IdeEvent ie)
	{}
	
	
	
	
	public void ideNewBrowser(IdeEvent ie)
	{
		// Keeps only the newest browser; every project lookup goes through it.
		currentBrowser = ie.getBrowser();
	}
	
	
	public void ideShutdown(IdeEvent ie)
	{}
	
	
	public void ideShuttingDown(IdeEvent ie)
	{
		String param = "";
		// Closes the controller GUI while the IDE is shutting down.
		performCommand(Controller.STOP_GUI, param);
	}
	
	
	public void ideWorkspaceOpened(IdeEvent ie)
	{}
	
	
	public void ideNewViewer(IdeEvent ie)
	{}
	
	/**
	 * Misc methods
	 */
	
	public void printDebug(String str)
	{
		if ( debug )
		{
			debugStream.println(str);
		}
	}
	
	/**
	 * PropertyParser itself handles a missing file by holding no sections; any other failure here
	 * is swallowed and yields null.
	 */
	public PropertyParser getLibraryIni()
	{
		PropertyParser lib = null;
		try
		{
			String libPath = getJDeveloperBinDir() + File.separator + "library.ini";
			lib = new PropertyParser(new File(libPath));
			if ( debug )
				debugStream.println("Lib is " + lib);
		}
		catch (Throwable t)
		{
			if ( debug )
			{
				debugStream.println(String.valueOf(t));
				t.printStackTrace(debugStream);
			}
		}
		return lib;
	}
	
	
	public void contextMenuCreation(MenuCategory menucategory, Context context)
	{
		// Adds a START item at index 2 each time the navigation context menu is built; it uses the
		// same START branch of actionPerformed.
		if ( menucategory == navCtxMenuCat )
		{
			context.getNode();
			MenuItem start = mm.createMenuItem("Start Profiling With OptimizeIt",
											   "START", this);
			mm.insertMenuItem(start, navCtxMenuCat, 2);
		}
	}
	
	public void menuActivated(MenuCategory menucategory, Context context)
	{}
	
}
