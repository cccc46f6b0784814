/*
 * Describes one Java program to be profiled and drives its whole lifecycle: setters record the
 * program kind, target, paths and flags, and start() turns them into a VM command line, launches
 * it through Native.executeProcess and then attach() polls a SpyListener until the audit system in
 * the child VM accepts a connection. From then on the listener delivers spy messages back as
 * events that processEvent dispatches, while pause, resume, quit, snapshot, garbage-collect and
 * filter requests go out through the same listener. Status changes and program output reach
 * registered VMProcessObserver instances as bitmask notifications. The program type, target,
 * classpath and VMProperties must be set before start() is called.
 */
package intuitive.optit;

import intuitive.filter.Filter;
import intuitive.msg.ErrorAnswer;
import intuitive.msg.FilterUpdateRequest;
import intuitive.msg.HiThereAnswer;
import intuitive.msg.LogAnswer;
import intuitive.msg.Message;
import intuitive.msg.ProgressUpdateRequest;
import intuitive.msg.SnapshotRequest;
import intuitive.optit.fileop.JavaTester;
import intuitive.optit.wizard.Wizard;

import java.io.File;

import netscape.application.Application;
import netscape.application.Bitmap;
import netscape.application.Event;
import netscape.application.EventProcessor;
import netscape.application.Target;
import netscape.util.Hashtable;
import netscape.util.Vector;

public class VMProcess implements EventProcessor, Target
{
	/**
	 * Defaults to 0, so a freshly built instance reports itself as an applet until a setType or
	 * set...Class method runs.
	 */
	protected int programType; // APPLET, SERVLET, REMOTE_APP, APPLICATION or SNAPSHOT

	// parameters
	protected String id; // url or class
	/**
	 * Extra command-line text appended after the program name; setArguments ignores it and
	 * arguments() hides it for applets and servlets.
	 */
	protected String arg; // can be null
	/**
	 * Defaults to 0, which is STATUS_IDLE; only setStatus changes it, so that observers are always
	 * notified.
	 */
	protected int status; // Paused, Running, Idle
	/**
	 * Non-null only between attach() and stop(); every request-sending method checks it and
	 * silently does nothing when it is null.
	 */
	protected SpyListener listener;
	protected Vector observers;
	/**
	 * Port the audit system listens on; start() passes it to the child with -port, and attach()
	 * connects to it.
	 */
	protected int portNumber = 1470;
	protected boolean hasRun = false;
	protected boolean pausesAfterLaunch = false;
	protected boolean vmNeverExits = false;
	protected boolean shouldUseConsole = false;
	protected boolean shouldEnableAuditAPI = false;
	protected boolean shouldAutoStartCPUProfiler = false;
	protected String hostname;
	/**
	 * Set by quit() and quitAndRestart() so that stopAndAlert treats the following VM exit as
	 * expected and shows no alert.
	 */
	protected boolean quitRequestSent = false;
	/**
	 * Consumed by stopAndAlert, which schedules "startProcess" once and clears the flag.
	 */
	protected boolean shouldRestartProcess = false;
	protected String workingDirectory;
	protected String extraJavaParameters;
	protected String extraProgramParameters;
	protected String servletParameters;
	protected Vector classpath;
	protected Vector sourcepath;
	protected Filter globalFilter;
	protected String VMPath;
	protected Hashtable VMProperties;
	protected String snapshotPath;
	protected String machineID;
	protected ProgressWindow progressWindow;
	/**
	 * Cleared at every attach() and set by processHiThereAnswer; stopAndAlert uses it to tell an
	 * exit after a successful handshake from an exit before one.
	 */
	protected boolean hiThereAnswerReceived = false;
	/**
	 * Only chooses which alert stopAndAlert shows when the connection drops before the hello
	 * answer arrives.
	 */
	protected boolean justAttaching = false;

	static final int OneHoTwoVersion = 0, OneOneVersion = 1,
			OneTwoVersion = 2;

	// constants
	public static final int APPLET = 0, SERVLET = 1,
			REMOTE_APP = 2, APPLICATION = 3, SNAPSHOT = 4;

	public static final int STATUS_IDLE = 0, STATUS_RUNNING = 1,
			STATUS_PAUSED = 2;

	/**
	 * Result codes of start(); LAUNCH_FAILED_SILENT means an alert or wizard has already been
	 * shown, so the caller should add no message of its own.
	 */
	public static final int START_OK = 0, LAUNCH_FAILED = 1,
			ATTACH_FAILED = 2, NULL_APP = 3, WRONG_VM = 4,
			LAUNCH_FAILED_SILENT = 5;

	/**
	 * Environment variable that javaVMPath checks through Native.getenv when deciding which
	 * executable name to ask for an applet.
	 */
	public static final String ALLOW_APPLET_WITH_JRE = "OI_APPLET_JRE";

	//=========================================================================
	// Handling snapshot loading
	public void setSnapshotPath(String filename)
	{
		snapshotPath = filename;
	}

	public void setVMPath(String VMPath)
	{
		this.VMPath = VMPath;
	}

	public void setVMProperties(Hashtable VMProperties)
	{
		this.VMProperties = VMProperties;
	}

