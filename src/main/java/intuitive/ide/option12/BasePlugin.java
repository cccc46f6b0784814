/*
 * Abstract base for an IDE plugin that drives an external profiler through a Controller.
 * Subclasses supply project details through the abstract getters, and performCommand maps command
 * strings onto Controller calls. The first instance constructed is kept in the static theInstance,
 * which OptionsDialog uses. control() creates the Controller lazily and configures it with an
 * install directory found on the class path and an executable name. parameters() builds the nested
 * Hashtable sent to the Controller from subclass values and from the user options in Options,
 * after committing those options.
 */
package intuitive.ide.option12;

import intuitive.remote.Controller;

import java.io.File;
import java.util.StringTokenizer;

import netscape.util.Hashtable;
import netscape.util.Vector;

public abstract class BasePlugin {
    /**
     * Only the first constructed instance sets this field; later instances leave it pointing at
     * the first one.
     */
    public static BasePlugin theInstance;
    
    public static BasePlugin sharedInstance() {
        return theInstance;
    }
    
    public BasePlugin() {
        if (theInstance == null)
            theInstance = this;
        // This calls abstract methods from the base constructor, so the subclass overrides run
        // before the subclass field initializers do and must not depend on instance fields.
        System.out.println(pluginName() + " " + pluginVersion());
        // Creates the Controller at construction time, so the install directory lookup happens
        // then.
        control();
    }

    private Controller control;

    public Controller control() {
        // Lazy creation. The install location passed on is null when no matching jar entry exists
        // on the class path.
        if (control == null) {
            control = new Controller();
            control.setOILocation(optimizeitDirectory());
            control.setOIExecutable(optimizeitExecutable());
        }
        return control;
    }

    public boolean performCommand(String command, Object arg) {

        boolean ok;
        if (command.equals(Controller.START_GUI)) {
            // The GUI is started only after startController succeeds; if it fails, startGUI is
            // never attempted.
            if (control().startController()) {
                ok = control().startGUI();
            } else {
                ok = false;
            }
        } else if (command.equals(Controller.STOP_GUI)) {
            ok = control().stopGUI();
        } else if (command.equals(Controller.START_PROFILING)) {
            // The && chain short-circuits, so profiling starts only after both the project name
            // and the parameters were accepted.
            ok = control().setProjectName(projectName()) && 
                 control().setParameters(parameters()) && 
                 control().startProfiling();
        } else if (command.equals(Controller.STOP_PROFILING)) {
            ok = control().stopProfiling();
        } else if (command.equals(Controller.PAUSE_PROFILING)) {
            ok = control().pauseProfiling();
        } else if (command.equals(Controller.ATTACH)) {
            ok = control().attach();
        } else if (command.equals(Controller.SET_PARAMS)) {
            ok = control().setProjectName(projectName()) && 
                 control().setParameters(parameters());
        } else if (command.equals(Controller.TO_FRONT)) {
            ok = control().moveToFront();
        } else {
            // Unknown commands are reported on stderr but still return success.
            ok = true;
            System.err.println("Command '" + command + "' not recognized");
        }
        
        return ok;
    }

    // override these if the defaults don't work
    public String optimizeitDirectory() { 
        String jarFile = File.separator+"lib"+File.separator+"optit.jar";
        String fullPath = findInClasspath(jarFile);
        if (fullPath == null)
            return null;
        // Strips the jar suffix, so the entry "/opt/tool/lib/optit.jar" yields "/opt/tool". The
        // match is case-insensitive, but the suffix length is the same either way, so the cut is
        // still correct.
        return fullPath.substring(0, fullPath.length() - jarFile.length());
    }

    public String optimizeitExecutable() { 
        return "OptimizeIt.exe"; 
    }

    // abstract methods below

    // returns either application or applet
    public abstract String programType(); 
    public abstract String appletPath(); // set this if this is an applet
    public abstract String applicationClass(); // set this if this is an application
    public abstract String appletCWD(); // set this if this is an applet
    public abstract String applicationCWD(); // set this if this is an application
    public abstract String extraJavaParameters(); 
    public abstract String extraProgramParameters(); 
    public abstract String[] classPath();
    public abstract String[] sourcePath();

    public abstract String projectName();
    public abstract String pluginVersion(); // version
    public abstract String pluginName();
    public abstract String jdkLocation(); // absolute path to a VM
    
    
    public Hashtable parameters() {
        Hashtable params = new Hashtable();
        Hashtable defaultProgram = new Hashtable();

        defaultProgram.put("programType", programType());
        // Any type other than exactly "applet" is treated as an application, and only the matching
        // pair of path and working-directory keys is added.
        if (programType().equals("applet")) {
            defaultProgram.put("appletPath", appletPath());
            defaultProgram.put("AppletCWD", appletCWD());
        } else {
            defaultProgram.put("applicationClass", applicationClass());
            defaultProgram.put("ApplicationCWD", applicationCWD());
        }
        defaultProgram.put("extraJavaParameters", extraJavaParameters());
        defaultProgram.put("extraProgramParameters", extraProgramParameters());
        // A null array becomes an empty Vector.
        defaultProgram.put("classpath", stringArrayToVector(classPath()));
        defaultProgram.put("sourcepath", stringArrayToVector(sourcePath()));
        
        // take the rest from the current options, or else the default values
        Options.commit();
        Hashtable vals = Options.currentValues;
        defaultProgram.put("pauseProgramAfterLaunch", vals.get("pauseProgramAfterLaunch"));
        defaultProgram.put("disableMemoryProfiler", vals.get("disableMemoryProfiler"));
        defaultProgram.put("vmCannotExit", vals.get("vmCannotExit"));
        defaultProgram.put("openConsole", vals.get("openConsole"));
        defaultProgram.put("enableAuditAPI", vals.get("enableAuditAPI"));
        defaultProgram.put("autoStartCPUProfiler", vals.get("autoStartCPUProfiler"));

        params.put("DefaultProgram", defaultProgram);
        params.put("PrependsCorePackages", vals.get("PrependsCorePackages"));
        params.put("ConnectionTimeout", vals.get("ConnectionTimeout"));
        params.put("DefaultPortNumber", vals.get("DefaultPortNumber"));

        // When jdkLocation returns null, both the UsesDefaultVM key and the JDKLocation key are
        // left out.
        if (jdkLocation() != null) {
            params.put("UsesDefaultVM", "false");
            params.put("JDKLocation", jdkLocation());
        }
        return params;
    }
    
    Vector stringArrayToVector(String []strings) {
        Vector v = new Vector();
        if (strings != null)
            for (String string : strings)
                v.addElement(string);
        return v;
    }

    /**
     * Reads java.class.path, falling back to sun.boot.class.path. Returns the first entry whose
     * end matches likeThis, ignoring case, or null when none matches.
     */
    static String findInClasspath(String likeThis) {
        String classPath = System.getProperties().getProperty("java.class.path");
        if (classPath == null)
            classPath = System.getProperties().getProperty("sun.boot.class.path");
    
        StringTokenizer st = new StringTokenizer(classPath, java.io.File.pathSeparator);
    
        while (st.hasMoreElements()) {
            String s = st.nextToken();
            if (s.toLowerCase().endsWith(likeThis.toLowerCase()))
                return s;
        }
        return null;
    }

}
