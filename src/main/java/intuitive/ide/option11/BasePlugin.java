/*
 * Maps command strings onto calls to a remote Controller, with subclasses supplying the project
 * settings through the abstract accessors. The first instance constructed is kept in the static
 * theInstance, which other classes reach through sharedInstance. control() creates the Controller
 * lazily and points it at the install directory found on the class path. parameters() merges the
 * subclass values with the committed Options into the nested Hashtable sent by the start-profiling
 * and set-parameters commands.
 */
package intuitive.ide.option11;

import intuitive.remote.Controller;

import java.io.File;
import java.util.Properties;
import java.util.StringTokenizer;

import netscape.util.Hashtable;
import netscape.util.Vector;

public abstract class BasePlugin
{
    /**
     * Created once by control() and reused for every command.
     */
    private Controller control;
    
    public static BasePlugin theInstance;

    public static BasePlugin sharedInstance()
    {
	return theInstance;
    }

    public BasePlugin() {
        // Only the first plugin becomes the shared instance; sharedInstance keeps returning it
        // even after later instances are built.
        if (theInstance == null) theInstance = this;
        // pluginName and pluginVersion are abstract and run here, before the subclass constructor
        // body and field initializers, so overrides must not rely on subclass state.
        System.out.println(pluginName() + " " + pluginVersion());
        
        control();
    }

    public Controller control()
    {
	// Lazy creation; the location passed in is null when no matching jar entry is on the class
	// path.
	if (this.control == null) {
            this.control = new Controller();
            this.control.setOILocation(optimizeitDirectory());
            this.control.setOIExecutable(optimizeitExecutable());
        }

	return this.control;
    }

    public boolean performCommand(String cmd, Object object)
    {
	if (cmd.equals(Controller.START_GUI)) {
	    // The controller must be started before the GUI; if starting fails, startGUI is never
	    // tried.
	    if (!control().startController()) {
		System.out.println("unable to start controller");
		return false;
	    }
	    
	    return control().startGUI();
	} else if (cmd.equals(Controller.STOP_GUI)) {
	    return control().stopGUI();
	} else if (cmd.equals(Controller.START_PROFILING)) {
	    // Short-circuit order: project name, then parameters, then profiling start; the first
	    // false result stops the chain.
	    if (!control().setProjectName(projectName())
		|| !control().setParameters(parameters())
		|| !control().startProfiling()) {
		return false;
	    }

	    return true;
	} else if (cmd.equals(Controller.STOP_PROFILING)) {
	    return control().stopProfiling();
	} else if (cmd.equals(Controller.PAUSE_PROFILING)) {
	    return control().pauseProfiling();
	} else if (cmd.equals(Controller.ATTACH)) {
	    return control().attach();
	} else if (cmd.equals(Controller.SET_PARAMS)) {
	    if (!control().setProjectName(projectName())
		|| !control().setParameters(parameters())) {
		return false;
	    }

	    return true;
	} else if (cmd.equals(Controller.TO_FRONT)) {
	    return control().moveToFront();
	} else {
	    // Unknown commands are reported but return true, the same value as success.
	    System.err.println("Command '" + cmd + "' not recognized");
	    return true;
        }
    }

    public String optimizeitDirectory()
    {
	// Searches for a class path entry ending in separator, lib, separator, optit.jar and strips
	// that suffix, so an entry /opt/x/lib/optit.jar gives /opt/x.
	String path = File.separator + "lib" + File.separator + "optit.jar";
	String p    = findInClasspath(path);
	if (p == null) return null;
	return p.substring(0, p.length() - path.length());
    }

    public String optimizeitExecutable()
    {
	return "OptimizeIt.exe";
    }

    abstract public String programType();

    abstract public String appletPath();

    abstract public String applicationClass();

    abstract public String appletCWD();

    abstract public String applicationCWD();

    abstract public String extraJavaParameters();

    abstract public String extraProgramParameters();

    abstract public String [] classPath();

    abstract public String [] sourcePath();

    abstract public String projectName();

    abstract public String pluginVersion();

    abstract public String pluginName();

    abstract public String jdkLocation();
    
    public Hashtable parameters()
    {
	Hashtable params = new Hashtable();

	Hashtable defaultProgram = new Hashtable();

	defaultProgram.put("programType", programType());

	// Applets and applications use different key sets; any program type other than "applet" is
	// treated as an application.
	if (programType().equals("applet")) {
	    defaultProgram.put("appletPath",  appletPath());
	    defaultProgram.put("AppletCWD",  appletCWD());
	} else {
	    defaultProgram.put("applicationClass",  applicationClass());
	    defaultProgram.put("ApplicationCWD",  applicationCWD());
        }
	
	defaultProgram.put("extraJavaParameters", extraJavaParameters());
	defaultProgram.put("extraProgramParameters", extraProgramParameters());
	// Null arrays become empty vectors through stringArrayToVector.
	defaultProgram.put("classpath", stringArrayToVector(classPath()));
	defaultProgram.put("sourcepath", stringArrayToVector(sourcePath()));

	// add the options here
	Options.commit();
	// Read after the commit above, so these reflect edits made in the options panel, or the
	// defaults if no values existed yet.
	Hashtable options = Options.currentValues;
	// Per-program flags go inside DefaultProgram, while class-path prepending, timeout and port
	// sit at the top level; Options.load reads this same nesting back.
	defaultProgram.put("pauseProgramAfterLaunch", options.get("pauseProgramAfterLaunch"));
	defaultProgram.put("disableMemoryProfiler", options.get("disableMemoryProfiler"));
	defaultProgram.put("vmCannotExit", options.get("vmCannotExit"));
	defaultProgram.put("openConsole", options.get("openConsole"));
	defaultProgram.put("enableAuditAPI", options.get("enableAuditAPI"));

	params.put("DefaultProgram", defaultProgram);

	params.put("PrependsCorePackages", options.get("PrependsCorePackages"));
	params.put("ConnectionTimeout", options.get("ConnectionTimeout"));
	params.put("DefaultPortNumber", options.get("DefaultPortNumber"));

	// Only a non-null JDK location adds these two keys; otherwise neither is present.
	if (jdkLocation() != null) {
	    params.put("UsesDefaultVM", "false");
 	    params.put("JDKLocation", jdkLocation());
        }

	return params;
    }

    Vector stringArrayToVector(String [] a)
    {
	Vector v = new Vector();

	if (a != null) {
	    for (int i = 0; i < a.length; ++i) v.addElement(a[i]);
        }

	return v;
    }

    static String findInClasspath(String file)
    {
	Properties props = System.getProperties();
	String path = props.getProperty("java.class.path");
	// The class path is split on the platform's path separator.
	StringTokenizer tokenizer = new StringTokenizer(path, File.pathSeparator);


	for (;;) {
	    if (!tokenizer.hasMoreElements()) return null;
	    String token = tokenizer.nextToken();
	    
	    // Case-insensitive suffix match, and the first matching entry wins; since the suffix
	    // begins with a separator, an entry that is just optit.jar with no lib directory does not
	    // match.
	    if (!token.toLowerCase().endsWith(file.toLowerCase())) continue;
	    return token;
        }

    }
}