	//=========================================================================
	// Handling various settings
	public void setSourcePath(Vector path)
	{
		sourcepath = path;
	}

	public void setJustAttaching(boolean flag)
	{
		justAttaching = flag;
	}

	public boolean justAttaching()
	{
		return justAttaching;
	}

	public Vector sourcePath()
	{
		// Falls back to the application preferences each time it is called while no path has been
		// set, so later preference changes show through.
		if (sourcepath == null) return ((OptIt)Application.application()).preferences.sourceCodePath();
		else return sourcepath;
	}

	public void setClasspath(Vector path)
	{
		classpath = path;
	}

	public Vector classpath()
	{
		return classpath;
	}

	/**
	         Various settings
	     **/
	public void setExtraJavaParameters(String p)
	{
		extraJavaParameters = p;
	}

	public String extraJavaParameters()
	{
		return extraJavaParameters;
	}

	public void setExtraProgramParameters(String p)
	{
		extraProgramParameters = p;
	}

	public String extraProgramParameters()
	{
		return extraProgramParameters;
	}

	public void setServletParameters(String p)
	{
		servletParameters = p;
	}

	public String servletParameters()
	{
		return servletParameters;
	}

	public void setShouldUseConsole(boolean on)
	{
		shouldUseConsole = on;
	}

	public boolean shouldUseConsole()
	{
		return shouldUseConsole;
	}

	public void setShouldAutoStartCPUProfiler(boolean on)
	{
		shouldAutoStartCPUProfiler = on;
	}

	public boolean shouldAutoStartCPUProfiler()
	{
		return shouldAutoStartCPUProfiler;
	}

	public void setShouldEnableAuditAPI(boolean on)
	{
		shouldEnableAuditAPI = on;
	}

	public boolean shouldEnableAuditAPI()
	{
		return shouldEnableAuditAPI;
	}

	public void setWorkingDirectory(String path)
	{
		// An empty string is stored as null, so callers see only null or a non-empty path.
		if ((path == null) || (path.length() <= 0)) workingDirectory = null;
		else workingDirectory = path; 
	}

	public String workingDirectory()
	{
		return workingDirectory;
	}

	public void setTypeApplet()
	{
		programType = APPLET;
	}

	public boolean isApplet()
	{
		if (programType != APPLET) return false;
		return true;
	}
	
	public void setTypeServlet()
	{
		programType = SERVLET;
	}

	public boolean isServlet()
	{
		if (programType != SERVLET) return false;
		return true;
	}	
		
	public void setTypeRemoteApplication()
	{
		programType = REMOTE_APP;
	}

	public boolean isRemoteApplication()
	{
		if (programType != REMOTE_APP) return false;
		return true;
	}
	
	public void setTypeApplication()
	{
		programType = APPLICATION;
	}

	public void setTypeSnapshot()
	{
		programType = SNAPSHOT;
	}

	public boolean isSnapshot()
	{
		if (programType != SNAPSHOT) return false;
		return true;
	}

	public boolean isApplication()
	{
		if (programType != APPLICATION) return false;
		return true;
	}

	//=========================================================================
	// Handling application
	/**
	        Make sure to set the program type before calling any set() method !
	     **/
	public void setApplicationClass(String url)
	{
		// Sets the program type itself, so calling it is enough to make the process an application
		// regardless of earlier setType calls.
		programType = APPLICATION;
		this.id = url;		
	}

	public String applicationClass()
	{
		if (programType == APPLICATION) return id;
		return null;
	}

	public void setArguments(String arg)
	{
		// Arguments are dropped for applets and servlets; the check uses the current type, so the
		// type must be set first.
		if (isApplet() == true || isServlet() == true) return;
		this.arg = arg;
	}

	public String arguments()
	{
		if (isApplet() == true || isServlet() == true) return null;
		else return arg;
	}

	public void setPortNumber(int number)
	{
		portNumber = number;
	}

	public int portNumber()
	{
		return portNumber;
	}

	//=========================================================================
	// Handling applet
	/**
	        Make sure to set the program type before calling any set() method !
	     **/
	public void setAppletHTMLFile(String filename)
	{
		programType = APPLET;
		this.id = filename;		
	}

	//Returns the applet html file or null
	public String appletHTMLFile()
	{
		if (isApplet() == true) return id;
		else return null;
	}
	
	
	/**
	        Make sure to set the program type before calling any set() method !
	     **/
	public void setServletClass(String url)
	{
		programType = SERVLET;
		this.id = url;		
	}

	public String servletClass()
	{
		if (isServlet() == true) return id;
		else return null;
	}

