package intuitive.ide.inprise;

import com.borland.jbuilder.addin.Browser;
import com.borland.jbuilder.addin.Container;
import com.borland.jbuilder.addin.IdeEnvironment;
import com.borland.jbuilder.addin.IdeEvent;
import com.borland.jbuilder.addin.IdeListener;
import com.borland.jbuilder.addin.JavaSourceNode;
import com.borland.jbuilder.addin.MenuCategory;
import com.borland.jbuilder.addin.MenuItem;
import com.borland.jbuilder.addin.MenuManager;
import com.borland.jbuilder.addin.Node;
import com.borland.jbuilder.addin.Project;
import com.borland.jbuilder.addin.ProjectEvent;
import com.borland.jbuilder.addin.ProjectListener;
import com.borland.jbuilder.addin.VersionedAddin;
import com.borland.jbuilder.jot.JotClass;
import com.borland.jbuilder.jot.JotFile;
import com.borland.jbuilder.jot.JotMethod;
import com.borland.jbuilder.wizard.common.JBuilderDialog;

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
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

import netscape.util.Vector;

public class JBuilder3Plugin 
extends BasePlugin
implements VersionedAddin, IdeListener, ProjectListener, ActionListener
{

	public String	version() {
			return "1.1";
	}
	
	IdeEnvironment env;

	/** The project that is currently selected */
	Project							currentProject;
	
	/** The current Browser */
	Browser							currentBrowser;

	/** Options dialog box */
	OptionsDialog				optionsDialog;

	/** "Waiting..." dialog box */
	WaitingDialog				waitingDialog;

	/** About dialog */
	AboutDialog					aboutDialog;

	/** Was the maske successfully */
	boolean							makeWasSuccessfull	= true;

	/** Main busy indicator */
	volatile boolean					isCompiling					= false;

	/** Console for debugging information */
	java.io.PrintStream	debugStream;

	/**
	 * Information about JDKs the user has installed.
	 * For each JDK environment there are 4 entries in the vector:
	 * 	JDK name
	 * 	JDK classPath
	 * 	JDK sourcePath
	 * 	JDK home directory
	 */
	Vector							vmEnvironments;
	
	/**
	 * Specific information about the current JDK Vm environment.
	 * This is an indexed Vector where:
	 * 		0 - 3 are the same as for vmEnvironment - see above
	 */
	Vector							currentVmEnvironment;

	/** Print debugging info to "C:/TEMP/oi.log" */
	boolean			debug	= false;

	/**
	 * Holds the data for the currently selected runnable:
	 * 	runnableInfos [0] holds the program type
	 * 	runnableInfos [1] holds the program filename
	 */
	String[]					runnableInfos;
	
	//************************************************************
	//*                     startup                              *
	//************************************************************
	
	public void startup(IdeEnvironment ide) 
	{

		// save a reference to the Jbuilder environemnt
		env = ide;

		// register this object to receive Ide messages
		env.addIdeListener(this);

		// get the Jbuilder menu bar 
		MenuManager					bar	= env.getMenuManager();

		// create a new OptimizeIt menu and insert it at position 8
		MenuCategory	oiMenu = bar.createMenuCategory("&OptimizeIt", "OPTIMIZEIT");
		// The category sits at index 8 of the menu bar. Items use fixed indices 0 to 7 in the
		// order shown.
		bar.insertMenuCategory(oiMenu, 8);

		// insert the menu items 
		addEntry(bar, oiMenu, "Start profiling", "START",	0);
		addEntry(	bar, oiMenu, "Stop profiling", "STOP", 1);
		addEntry(bar, oiMenu, "-", "", 2);
		addEntry(	bar, oiMenu, "To front", "TOFRONT", 3);
		addEntry(	bar, oiMenu, "Close", "QUIT", 4);
		addEntry(	bar, oiMenu, "-", "-", 5);
		addEntry(	bar, oiMenu, "Options...", "OPTIONS", 6);
		addEntry(	bar, oiMenu, "About...", "ABOUT", 7);

		if (debug)
			{
				// redirect console output to "C:\TEMP\oi.log"
				java.io.FileOutputStream	fos;
				try
					{
						fos								= new java.io.FileOutputStream("C:\\TEMP\\oi.log");
						debugStream				= new java.io.PrintStream(fos);
						// Replaces System.out and System.err for the whole VM, not only for this
						// plugin.
						System.setOut(debugStream);
						System.setErr(debugStream);
					}
				catch (java.io.IOException e)
					{
						;
					}
			}

		// parse the jdk environments
		parseLibraryIniForVmEnvironment();
		
		/* Get the saved options */
		final String	optionsKey	= "OptimizeItOptions";
		// Same key that saveOptions writes.
		String				encodedOptions	= (String) ide.getProperties().get(optionsKey);
		if (encodedOptions != null)
			{
				// options exist - restore them
				if (debug)
					{
						debugStream.println("Options are " + encodedOptions);
					}
				try
					{
						netscape.util.Hashtable h = (netscape.util.Hashtable) netscape.util.Deserializer.
								deserializeObject(encodedOptions);
						Options.initFromValues(h);
					}
				catch (Exception e)
					{
						// Saved options that cannot be read fall back to committing the defaults.
						Options.commit();
					}
			}
		else
			{
				/* default value */
				Options.commit();
			}
	}

	MenuItem addEntry(	
			MenuManager bar, 
			MenuCategory menu, 
			String name, 
			String command,
			int    position) 
		{
		MenuItem item = bar.createMenuItem(name, command, this);
		bar.insertMenuItem(item, menu, position);
		return item;
	}

	//************************************************************
	//*     implementation of  java.awt.event.ActionListener
	//************************************************************
	
	public void actionPerformed(ActionEvent e) 
	{

		String command = e.getActionCommand();
		if (command.equals("START"))
			{
				printDebug("-> command START");
				// start it

				// close any running OptimizeIt first
				performCommand(Controller.STOP_GUI, null);

				// find which program we should launch and whether is runnable
				if (canStartProfiling()) 
					{
						
						// create the waitingWidow
						if (waitingDialog == null)
							{
								// Created once and reused for later starts.
								waitingDialog = new WaitingDialog(this, env.getIdeFrame());
							}
						
						// show the launching dialog
						waitingDialog.show("Launching OptimizeIt...");
						
						// Profiling starts only if the GUI launched. canStartProfiling has already
						// built the project, so this make compiles only classes that are still
						// unknown.
						if (performCommand(Controller.START_GUI, null))
							{
								// start OptimizeIt and then start profiling

								// first make the project
								waitingDialog.setMessage("Building project...");
								makeProject(currentProject);
								
								//then start profiling
								waitingDialog.setMessage("Starting profiling...");
								performCommand(Controller.START_PROFILING, null);
							}						
						
						// finally, hide the launching dialog
						waitingDialog.hide();
						
					}
			}
		else if (command.equals("STOP"))
			{
				printDebug("-> command STOP");
				// stop profiling
				performCommand(Controller.STOP_PROFILING, null);
			}
		else if (command.equals("QUIT"))
			{
				printDebug("-> command QUIT");
				// close OptimizeIt
				performCommand(Controller.STOP_GUI, null);
			}
		else if (command.equals("OPTIONS"))
			{
				printDebug("-> command OPTIONS");
				if (optionsDialog == null)
					{
						optionsDialog = new OptionsDialog(env.getIdeFrame(), false);
					}
				optionsDialog.show();
			}
		else if (command.equals("TOFRONT"))
			{
				printDebug("-> command TOFRONT");

				performCommand(Controller.TO_FRONT, null);
			}
		else if( command.equals("ABOUT"))
			{
				printDebug("-> command ABOUT");
			
				if (aboutDialog == null)
				{
					aboutDialog =  new AboutDialog(	
						env.getIdeFrame(), 
						"OptimizeIt Plugin for JBuilder", 
						false
					);
				}
				aboutDialog.setVisible(true);

			}
	}
	
	public boolean performCommand(String command, Object data) 
	{
		// Options are written to the IDE properties before parameters are sent, so they persist
		// under the key startup reads.
		if (command.equals(Controller.SET_PARAMS))
			saveOptions();
		
		try
			{
				return super.performCommand(command, data);
			}
		catch (Throwable t)
			{
				System.err.println("Error while performing command " + command + t);
				t.printStackTrace();
				return false;
			}

	}

	void saveOptions() 
	{
		try
			{
				String	encodedOptions	= netscape.util.Serializer.serializeObject(Options.options());
				env.getProperties().put("OptimizeItOptions", encodedOptions);
			}
		catch (Exception e)
			{
				System.out.println(e);
				e.printStackTrace();
			}
	}

	public String programType() 
	{
		return runnableInfos[0];
	}

	public String appletPath() 
	{
		// Both this and applicationClass read index 1. Its meaning depends on programType(): a
		// file name for applets, a class name for applications. Requires runnableInfos to be
		// non-null.
		return runnableInfos[1];
	}

	public String applicationClass() 
	{
		return runnableInfos[1];
	}

	public String appletCWD() 
	{
		if (currentProject == null)
			return "";

		return currentProject.getOutputDirectory();
	}

	public String applicationCWD() 
	{
		if (currentProject == null)
			return "";

		return currentProject.getOutputDirectory();
	}

	public String extraJavaParameters() 
	{
		if (currentProject == null)
			return "";

		return currentProject.getProperty("JavaVmParameters", "");
	}

	public String extraProgramParameters() 
	{
		if (currentProject == null)
			return "";

		return currentProject.getProperty("RunParameters", "");
	}

	public String[] classPath() 
	{
		if (currentProject == null)
			return new String[0];

		// Splits on the platform path separator. With no project an empty array is returned.
		Vector theVector =
			OptItUtil.componentsSeparatedBy(currentProject.getClassPath(), File.pathSeparatorChar);
		String array[] = new String[theVector.count()];
		theVector.copyInto(array);
		return array;
	}

	public String[] sourcePath() 
	{
		if (currentProject == null)
			return new String[0];

		Vector theVector =
			OptItUtil.componentsSeparatedBy(currentProject.getSourcePath(), File.pathSeparatorChar);
		String array[] = new String[theVector.count()];
		theVector.copyInto(array);
		return array;
	}

	public String projectName() 
	{
		if (currentProject == null)
			return "Untitled";

		return currentBrowser.getProjectUrl().getFilename();
	}

	public String pluginVersion() 
	{
		return "1.1a";
	}

	public String pluginName() 
	{
		return "OptimizeIt Plugin for JBuilder";
	}

	public String jdkLocation() 
	{
		updateCurrentVmEnvironment();

		// Index 3 is the JDK home. With no JDK resolved, the home of the VM running the IDE is
		// used.
		if (currentVmEnvironment != null)
			return (String) currentVmEnvironment.elementAt(3);
		else
			return System.getProperty("java.home");
	}

	public boolean canStartProfiling() 
	{

		printDebug("-> canStartProfiling");
		
		// get information we need
		makeWasSuccessfull 	= true;
		
		// make it
		runnableInfos 			= getRunnableInfos();
		
		if (makeWasSuccessfull == false)
			{
				printDebug("Make unsuccessful, cannot start profiling");
				return false;
			}
		
		// Accepts only when info exists and the path (for an applet) or the class name (for an
		// application) is non-empty.
		if (	(runnableInfos != null)	&&
					(	!programType().equals("applet") || (!appletPath().equals(""))	)
					&&
					(	!programType().equals("application")	|| (!applicationClass().equals(""))	)
				)
			{
				printDebug("can start profiling");
				return true;
			}
		
		printDebug("No runnable info, cannot start profiling");
		// Non-modal, so the IDE stays usable while the message is shown.
		errorDialog().show();
		return false;
	}

	public javax.swing.JDialog errorDialog() 
	{
		
		JOptionPane	optionPane	=
			new JOptionPane(
				"The selected file is not runnable and\nthere is no default runnable file selected in\nthe Project properties | Run/Debug tab.\n",
				JOptionPane.ERROR_MESSAGE);
		javax.swing.JDialog	dialog	= optionPane.createDialog(env.getIdeFrame(), env.getProgramName());
		dialog.setModal(false);

		// put it in the middle of the screen
		Toolkit	kit	= Toolkit.getDefaultToolkit();
		Dimension	ss	= kit.getScreenSize();
		Dimension	d		= dialog.getSize();
		// Centres on screen: a 1024x768 screen and a 300x150 dialog give (362, 309).
		dialog.setLocation((ss.width - d.width) / 2, (ss.height - d.height) / 2);

		return dialog;
	}

	/**
	 * Returns the type and name of the project's default runnable.
	 * @return the runnable info, or null if no default runnable is set
	 */
	public String[] getDefaultRunnableInfos() 
	{
		printDebug("-> getDefaultRunnableInfos()");
		String[] runnableInfo = new String[2];

		String	fileName	= currentProject.getProperty("DefaultRunnablePath", "");
		printDebug("\tRunnable is: " + fileName);
		
		// No default runnable yields null, which canStartProfiling rejects.
		if ((fileName == null) || (fileName.equals("")))
			{
				return null;
			}
		
		// a java file is an application, anything else is an applet
		if (fileName.endsWith(".java"))
			{
				runnableInfo[0]	= "application";
				
				String	className	= "";
				
				JotClass[] theClasses =	(currentProject.getPackages().getFile(fileName)).getClasses();
				
				int	n	= theClasses.length;
				
				for (int i= 0; i < n; i++)
					{
						// Matches a class whose dotted name, written as a path, ends the file
						// name: "src/a/b/C.java" matches class "a.b.C". If none matches, the class
						// name stays "" and canStartProfiling refuses it.
						if (fileName.endsWith(theClasses[i].getName().replace('.', File.separatorChar) + ".java"))
							{
								className	= theClasses[i].getName();
								break;
							}
					}
				runnableInfo[1]	= className;
			}
		else
			{
				runnableInfo[0]	= "applet";
				runnableInfo[1]	= fileName;
			}
		return runnableInfo;
	}

	/**
	 * Returns the type and name of the runnable for the current node.
	 * @return the runnable info, or null if the node is not runnable
	 */
	public String[] getRunnableInfos() 
	{
		
		printDebug("-> getRunnableInfos()");
 		String[] runnableInfo = new String[2];

		Node node = null;

		// At the project root no node is selected, so the project's default runnable is used and
		// nothing is built here.
		if (	currentBrowser.getContextCurrent() == currentBrowser.getContextRoot())
			{
				printDebug("returning default runnable info");
				return getDefaultRunnableInfos();
			}

		node = env.getNode(currentBrowser.getContextCurrent());

		// invoke make on the current project
		makeProject(currentProject);
		
		// use the default runnable if the current node does not implement Runnable
		if (node.isRunnable() == false)
			{
				printDebug("Node is not runnable");
				return getDefaultRunnableInfos();
			}
		else if (node instanceof JavaSourceNode)
			{

				// it's an application
				runnableInfo[0]	= "application";

				JavaSourceNode						jsn				= (JavaSourceNode) node;
				JotFile										theFile		= (JotFile) jsn.getJotSourceFile();
				java.lang.String				filename	= node.getFilename();
				java.lang.String				className	=
					filename.substring(filename.lastIndexOf(File.separator) +
					1, filename.lastIndexOf("."));
				java.lang.String				packname		= theFile.getPackage();

				if ((packname != null) &&	(packname.length() > 0))
					{
						className	= packname + "." + className;
					}

				
				/*try to get the class if we compiled the project*/
				JotClass	theClass	=	currentProject.getPackages().getClass(className, 1);
				// modifier bit 1: public
				if ((theClass != null) && (theClass.getModifiers() & 1) != 0)
					{
						// does the class have a main
						boolean hasMain = false;
						

						JotMethod[] methods = theClass.getMethods("main");

						int i,	n;

						for (i=0, n=methods.length; i < n; i++)
							{
								// modifier bits 9: public | static
								if ((methods[i] != null)
									&&	((methods[i].getModifiers() & 9) == 9)
									&&	(methods[i].getReturnType().toString().equals("void")))
									{
										// main must take exactly one parameter: an array whose
										// element type is the same JotClass the project returns
										// for java.lang.String, compared by identity.
										JotClass[] params	= methods[i].getParameterTypes();
										if (	(params.length == 1)
											&& (params[0].isArray())
											&&	(	params[0].getComponentType()
													== currentProject.getPackages().getClass("java.lang.String",
															1)))
											{
												// at last, we have the main
												hasMain= true;
												break;
											}
									}

							}
							
						if (hasMain == true)
							{
								runnableInfo[1]	= className;
							}
						else
							{
								printDebug("Returning NULL");
								return null;
							}
					}
				else
					{
						// could not find class
						printDebug("Returning NULL");
						return null;
					}
			}
		else
			{
				// it's an applet
				runnableInfo[0]	= "applet";
				// Any runnable node that is not Java source is passed on as an applet by its file
				// name.
				runnableInfo[1]	= node.getFilename();
			}

		// all is OK, return the info
		return runnableInfo;
	}

	//************************************************************
	//*   implementation of  com.borland.jbuilder.addin.IdeListener
	//************************************************************
	
	public void ideActivated(IdeEvent ide) {
	}

	/**
	 * @see IdeListener#ideCompileEnd(IdeEvent)
	 */
	public void ideCompileEnd(IdeEvent e) 
	{
		printDebug("-> IdeCompileEnd");
		// Clearing isCompiling also releases the wait loop in makeProject.
		makeWasSuccessfull	= e.compileStatus();
		isCompiling		= false;
	}

	/**
	 * @see IdeListener#ideCompileStart(IdeEvent)
	 */
	public void ideCompileStart(IdeEvent e) 
	{
		isCompiling		= true;
	}

	/**
	 * @see IdeListener#ideDeactivated(IdeEvent)
	 */
	public void ideDeactivated(IdeEvent e) 
	{
	}

	/**
	 * @see IdeListener#ideNewBrowser(IdeEvent)
	 */
	public void ideNewBrowser(IdeEvent e) 
	{
		printDebug("-> ideNewBrowser");
		currentBrowser	= e.getBrowser();
		// The listener is registered on each browser's project and removed again in
		// projectClosing.
		currentProject	= currentBrowser.getProject();
		currentProject.addProjectListener(this);
	}

	/**
	 * @see IdeListener#ideShutdown(IdeEvent)
	 */
	public void ideShutdown(IdeEvent e) 
	{
	}

	/**
	 * @see IdeListener#ideShuttingDown(IdeEvent)
	 */
	public void ideShuttingDown(IdeEvent e) 
	{
		// Closes the profiler GUI before the IDE exits.
		performCommand(Controller.STOP_GUI, "");
	}

	//************************************************************
	//*  implementation of  com.borland.jbuilder.addin.ProjectListener
	//************************************************************
 
	/**
	 * @see ProjectListener#projectClosed(ProjectEvent)
	 */
	public void projectClosed(ProjectEvent e) 
	{
		printDebug("-> project closed");
		// Only closing the current project clears both references.
		if (currentProject == e.getProject())
			{
				printDebug("Same projects");
				currentBrowser	= null;
				currentProject	= null;
			}
	}

	/**
	 * @see ProjectListener#projectClosing(ProjectEvent)
	 */
	public void projectClosing(ProjectEvent e) 
	{
		e.getProject().removeProjectListener(this);
	}

	/**
	 * @see ProjectListener#projectPropertyChanged(ProjectEvent)
	 */
	public void projectPropertyChanged(ProjectEvent e) 
	{
	}

	/**
	 * @see ProjectListener#projectSelected(ProjectEvent)
	 */
	public void projectSelected(ProjectEvent e) 
	{
		currentProject	= e.getProject();
		
		printDebug("Current project is ... " + currentProject);
		
		// fall back to the project's default runnable
		runnableInfos =	getDefaultRunnableInfos();
	}

	/// Finds JDK installations on the system

	private
	int
	parseLibraryIniForVmEnvironment()
	{
			boolean	configurationOk = true;
			String	errorMsg				= null;
			String	jbuilderRoot		= IdeEnvironment.getInstance().getIdeRootDir();
			File		libFile	= new File(jbuilderRoot + File.separator + "bin" + File.separator + "Library.INI");
			int			installations	= 0;
			boolean	foundJdk			= false;
			// Rebuilt on every call. Entries come in groups of four in file order: name, class
			// path, source path, home.
			vmEnvironments	= new Vector(4);
		
			
			if (!libFile.exists())
			{
				// we could not find the Library.INI file
				configurationOk = false;
				errorMsg				= "File not found: " + jbuilderRoot + 
												File.separator 	+ 
												"bin"						+ 
												File.separator	+
												"Library.INI";
			}

			if (configurationOk)
			{
				// we can start looking for our JDKs
				try
				{
					// for each JDK info, we look for a Classpath property
					errorMsg									= "Error while reading Library.INI";
					java.io.BufferedReader bfr	= new java.io.BufferedReader(new java.io.FileReader(libFile));
					String								line = null;
					java.lang.Object			sep	= null;
					Vector								lines = new Vector();

					int divide= 0;

					// read everything from the Library.INI file
					while((line = bfr.readLine()) != null)
						{
							lines.addElement(line);
						}
						
					bfr.close();
					bfr									= null;

					for (int i=0; i < lines.count(); i++)
						{
							line		= (String) lines.elementAt(i);
							
							// Each "[JDK_name]" header starts a group. The substring drops the
							// five-character "[JDK_" prefix and the closing bracket, so "[JDK_x]"
							// adds "x".
							if (line.startsWith("[JDK_"))
								{
									// then a JDK info follows
									divide= 5;
									
									// add JDK name to the vector
									line  = line.substring(divide,line.length() -1);
									foundJdk = true;
									
									vmEnvironments.ensureCapacity(vmEnvironments.capacity() + 4);
									vmEnvironments.addElement(line);
								}
							else if (line.startsWith("Classpath=") && foundJdk == true)
								{
									// 10 is the length of "Classpath=".
									line = line.substring(10,line.length());
									// check to see if we have to subsitute "..\"
									if (line.indexOf("..") >= 0)
										{
											int j = 0;
											int k;
											// Each "..", together with the one character after it,
											// is replaced by jbuilderRoot, repeating until none
											// remains.
											while ((k= line.indexOf("..")) >= 0)
											{
												String old	= line;
												line				= old.substring(0, k) + jbuilderRoot
																			+
																			old.substring(k + 3, old.length());
											}
										}
									vmEnvironments.addElement(line);
								}
							else if (line.startsWith("Sourcepath=") && foundJdk)
								{
									// 11 is the length of "Sourcepath=".
									line 			= line.substring(11,line.length());
									vmEnvironments.addElement(line);
								}
							else if (line.startsWith("JavaExe=") )
								{
									// 8 is the length of "JavaExe=".
									line = line.substring(8,line.length());
									// A leading ".." plus the character after it is swapped for
									// jbuilderRoot, as for Classpath.
									if (line.startsWith(".."))
										{
											line = jbuilderRoot + line.substring(3, line.length());
										}
									// strip the trailing 13 characters (the executable path below the JDK home)
									line = line.substring(0,line.length() - 13);
									
									vmEnvironments.addElement(line);
									installations++;
									foundJdk		= false;
								}
						}
				}
				catch (Exception e)
					{
						// Entries collected before the error stay in vmEnvironments, and the count
						// reached so far is returned.
						System.err.println("Exception while reading Library.Ini");
						configurationOk			= false;
						errorMsg						= errorMsg + "\n" + e.getMessage();
						if (debugStream != null)
							debugStream.println("Exception " + errorMsg);
					}
			}
			
			return installations;
	}

	/**
	 *	Updates the cached JDK information for the current project's JDK
	 *  @return true if the cache was sucessfully updated
	 */
	boolean
	updateCurrentVmEnvironment()
	{
		String jdkName = currentProject.getProperty("JDK");
		Vector cached = this.currentVmEnvironment;
		
		try
		{
			// The cache is keyed by the JDK name at index 0 and is rebuilt only when the project's
			// JDK name differs.
			if (this.currentVmEnvironment == null || !((String)this.currentVmEnvironment.elementAt(0)).equals(jdkName))
			{
					this.currentVmEnvironment = findVmEnvironment(jdkName);
					if (this.currentVmEnvironment == null)
					{
							// JDK not found -- maybe it is newly added
							parseLibraryIniForVmEnvironment();
							this.currentVmEnvironment = findVmEnvironment(jdkName);
							if (this.currentVmEnvironment == null)
							{
									// still not found
									this.currentVmEnvironment = cached;
									return false;
							}
					}
			}
			return true;
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
				if (debugStream != null)
					debugStream.println("JBuilder3Plugin.jdkLocation() raises an " +
														"OutOfBouns exception on vmEnvironments");
			this.currentVmEnvironment = cached;
			return false;
		}
	}

	Vector
	findVmEnvironment(String jdkName)
	{
			int     jdk			= 0;
			Vector  info;
			
			// for each JDK, it should have a name, class path, source path and a
			// home directory
			final int	expectedParms	= 4;
			
			// Takes the first entry equal to jdkName and the three after it (class path, source
			// path, home). If fewer than three entries follow, ArrayIndexOutOfBoundsException is
			// thrown, which updateCurrentVmEnvironment catches.
			int l          = vmEnvironments.indexOf(jdkName);
			if (l == -1)
			{
				return null;
			}
			 
			info = new Vector(expectedParms);
			for (int z =0; z < expectedParms; z++)
			{
				info.addElement(vmEnvironments.elementAt(l + z));
			}
			return info;
	}

	/**
	 * print message on the console
	 */

	public 
	synchronized
	void
	printDebug(String message)
	{
			if (debug)
			{
				debugStream.println(message);
			}
	}

	/**
	 * Invokes the make command on the nodes of a project.
	 * @param   p project to build
	 */
	
	public void makeProject(Project p) 
	{
		// Children come from currentProject, not from p. p is used only for the class lookup
		// below.
		Node nodes[]	= ((Container) currentProject).getChildren();
		int	i					= 0;

		printDebug("-> Make project " + p);
		printDebug("Entering loop for " + nodes.length + " iterations");
		for ( i=0; i< nodes.length ; i++)
			{				
				printDebug("Loop " + i);
				if (nodes[i].isBuildable())
					{
						printDebug("Buildable node");
						java.lang.String	classname	= nodes[i].getFilename();
						printDebug("Classname=" + classname);
						// Keeps the part between the last separator and the last dot.
						// "/src/a/Foo.java" gives "Foo", which becomes "a.Foo" once the package is
						// prefixed.
						classname								=
							classname.substring(classname.lastIndexOf(File.separator) + 1, classname.lastIndexOf("."));
						printDebug("Classname=" + classname);
							
						java.lang.String classPackage;
						try {
							JotFile jotFile =
								((JavaSourceNode) nodes[i]).getJotSourceFile();
							classPackage = jotFile.getPackage();
						} 
						catch (Throwable t) 
							{
								printDebug(
										"!! Exception while getting package " + t);
								classPackage = "";
							}
						printDebug("ClassPackage=" + classPackage);
							
						if (classPackage == null) 
							{
								classPackage = "";
							}
						if (classPackage.length() > 0)
							{
								classPackage = classPackage + ".";
							}
						classname = classPackage + classname;
						
						printDebug("Node is ..."	+ classname);

						// only make nodes whose class is not known yet
						if (p.getPackages().getClass(classname, 1) == null)
							{
								// Set before make() so a compile-end event that arrives during
								// make() is not overwritten afterwards, which would leave the loop
								// below spinning.
								isCompiling		= true;
								nodes[i].make();
								printDebug("Making node " + classname);
								// wait until ideCompileEnd resets the flag
								while (isCompiling)
								{
									try {
										printDebug("Making...");
										Thread.sleep(100);
									}
									catch (Throwable t)
									{
										printDebug("Error while compiling");
									}
								}
								printDebug("Make Finised");
							}
					}
					else
					{
						printDebug("Not a buildable node!");
					}
			}
	}

	static class WaitingDialog extends JBuilderDialog
	{

		private final JBuilder3Plugin 	owner;
		JLabel													msg;
		
		public WaitingDialog(JBuilder3Plugin owner, Frame owningFrame)
		{
			// Non-modal, so actionPerformed keeps building and starting profiling while the
			// message shows.
			super(owningFrame, "OptimizeIt", false);
			this.owner = owner;
			this.setBackground(Color.lightGray);
			this.getContentPane().setLayout(new BorderLayout());	
			this.setSize(250,100);
			this.getContentPane().add("Center", msg = new JLabel(""));
			msg.setHorizontalAlignment(JLabel.CENTER);
			this.validate();
			centerOnScreen();
		}

		public void 
		show(String message)
		{
			// Text is set first so the new message is in place when the dialog appears.
			this.setMessage(message);
			show();
		}

		public void
		setMessage(String message)
		{
			msg.setText(message);
		}
	}
}