	protected String convertPathToURL(String path)
	{
		// Leaves null, http: and file: values, and any path on systems whose separator is '/',
		// unchanged; on other systems it builds a file:/ URL by replacing each backslash with a
		// slash.
		if((path == null) || path.startsWith("http:") || path.startsWith("file:"))
		{
			return path;
		} else if(File.separatorChar == '/') {
			// On Unix ?
			return path;
		} else {
			// For example "C:\dir\page.html": "file:/" is written, the backslash at index 2 emits
			// "C:" then "/", the one at index 6 emits "dir" then "/", and the rest "page.html" is
			// copied, giving "file:/C:/dir/page.html".
			StringBuffer strBuffer = new StringBuffer();
			int oldIndex, newIndex;
			int length = path.length();

			oldIndex = 0;

			strBuffer.append("file:/");

			while(oldIndex < length) {
				newIndex = path.indexOf('\\', oldIndex);
				if (newIndex == -1)
				{
					// The \ is not found, write everything
					strBuffer.append(path.substring(oldIndex));
					break;
				} else {
					if (newIndex > 0)
						strBuffer.append(path.substring(oldIndex, newIndex));
					oldIndex = newIndex+1;
					strBuffer.append("/");
				}
			}
			return strBuffer.toString();
			}
		}

	//Returns the URL path of the applet html file or null
	public String appletHTMLURL()
	{
		if(isApplet() == true) return convertPathToURL(id);
		else return null;
	}

	//=========================================================================
	// Handling observers
	public void addObserver(VMProcessObserver anObserver)
	{
		if (observers == null)
			observers = new Vector();
		observers.addElement(anObserver);
	}

	public void removeObserver(VMProcessObserver anObserver)
	{
		if (observers != null)
			observers.removeElement(anObserver);
	}

	/**
	        Postings
	     **/
	protected void postNotifications(long notification, Object context)
	{
		long interest;


		if (observers == null) return;

		// Iterates a copy so that observers which add or remove themselves inside a callback do
		// not disturb the loop.
		Vector clonedObservers = (Vector)observers.clone();
		int count = clonedObservers.count();

		for (int i = 0; i < count; i++)
		{
			VMProcessObserver o = (VMProcessObserver)clonedObservers.elementAt(i);
			// The observer's interest mask is ANDed with the posted bits; only a non-zero result
			// is delivered, and it carries just the matching bits, not the full notification.
			if ((interest = (o.VMProcessNotificationInterest() & notification)) > 0)
				o.computeVMProcessNotification(this, interest, context);
		}
	}

	//=========================================================================
	//Methods for running the applet or application.
	public boolean attach()
	{
		boolean answer = false;
		hiThereAnswerReceived = false;


		// A new listener is built on every call, replacing any earlier one; the hostname must
		// already be set, which start() does with "localhost".
		listener = new SpyListener(hostname, portNumber(),
			this /*target*/);

		long timeout = spyConnectTimeout();
		long oneSecond = 1000;

		// Timeouts under one second are raised to one second, so at least one connection attempt
		// is always made.
		if (timeout < oneSecond) timeout = oneSecond;
		long slept, beginningTime;

		((OptIt)Application.application()).setTemporaryStatus("Connecting...");
		
		// One connection attempt per second until the timeout is spent: with 5000 ms there are up
		// to five attempts, and after the first failure the status shows "(4)", since (5000 - (0 +
		// 1000)) / 1000 = 4.
		for (slept = 0; slept < timeout; slept += oneSecond) {
			beginningTime = System.currentTimeMillis();

			if (listener.connect() == true) {
				answer = true;
				break;
			}

			try {
				// Sleeps only for what is left of the second after the connect attempt, so slow
				// attempts do not stretch the overall timeout.
				long timeToSleep = oneSecond - (System.currentTimeMillis() - beginningTime);
				if (timeToSleep > 0) {
					Thread.currentThread().sleep(timeToSleep);
				}
			} catch (InterruptedException ex) {
				// An interrupted sleep takes the second back before the loop adds it again, so
				// that round does not count against the timeout.
				slept -= oneSecond;
				continue;
			}

			((OptIt)Application.application()).setTemporaryStatus("Connecting... ("+((timeout - (slept+oneSecond))/1000)+")");
		}

		((OptIt)Application.application()).clearTemporaryStatus();
		
		return answer;
	} 

	String javaVMPath()
	{
		String result = VMPath;
		boolean allowNonProfilableApplet = false;

		// When VMProperties is set and the audit mode is not "11", an applet asks Native for an
		// alternative executable name unless the native layer exists and the environment variable
		// is set.
		if((VMProperties != null) && (!VMProperties.get("audit").equals("11")))
		{
			if(isApplet() && (!Native.hasNativeImplementation || Native.getenv(ALLOW_APPLET_WITH_JRE) == null))
			{
				allowNonProfilableApplet = true;
			}
		}

		if(result != null)
		{
			// A VM taken from PATH is stored with a label prefix; stripping it leaves the
			// executable path, which is returned unchecked.
			if(result.startsWith("Default virtual machine in PATH: "))
			{
				result = result.substring("Default virtual machine in PATH: ".length());
			} else {
				if(!result.endsWith(File.separator))
					result += File.separator;
				// Otherwise VMPath is the VM's install directory; the java executable under bin is
				// preferred, then the jre executable, and null is returned if neither is an
				// existing file.
				String p = new String(result + "bin" + File.separator + Native.javaExecutableName(allowNonProfilableApplet));
				if(Native.pathExists(p) && !Native.pathIsDirectory(p)) return p;
				// now try jre.exe
				p = new String(result + "bin" + File.separator + Native.jreExecutableName());
				if(Native.pathExists(p) && !Native.pathIsDirectory(p)) result = p;
				else result = null;
			}
		}

		return result;
	}

	String insertJavaClasses(String path, boolean atBeginning)
	{
		Vector components = OptItUtil.componentsSeparatedBy(path, File.pathSeparatorChar);
		String javaVM = javaVMPath(); //Get java.exe binary in virtual machine
		String prefix;
		boolean javaClassesFound = true;
		if (javaVM == null)
		{
			System.err.println("JavaVM path not found");
			return path;
		}
		// Removes two components from the executable path to reach the install root, e.g.
		// "/jdk/bin/java" becomes "/jdk".
		prefix = OptItUtil.stringByRemovingLastPathComponent(
					OptItUtil.stringByRemovingLastPathComponent(javaVM));
		String mainClasses = prefix + File.separator + "lib" + File.separator + "classes.zip";

		// Core classes are searched as lib/classes.zip, then jre/lib/rt.jar, then lib/rt.jar under
		// that root; if none exists the path is returned without them.
		if (!Native.pathExists(mainClasses))
		{
			mainClasses = prefix + File.separator + "jre" + File.separator
					+ "lib" + File.separator + "rt.jar";
			if (!Native.pathExists(mainClasses))
			{
				mainClasses = prefix + File.separator
					+ "lib" + File.separator + "rt.jar";
				if (!Native.pathExists(mainClasses))
					javaClassesFound = false;
			}
		}
		
		if (javaClassesFound == true)
		{
			if (atBeginning == true)
				components.insertElementAt(mainClasses, 0);
			else components.addElement(mainClasses);
		}
		
		return OptItUtil.componentsUnionBy(components, File.pathSeparatorChar);
	}

	String addMainClasses(String path)
	{
		// Appends lib/optit.jar from the application's install directory to the end of the given
		// path.
		String prefix = ((OptIt)Application.application()).optimizeItDirectory();

		return path + File.pathSeparator + prefix + File.separator + "lib"
				+ File.separator + "optit.jar";
	}

	/* Children classes often need some more mainClass specific options to be added to the
	   startup command */
	protected void appendStartOptions(StringBuffer command)
	{
	}

	protected String auditSystemMainClass()
	{
		return null;
	}

	protected String oiiDLLOption()
	{
		return "";
	}

	protected int loadSnapshot()
	{
		return(-1);
	}
	
	/**
	        Return START_OK, LAUNCH_FAILED, LAUNCH_FAILED_SILENT, ATTACH_FAILED or NULL_APP
	     **/
	public int start()
	{
		// Snapshots are not launched; the subclass hook decides the result, and the base class
		// returns -1.
		if (programType == SNAPSHOT) return loadSnapshot();
		int result = -1;
		
		if(!Native.pathExists(workingDirectory))
		{
			((OptIt)Application.application()).runAlert(Bitmap.bitmapNamed("netscape/application/alertWarning.gif", true, true), "Error",
				"The working directory " + workingDirectory + "\ndoes not exist.\n" +
				"Optimize-it won't work without a correct working directory.", "OK", null, null);
			return LAUNCH_FAILED;
		}
		
		// Nothing is launched unless the process is idle; in that case result stays -1, though the
		// servlet page below is still opened.
		if (status == STATUS_IDLE)
		{
			Runtime.getRuntime();

			if (id == null || id.length() == 0)
				return NULL_APP;
			StringBuffer command = new StringBuffer();
			String javaVM = javaVMPath();
			
			// An applet with no usable VM gets its own alert and schedules the path wizard, so
			// LAUNCH_FAILED_SILENT is returned to keep the caller from alerting again.
			if((javaVM == null) && isApplet())
			{ 
				((OptIt)Application.application()).runAlert(Bitmap.bitmapNamed("netscape/application/alertWarning.gif",true, true), 
				"Error", "Profiling an applet with JRE is impossible.\n"+
				"Please point OptimizeIt to a JDK distribution by using the Java setup wizard.", "OK", null, null);
				((OptIt)Application.application()).performCommandLater((Target)Application.application(), "showPathWizard", null, true);
				return LAUNCH_FAILED_SILENT;
			}

			if(javaVM == null)
				return LAUNCH_FAILED;

			command.append(javaVM);
			
			boolean usesHotspot;

			// VMProperties must be non-null here; "classic" and "hotspot" force the runtime flag,
			// otherwise JavaTester probes the VM's default and a result of 2 is treated as
			// HotSpot.
			if (VMProperties.get("runtime").equals("classic"))
			{ 
				command.append(" -classic "); //If the runtime is classic
				usesHotspot = false;
			} else if (VMProperties.get("runtime").equals("hotspot"))
					{
						usesHotspot = true; 
						command.append(" -hotspot ");
					} else if (new JavaTester(javaVM).VMDefaultRuntime() == 2)
							{		
								usesHotspot = true; //If the runtime is hotspot
							} else {
								usesHotspot = false; //If the runtime is classic or jit	
							}	
			
			// Audit mode "11" and "12" both disable class garbage collection and the JIT; "jni"
			// disables the JIT only when "JITEnabled" is missing or not "TRUE".
			if (VMProperties.get("audit").equals("11")) {
				command.append(" -noclassgc "); // Should not garbage collect class objects
				command.append("-Djava.compiler=NONE ");
				command.append("-DAUDIT=11 ");
			} else if (VMProperties.get("audit").equals("12")) {
				command.append(" -Xnoclassgc "); // Should not garbage collect class objects
				command.append(oiiDLLOption());
				command.append(" -Djava.compiler=NONE ");
				command.append("-DAUDIT=12 ");
			} else if (VMProperties.get("audit").equals("jni")) {
				command.append(" ");
				command.append(oiiDLLOption());
				command.append(" -DAUDIT=jni ");

				if((VMProperties.get("JITEnabled") == null)
					|| (!((String)VMProperties.get("JITEnabled")).equalsIgnoreCase("TRUE")))
						command.append(" -Djava.compiler=NONE ");
			}
		
			if (extraJavaParameters != null)
				command.append(" " + extraJavaParameters + " ");			

			// Adds "." to the caller's classpath Vector in place, so the change persists after
			// start(); the classpath must not be null.
			if (classpath.indexOf(".") == -1)
				classpath.addElement(".");

			String cp = null; 
			
			//Compute classpath with setup wizard value
			cp = OptItUtil.componentsUnionBy(classpath, File.pathSeparatorChar);		
			// With core packages prepended the JDK classes come first and optit.jar last;
			// otherwise optit.jar follows the user classpath and the JDK classes go at the very
			// end.
			if (((OptIt)Application.application()).preferences().prependsCorePackages() == true)
			{
				cp = insertJavaClasses(cp, true);
				cp = addMainClasses(cp);
			} else {
				cp = addMainClasses(cp);
				cp = insertJavaClasses(cp, false);
			}
			
			// A servlet runner that cannot be recognized makes start() alert, open the servlet
			// wizard and return LAUNCH_FAILED_SILENT.
			if(isServlet())
			{
				String servletStuff = servletClasspath();

				if(servletStuff == null)
				{
					((OptIt)Application.application()).runAlert(Bitmap.bitmapNamed("netscape/application/alertWarning.gif",true, true), "Error",
						"The servlet runner jar file was not recognized.\n"
						+ "Please run the Servlet setup again.", "OK", null, null);
					new Wizard("ServletWizard").start();
					return LAUNCH_FAILED_SILENT;
				}

				cp = cp + File.pathSeparator + servletStuff;
			}
				
			command.append(" -classpath \"" + cp + "\"");
	
			// The main class named here comes from the subclass hook and receives every option
			// appended after it, up to the program target.
			command.append(" " + auditSystemMainClass() + " -port " + portNumber() + " ");

			// append the path to the oii.dll.
			command.append(" -dllpath " + '"'
				+ ((OptIt)Application.application()).optimizeItDirectory() + File.separator
				+ "lib" + '"' + " ");

			if(pausesAfterLaunch)
				command.append("-pause ");

			appendStartOptions(command);

			if(vmNeverExits)
				command.append("-noexit ");

			if(shouldEnableAuditAPI)
				command.append("-enableAPI ");

			// Builds one argument, e.g. sampler with method precision and a period of 20 while
			// ignoring wait state gives
			// "-startCPUprofiler:type=sampler,displayPrecision=method,samplingPeriod=20,onlyCPU=true
			// ".
			if(shouldAutoStartCPUProfiler)
			{
				Preferences p = ((OptIt) Application.application()).preferences();
				StringBuffer str = new StringBuffer();
				String type, params;

				// profiler type 0 is the sampler
				if (p.profilerType() == 0)
				{
					type = "sampler";
					params = "displayPrecision=";

					if (p.isCPUUsingMethodPrecision())
						params += "method,";
					else
						params += "line,";

					params += "samplingPeriod=";

					params += p.CPUSamplingPeriod();
				}
				else
				{
					type = "instrumentation";
					params = "precision=" + p.profilePrecision();

					if (p.profileFilterEnabled())
					{
						params += ",filterEnabled=true,filterDelay=" + p.profileFilterDelay();
					}
					else
					{
						params += ",filterEnabled=false";
					}
				}


				str.append("-startCPUprofiler:type=");
				str.append(type);
				str.append(",");
				str.append(params);

				if (p.isCPUProfilerIncludingWaitState())
					str.append(",onlyCPU=false ");
				else
					str.append(",onlyCPU=true ");

				command.append(str);
			}

			// Without a console the child's standard streams are suppressed by the audit system
			// option.
			if(!shouldUseConsole)
				command.append("-nostdio ");
			
			// The target goes last: an applet runs in the JDK applet viewer with the URL form of
			// the HTML file, and a servlet runs the runner main class, whose text ends in a port
			// flag so the port number follows directly.
			if (isApplet()) {
				command.append("sun.applet.AppletViewer ");
				command.append("\"" + appletHTMLURL() + "\"");
			} else if (isServlet())	{
					command.append(servletRunnerMainClass());
					command.append(((OptIt) Application.application()).preferences().servletRunnerPort());
			} else {
				// Jar targets are quoted so that paths with spaces survive; class names are
				// written bare.
				if (id.toLowerCase().endsWith(".jar"))
					command.append("\"" + id + "\" ");
				else
					command.append(id + " ");
				
				if (arg != null)
					command.append(arg);

				if(extraProgramParameters != null)
				{
					command.append(" ");
					command.append(extraProgramParameters);
				}
			}
			
			System.out.println("Launching " + command);
			((OptIt) Application.application()).setTemporaryStatus("Launching...");
			((OptIt) Application.application()).console().appendLog(command.toString() + "\n");

			int startMode;

			// 0: hidden, 1 or 2: with a console depending on spaces in the VM path
			if(shouldUseConsole)
			{
				if(javaVM.indexOf(' ') == -1)
				{
					startMode = 2;
				} else {
					startMode = 1;
				}
			} else {
				startMode = 0;
			}

			// The full command string, start mode and working directory go to the native launcher;
			// a false result clears the status and reports LAUNCH_FAILED without trying to attach.
			if(!Native.executeProcess(command.toString(), startMode, workingDirectory))
			{
				((OptIt) Application.application()).clearTemporaryStatus();
				return LAUNCH_FAILED;
			}

			System.out.println("Launching done");
			((OptIt) Application.application()).console().appendLog("Launching done\n");
			
			// We assume that the application was launched on localhost
			setHostname("localhost");
			// A launched program that never accepts a connection within the timeout yields
			// ATTACH_FAILED, even though its VM may still be running.
			if (attach() == false)
				result = ATTACH_FAILED;
			else
				result = START_OK;

			((OptIt) Application.application()).clearTemporaryStatus();
		}

		if (isServlet()) {						
			String url = "http://localhost:" + ((OptIt)Application.application()).preferences().servletRunnerPort() + "/servlet/" + servletClass();
			String servletParameters = servletParameters();

			if((servletParameters != null) && !servletParameters.trim().equals("")) {				
				url += "?" + servletParameters.trim();
			}

			if(Native.hasNativeImplementation)
				Native.openDocument0(url);
		}

		return result;
	}

	public boolean hasRun()
	{
		return hasRun;
	}

	/**
	 * Sends the same request as pause() but leaves status untouched, so observers receive no
	 * notification.
	 */
	public void pauseWithoutNotify()
	{
		Message msg = new Message(17);

		if (listener != null)
			listener.sendRequest(msg);
	}

	public void pause()
	{
		Message msg = new Message(17);

		if (listener != null) {
			listener.sendRequest(msg);
			setStatus(STATUS_PAUSED);
		}
	}

	public void resumeWithoutNotify()
	{
		Message msg = new Message(18);

		if (listener != null)
			listener.sendRequest(msg);
	}

	/**
	 * Updates status only when a listener exists, so status never claims running without a
	 * connection.
	 */
	public void resume()
	{
		Message msg = new Message(18);

		if (listener != null) {
			listener.sendRequest(msg);
			setStatus(STATUS_RUNNING);
		}
	}

	/**
	        To be called when the VM exits
	     **/
	public void stopAndAlert()
	{
		// Always goes idle and drops the listener first; the branches below only choose which
		// alert, if any, to show.
		stop();
		if (isSnapshot())
		{
			if (progressWindow != null)
			{
				progressWindow.hide();
			}
			// For a snapshot the progress window is closed, and an exit that was not requested is
			// reported as a processing error.
			if (!quitRequestSent)
			{
				((OptIt)Application.application()).runAlert("Error", "An error occured while processing snapshot.", "OK", null, null);
				quitRequestSent = false;
			}
		} else {
			// Without a quit request the alert depends on the handshake: after the hello answer it
			// is a normal exit, and before it either program selection reopens or, when attaching,
			// the hello timer is stopped and a port warning is shown.
			if (!quitRequestSent) {
				if (hiThereAnswerReceived)
					((OptIt)Application.application()).runAlert("Stop", "Test program exited", "OK", null, null);
				else if (!justAttaching) {
					((OptIt)Application.application()).runAlert(Bitmap.bitmapNamed("netscape/application/alertWarning.gif",true, true),"Test program stopped", 						  "The test program exited before OptimizeIt could establish " +
								"a connection with the audit system.\nThis may happen when " +
								"profiling short applications.\n" +
								"Make sure to select the option 'VM cannot exit' in the Edit settings " +
								"window.", "OK", null, null);
					((OptIt)Application.application()).chooseProgram();
				} else {
					((OptIt)Application.application()).stopTimerForHiThereAnswer();
					((OptIt)Application.application()).runAlert(Bitmap.bitmapNamed("netscape/application/alertWarning.gif",	true, true),"Connection closed by peer", 
					"The connection was closed before OptimizeIt could establish " +
								"communication with the audit system.\nIf you are attaching " +
								"to an application server, make sure you attach to the audit " +
								"system port\n(1470 by default) and not to a server port.",
								"OK", null, null );					
				}
				quitRequestSent = false;
			}
		}
		// The restart is queued on the application instead of run inline, so it happens after this
		// exit handling has finished.
		if (shouldRestartProcess)
		{
			((OptIt) Application.application()).performCommandLater((OptIt) Application.application(), "startProcess", null, false);
			shouldRestartProcess = false;
		}
	}

	/**
	        To be called when the VM exits
	     **/
	public void stop()
	{
		// Called from stopAndAlert, from fatal errors and from a missing main class; repeated
		// calls are harmless because setStatus ignores an unchanged status and the listener is
		// already null.
		setStatus(STATUS_IDLE);
		if (listener != null) {
			listener.disconnect();
			listener = null;
		}
	}

	/**
	        Handles messages
	     **/
	public void processEvent(Event evt)
	{
		Message msg;

		// Only events of the spy type are handled; each carries a Message whose type number picks
		// the handler, and the cast for each case relies on the sender using the matching
		// subclass.
		switch (evt.type())
		{
			case 64250: // spy event
				msg = ((SpyEvent)evt).message();

				switch(msg.type())
				{
					case 1013:
						processLog((LogAnswer)msg);
						break;
					case 1012:
						processHiThereAnswer((HiThereAnswer)msg);
						break;
					case 1023:
						ErrorAnswer error = (ErrorAnswer)msg;

						((OptIt)Application.application()).runAlert(error.errorTypeString(), error.errorMessage(),
							"OK", null, null);
						// Every error is shown, but only error type 0 also ends the session.
						if (error.errorType() == 0)
							stop();
						break;
					case 3000: // VM exited
						stopAndAlert();
						break;
					case 1016:
						break;
					case 33:
						processProgressUpdateRequest(msg);
						break;
					default:
						System.out.println("Unknown spy message type " + msg.type());
				}
		}
	}

	protected void processHiThereAnswer(HiThereAnswer answer)
	{
		// Set before the main-class check, so even a failed start counts as a completed handshake
		// in stopAndAlert.
		hiThereAnswerReceived = true;
		if(!answer.mainClassFound())
		{
			String error = answer.classNotFoundError();

			if(isApplet())
			{
				((OptIt)Application.application()).runAlert("Error", "Cannot start applet "
					+ appletHTMLURL() + ":\n" + error, "OK", null, null);
			} else {
				((OptIt)Application.application()).runAlert("Error", "Cannot start application "
					+ applicationClass() + ":\n" + error, "OK", null, null);
			}
			stop();
			((OptIt) Application.application()).chooseProgram();
		} else if (answer.isPaused())
				setStatus(STATUS_PAUSED);

		// Offline profiling follows the snapshot flag of every hello answer, including one for a
		// missing main class.
		if(answer.isSnapshot())
			((OptIt)Application.application()).setOfflineProfiling(true);
		else
			((OptIt)Application.application()).setOfflineProfiling(false);

		machineID = answer.machineID();
	}

	/**
	        Set the status and posts
	     **/
	protected void setStatus(int newStatus)
	{
		// No notification is posted when the status is unchanged; otherwise bit 1 is posted,
		// offline profiling is cleared on going idle, and then bit 128 is posted.
		if (status == newStatus) return;

			status = newStatus;
			postNotifications(1L, null);

			if(status == STATUS_IDLE)
				((OptIt)Application.application()).setOfflineProfiling(false);

			postNotifications(128L, null);
	}

	public int status()
	{
		return status;
	}

	/**
	 * Read from the preferences on each call, so attach() always uses the current setting.
	 */
	public long spyConnectTimeout()
	{
		return ((OptIt)Application.application()).preferences().connectionTimeoutMillis();
	}

	/**
	        Simulation
	     **/
	public void garbageCollect()
	{
		Message msg;
		if(listener != null)
		{
			msg = new Message(3);
			listener.sendRequest(msg);
		}
	}

	/**
	        Snapshot
	     **/
	public void generateSnapshot(String path, boolean performGC, boolean withInheritance,
		boolean withObjectCount, boolean withIntermediateSnapshots, String comments)
	{
		SnapshotRequest msg;

		msg = new SnapshotRequest(path, performGC, withInheritance, withObjectCount,
			withIntermediateSnapshots, comments);
		if(listener != null)
			listener.sendRequest(msg);
	}

	/**
	        Simulation
	     **/
	public void quit()
	{
		Message msg;
		if(listener != null)
		{
			msg = new Message(16);
			listener.sendRequest(msg);
			// The flag is set only when a request was actually sent, so a quit without a
			// connection does not suppress a later exit alert.
			quitRequestSent = true;
		}
	}

	public void quitAndRestart()
	{
		Message msg;
		if(listener != null)
		{
			msg = new Message(16);
			listener.sendRequest(msg);
			quitRequestSent = true;
			// Both flags are set together; stopAndAlert consumes them when the VM reports its
			// exit.
			shouldRestartProcess = true;
		}
	}

	public void setPausesAfterLaunch(boolean flag)
	{
		pausesAfterLaunch = flag;
	}

	public void setVMNeverExits(boolean flag)
	{
		vmNeverExits = flag;
	}

	public void setHostname(String name)
	{
		hostname = name;
	}

	/**
	 * Output lines from the child reach observers as notification 8 for stderr and 4 for stdout,
	 * with the text as context.
	 */
	public void processLog(LogAnswer answer)
	{
		// 8: stderr, 4: stdout
		if (answer.isError())
			postNotifications(8L, answer.body());
		else
			postNotifications(4L, answer.body());
	}

	public String description()
	{
		String description = null;

		// Servlets and snapshots fall through to "attached application", since applicationClass()
		// returns null unless the type is APPLICATION.
		if (isApplet())
			description = "applet " + appletHTMLFile();
		else {
			if (applicationClass() != null)
				description = "application " + applicationClass();
			else description = "attached application";
		}

		return description;
	}

	public void setGlobalFilter(Filter aFilter)
	{
		globalFilter = aFilter;
		// A null filter is allowed; updateCodeFilter then sends a new empty Filter instead.
		if (globalFilter != null)
			globalFilter.validateAffectationFlags();
	}

	public void updateCodeFilter()
	{
		FilterUpdateRequest msg;

		if (globalFilter == null)
			msg = new FilterUpdateRequest(new Filter());
		else
			msg = new FilterUpdateRequest(globalFilter);

		if(listener != null)
			listener.sendRequest(msg);
	}

	public void performCommand(String actionName, Object context)
	{
	}

	/**
	 * Returns null when the configured runner file is missing or its name is not one of the three
	 * jars recognized below; start() turns null into an alert and the servlet wizard.
	 */
	private String servletClasspath()
	{
		String servletRunnerPath = ((OptIt)Application.application()).preferences.servletRunnerPath();
		String servletRunnerDirectory = OptItUtil.stringByRemovingLastPathComponent(servletRunnerPath);
		final int port = ((OptIt)Application.application()).preferences.servletRunnerPort();
		
		if (Native.pathExists(servletRunnerPath) == false)
			return null;
		
		String servletRunnerJar = OptItUtil.lastPathComponent(servletRunnerPath);
		
		if (servletRunnerJar.equalsIgnoreCase("webserver.jar"))
		{
			String cp = servletRunnerPath + File.pathSeparatorChar
						+ servletRunnerDirectory + File.separator + "lib"
						+ File.separator + "servlet.jar" + File.pathSeparatorChar
						+ servletRunnerDirectory + File.separator + "lib"
						+ File.separator + "xml.jar";

			// Outside audit mode "11" the JDK's lib/tools.jar, found two levels above the VM
			// executable, is appended as well.
			if(!VMProperties.get("audit").equals("11"))
			{
				String parent = OptItUtil.stringByRemovingLastPathComponent(
						OptItUtil.stringByRemovingLastPathComponent(javaVMPath()));

				cp += (File.pathSeparator + parent + File.separator + "lib"
					+ File.separator + "tools.jar");
			}

			return cp;
		}
		else if (servletRunnerJar.equalsIgnoreCase("jsdk.jar"))
		{
			return servletRunnerPath;
		}
		else if (servletRunnerJar.equalsIgnoreCase("server.jar"))
		{
			return servletRunnerPath + File.pathSeparatorChar
					+ servletRunnerDirectory + File.separator + "servlet.jar";
		}
		
		return null;
	}
	
	/**
	 * Each returned string ends with the runner's port flag so start() can append the port number
	 * directly; an unknown jar yields null.
	 */
	private String servletRunnerMainClass()
	{
		String servletRunnerPath = ((OptIt)Application.application()).preferences.servletRunnerPath();
		String servletRunnerJar = OptItUtil.lastPathComponent(servletRunnerPath);
		
		if (servletRunnerJar.equalsIgnoreCase("webserver.jar"))
			return "com.sun.web.shell.Startup -docbase . -port ";
		else if (servletRunnerJar.equalsIgnoreCase("server.jar"))
			return "com.sun.web.shell.Startup -noconfig -docbase . -port ";
		else if (servletRunnerJar.equalsIgnoreCase("jsdk.jar"))
		{
			return "sun.servlet.http.HttpServer -p ";
		}
		
		return null;
	}

	public String machineID()
	{
		return machineID;
	}

	/**
	 * Compares against the ID reported in the hello answer; before that answer machineID is null
	 * and the result is false.
	 */
	public boolean isRunningLocally()
	{
		String localMachineID = Native.machineID();

		return localMachineID.equals(machineID);
	}

	public boolean hiThereAnswerReceived()
	{
		return hiThereAnswerReceived;
	}

	/**
	 * Action 0 creates the window if needed, titles it, resets it to zero and shows it modally;
	 * actions 1 and 2 use the window that an earlier action 0 created.
	 */
	void processProgressUpdateRequest(Message msg)
	{
		ProgressUpdateRequest request = (ProgressUpdateRequest)msg;

		// 0: start, 1: update, 2: stop
		switch (request.action())
		{
			case 0:
				validateProgressWindow();
				progressWindow.setTitle(request.message());
				progressWindow.setProgress(0);
				progressWindow.showModally();
				break;
			case 1:
				progressWindow.setProgress(request.progress());
				break;
			case 2:
				progressWindow.hide();
				break;
		}
	}

	/**
	 * Creates the progress window lazily, once per process, and reuses it for later progress
	 * sequences.
	 */
	void validateProgressWindow()
	{
		if (progressWindow == null)
			progressWindow = new ProgressWindow();
	}
}
