package intuitive.optit;

import intuitive.filter.Condition;
import intuitive.filter.Filter;
import intuitive.optit.fileop.JavaTester;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import netscape.application.Application;
import netscape.util.Archiver;
import netscape.util.CodingException;
import netscape.util.Hashtable;
import netscape.util.Unarchiver;
import netscape.util.Vector;

/** The SettingsModel holds the settings of an OptIt project. It
is responsible for managing program specification settings
such as the arguments to pass to the JVM. It is also responsible
for maintaining the filters of an OptIt project. */

public class SettingsModel {
    /** The file in which this settings model lives. */
    String filename;
    boolean isNewModel;
    boolean isDirty;
    Hashtable h;
    String lastError;
    static Hashtable javaTesterCache;

    /**
     * Map a VM setting to a cached JavaTester. A value starting with the PATH prefix uses the rest
     * of the string as the executable. Any other value is taken as a JDK directory: "C:\jdk" on
     * Windows gives "C:\jdk\bin\java.exe". The cache is static, so all models share one tester per
     * executable path, and a tester is cached whether or not its test succeeded.
     */
    static public JavaTester javaTesterForVMWithPath(String vmPath)
    {
        String testerPath;

        if ( vmPath.startsWith("Default virtual machine in PATH: "))
            testerPath = vmPath.substring("Default virtual machine in PATH: ".length());
        else
            testerPath = vmPath+File.separator+"bin"+File.separator+Native.javaExecutableName(false);

        if ( javaTesterCache == null )
            javaTesterCache = new Hashtable();

        JavaTester tester = (JavaTester) javaTesterCache.get(testerPath);

        if ( tester == null ) {
            // A VM that once fell back to jre.exe is cached under the jre.exe path, so look there
            // too before testing again.
            tester = (JavaTester) javaTesterCache.get(vmPath+File.separator+"bin"+File.separator+"jre.exe");
        }

        if ( tester == null ) {

            tester = new JavaTester(testerPath);

            // fall back to jre.exe when the test failed with error code 1
            if ( tester.test() == 0 && tester.getErrorCode() == 1 ) {
                // Retry with jre.exe in the same bin directory. The tester is then cached under
                // this jre.exe path, not under java.exe.
                testerPath = vmPath+File.separator+"bin"+File.separator+"jre.exe";
                tester = new JavaTester(testerPath);
                tester.test();
            }

            javaTesterCache.put(testerPath, tester);
        }

        return tester;
    }

    /** Create a new settings model. */
    public SettingsModel() {
        isNewModel = true;
        isDirty = false;

        h = new Hashtable();
        initDefaultValues();
    }

    /** Create a new settings model with filename. */
    public SettingsModel(String filename) {
        // The table starts empty and no defaults are set; read() fills it from filename.
        this.filename = filename;
        isNewModel = false;
        isDirty = false;

        h = new Hashtable();
    }

    /** Set the filename of this settings model to filename. */
    public void setFilename(String filename) {
        this.filename = filename;
    }

    /** The filename where this settings model is located. */
    public String filename() {
        return filename;
    }

    /** Mark that this is not a new model. */
    public void clearIsNewModel() {
        isNewModel = false;
    }

    /** Return true if and only if this model is new, ie not yet written to disk at all. */
    public boolean isNewModel() {
        return isNewModel;
    }

    /** Mark this model as dirty, ie modified since it was last saved. */
    void setDirty() {
        // Each change of the flag asks the application to redraw its window title.
        isDirty = true;
        ((OptIt)Application.application()).performCommand("InvalidateWindowTitle", null);
    }

    /** Mark this model as not dirty. */
    void clearDirty() {
        isDirty = false;
        ((OptIt)Application.application()).performCommand("InvalidateWindowTitle", null);
    }

    /** Return true if this model has been modified but has not yet been saved, and false otherwise. */
    public boolean isDirty() {
        return isDirty;
    }

    /** Set the value of key to value. */
    void put(Object key, Object value)
    {
        // Storing a value equal to the current one is a no-op, so the model is not marked dirty.
        // Because of this check, a Vector changed in place and put back under its key is not seen
        // as a change.
        Object	object;
        object = h.get(key);
        if ( (object != null) && object.equals(value) )
            return;
        h.put(key, value);
        setDirty();
    }

    /** Get the value of key. */
    Object get(Object key)
    {
        return h.get(key);
    }

    void setBooleanValue(String key, boolean value) {
        // Written as "t" or "f", while initDefaultValues stores "false"; booleanValue accepts both
        // forms.
        put(key, (value ? "t" : "f"));
    }

    /**
     * Only "t", "true" and "TRUE" read as true. Any other stored string, including "f", reads as
     * false. defaultValue applies only when the key is absent.
     */
    boolean booleanValue(String key, boolean defaultValue) {
        String value = (String) get(key);

        if ( value != null )
            return value.equals("t") || value.equals("true") || value.equals("TRUE");
        else
            return defaultValue;
    }

    /** Return the last error encountered. */
    public String lastError() {
        return lastError;
    }

    /** Read this settings model from its filename. Return true on success and false on error. lastError() may reveal a more detailed cause of error. */
    public boolean read() {
        boolean	result;
        FileInputStream stream;

        result = true;
        lastError = "";

        try {
            if (Native.pathExists(filename)) {
                stream = new FileInputStream(filename);
                try {
                    h = (Hashtable) Unarchiver.readObject(stream);
                } finally {
                    stream.close();
                }
            } else {
                lastError = filename+" does not exist";
                result = false;
            }
        } catch ( CodingException e ) {
            // if the settings model could not be fully read in, don't let it remain inconsistent
            lastError = "Error while parsing "+filename;
            result = false;
        } catch ( IOException e ) {
            lastError = "Cannot read "+filename;
            result = false;
        }

        // On any failure the table is replaced by an empty one, without defaults, so no partly
        // read settings remain.
        if ( !result ) {
            h = new Hashtable();
        }

        return result;
    }

    /** Return true on success and false on failure. */
    public boolean write() {
        boolean	result;
        FileOutputStream stream;

        result = true;
        lastError = "";

        try {
            stream = new FileOutputStream(filename);
            try {
                Archiver.writeObject(stream, h);
                stream.flush();
            } finally {
                stream.close();
            }
        } catch ( CodingException e ) {
            lastError = "Error while saving to "+filename+e;
            result = false;
        } catch ( IOException e ) {
            lastError = "Error while saving to "+filename+e;
            result = false;
        }

        // Only a successful write clears the dirty flag and the new-model flag.
        if ( result == true ) {
            isNewModel = false;
            clearDirty();
        }

        return result;
    }

    /** Initialize this settings model with settings, and then mark this model dirty. */
    public void resetWithHashtable(Hashtable settings) {
        // The table is copied so that later changes to settings do not reach this model's table.
        h = (Hashtable) settings.clone();

        setDirty();
    }

    /** Initialize this settings model by copying the contents of settings, and then mark this model dirty. */
    public void resetWithSettings(SettingsModel settings) {
        Vector list;

        h = (Hashtable) settings.h.clone();

        list = (Vector) settings.h.get("CPUCondition");
        if ( list != null ) {
            // Give this model its own condition lists. The add and remove methods edit these
            // Vectors in place, so a list shared with settings would change both models.
            h.put("CPUCondition", list.clone());
        }

        list = (Vector) settings.h.get("MemoryCondition");
        if ( list != null ) {
            h.put("MemoryCondition", list.clone());
        }

        list = (Vector) settings.h.get("CustomConditions");
        if ( list != null ) {
            h.put("CustomConditions", list.clone());
        }

        list = (Vector) settings.h.get("classpath");
        if ( list != null ) {
            h.put("classpath", list.clone());
        }

        if ( settings.h.get("VMProp") != null ) {
            h.put("VMProp", ((Hashtable) settings.h.get("VMProp")).clone());
        }

        setDirty();
    }

    /** Mark the program to be run as an applet. */
    public void setApplet() {
        put("programType", "applet");
    }

    /** Mark the program to be run as a servlet. */
    public void setServlet() {
        put("programType", "servlet");
    }

    /** Mark the program to be run as a Java application. */
    public void setApplication() {
        put("programType", "application");
    }

    /** Mark the program to be run as a local application to be profiled in a remote VM. */
    public void setRemoteApplication() {
        put("programType", "remoteApplication");
    }

	/** Return true if the program type is set to applet */
    public boolean isApplet() {
        // Expects programType to be set, either by initDefaultValues or by a file loaded with
        // read().
        return get("programType").equals("applet");
    }

	/** Return true if the program type is set to servlet */
    public boolean isServlet() {
        return get("programType").equals("servlet");
    }

	/** Return true if the program type is set to application */
    public boolean isApplication() {
        return get("programType").equals("application");
    }

	/** Return true if the program type is set to remote application */
    public boolean isRemoteApplication() {
        return get("programType").equals("remoteApplication");
    }

	/** Set the classpath to classpath. */
    public void setClasspath(Vector classpath) {
        put("classpath", classpath);
    }

	/** Return the classpath. */
    public Vector classpath() {
        return (Vector) get("classpath");
    }

	/** Add location to the source code path. */
    public void addSourcepathLocation(String location) {
        Vector	pathVector;

        pathVector = this.sourcepath();
        if ( pathVector == null ) {
            pathVector = new Vector();
        } else {
            // Copy before adding, so put compares against the old list and sees the change.
            // Editing the stored Vector in place would make put treat it as unchanged.
            pathVector = (Vector) pathVector.clone();
        }

        pathVector.addElement(location);

        put("sourcepath", pathVector);
    }

    /** Define the source code path as pathVector. */
    public void setSourcepath(Vector pathVector) {
        put("sourcepath", pathVector);
    }

    /** Return the source code path. */
    public Vector sourcepath() {
        return (Vector) get("sourcepath");
    }

    /** Set the applet working directory. */
    public void setAppletWD(String wd) {
        put("AppletCWD", wd);
    }

    /** Set the servlet working directory. */
    public void setServletWD(String wd) {
        put("ServletCWD", wd);
    }

    /** Set the application working directory. */
    public void setApplicationWD(String wd) {
        put("ApplicationCWD", wd);
    }

    /** Return the working directory. */
    public String workingDirectory() {
        // Only applets and servlets have their own directory. Application and remote application
        // both use ApplicationCWD.
        if ( isApplet() )
            return (String) get("AppletCWD");
        else if ( isServlet() )
            return (String) get("ServletCWD");

        return (String) get("ApplicationCWD");
    }

    /** Set the hostname of the remote machine that OptIt is trying to connect to for remote profiling. */
    public void setHostname(String hostname) {
        put("hostname", hostname);
    }

    /** Return the hostname of the remote machine that OptIt is trying to connect to for remote profiling. */
    public String hostname() {
        String hostname = (String) get("hostname");

        // An unset hostname reads as localhost.
        if ( hostname == null )
            hostname = "localhost";

        return hostname;
    }

    /** Set the portNumber of the remote machine that OptIt is trying to connect to for remote profiling. */
    public void setPortNumber(int portNumber) {
        // Zero or negative numbers are ignored and the previous value is kept. The port is stored
        // as a decimal string.
        if ( portNumber > 0 )
            put("portNumber", String.valueOf(portNumber));
    }

    /** Return the portNumber of the remote machine that OptIt is trying to connect to for remote profiling. */
    public int portNumber() {
        Preferences preferences = ((OptIt)Application.application()).preferences();
        String portNumberStr = (String) get("portNumber");
        int defaultPort;
        int portNumber;

        // A missing or unparsable stored value falls back to the port number from the preferences.
        if ( portNumberStr == null )
            return preferences.defaultPortNumber();

        defaultPort = preferences.defaultPortNumber();

        try {
            portNumber = Integer.parseInt(portNumberStr);
        } catch ( NumberFormatException e ) {
            portNumber = preferences.defaultPortNumber();
        }

        return portNumber;
    }

    /** Set the virtual machine that will be used to run the program to virtualMachine. */
    public void setVirtualMachine(String virtualMachine) {
        put("vm", virtualMachine);
    }

    /** Return the path to the virtual machine that can be used to run the program. */
    public String virtualMachine() {
        String vm;

        vm = (String) get("vm");
        if ( vm != null )
            return vm;
        else
            return defaultVirtualMachine();
    }

    /** Set the applet path. */
    public void setAppletPath(String appletPath) {
        put("appletPath", appletPath);
    }

    /** Set the servlet class. */
    public void setServletClass(String servletClass) {
        put("servletClass", servletClass);
    }

    /** Set the application class. */
    public void setApplicationClass(String appClass) {
        put("applicationClass", appClass);
    }

    /** Return the path of program. */
    public String program() {
        // A remote application is described by applicationClass, like a local one.
        if ( isApplet() )
            return (String) get("appletPath");
        else if ( isServlet() )
            return (String) get("servletClass");
        else
            return (String) get("applicationClass");
    }

    /** Set the extra parameters to pass to the JVM to parameters. */
    public void setExtraJavaParameters(String parameters) {
        put("extraJavaParameters", parameters);
    }

    /** Return the extra parameters to pass to the JVM. */
    public String extraJavaParameters() {
        return (String) get("extraJavaParameters");
    }

    /** Set the extra parameters to pass to the program to parameters. */
    public void setExtraProgramParameters(String parameters) {
        put("extraProgramParameters", parameters);
    }

    /** Return the extra parameters to pass to the program. */
    public String extraProgramParameters() {
        return (String) get("extraProgramParameters");
    }

    /** Set the parameters to send to the servlet. */
    public void setServletParameters(String parameters) {
        put("servletParameters", parameters);
    }

    /** Return the parameters to send to the servlet. */
    public String servletParameters() {
        return (String) get("servletParameters");
    }

    /** Set whether the console should be used when running the program. */
    public void setShouldUseConsole(boolean openConsole) {
        setBooleanValue("openConsole", openConsole);
    }

    /** Return whether the console should be used when running the program. Defaults to false. */
    public boolean shouldUseConsole() {
        return booleanValue("openConsole", false);
    }

    /** Set whether the audit interface should be enabled. */
    public void setShouldEnableAuditAPI(boolean auditAPIFlag) {
        setBooleanValue("enableAuditAPI", auditAPIFlag);
    }

    /** Return whether the audit interface should be enabled. Defaults to false. */
    public boolean shouldEnableAuditAPI() {
        return booleanValue("enableAuditAPI", false);
    }

    /** Set whether the CPU profiler should be automatically on when the program starts. */
    public void setAutoStartCPUProfiler(boolean autoStartProfilerFlag) {
        setBooleanValue("autoStartCPUProfiler", autoStartProfilerFlag);
    }

    /** Return whether the CPU profiler should be automatically on when the program starts. */
    public boolean shouldAutoStartCPUProfiler() {
        return booleanValue("autoStartCPUProfiler", false);
    }

    /** Set whether the program pauses after being launched. */
    public void setPausesAfterLaunch(boolean shouldPauseAfterLaunch) {
        setBooleanValue("pauseProgramAfterLaunch", shouldPauseAfterLaunch);
    }

    /** Return whether the program pauses after being launched. Defaults to false. */
    public boolean shouldPauseAfterLaunch() {
        return booleanValue("pauseProgramAfterLaunch", false);
    }
    /** Return whether the memory profiler should be disabled when the program is running. */
    public boolean shouldDisableMemoryProfiler() {
        return booleanValue("disableMemoryProfiler", false);
    }

    /** Set whether the memory profiler should be disabled when the program is running. */
    public void setShouldDisableVMExitPlaceholderUnused() {
    }

    /** Set whether the memory profiler should be disabled when the program is running. */
    public void setShouldDisableMemoryProfiler(boolean shouldDisableMemoryProfiler) {
        setBooleanValue("disableMemoryProfiler", shouldDisableMemoryProfiler);
    }

    /** Set whether the VM is prevented from exiting. */
    public void setShouldDisableVMExit(boolean shouldDisableVMExit) {
        setBooleanValue("vmCannotExit", shouldDisableVMExit);
    }

    /** Return whether the VM is prevented from exiting. Defaults to true. */
    public boolean shouldDisableVMExit() {
        return booleanValue("vmCannotExit", true);
    }

    /** Initialize the default values, such as the program type, classpath, etc. */
    public void initDefaultValues()
    {
        // Writes h directly instead of through put, so a freshly built model is not marked dirty.
        Preferences preferences = ((OptIt)Application.application()).preferences();

        // default is just running an application, not an applet
        h.put("programType", "application");
        h.put("appletPath", "");
        h.put("applicationClass", "");
        h.put("AppletCWD", "");
        h.put("ApplicationCWD", "");

        h.put("pauseProgramAfterLaunch", "false");
        h.put("disableMemoryProfiler", "false");
        // This stored "false" overrides the true default that shouldDisableVMExit uses when the
        // key is absent.
        h.put("vmCannotExit", "false");
        h.put("openConsole", "false");
        h.put("enableAuditAPI", "false");
        h.put("extraJavaParameters", "");
        h.put("extraProgramParameters", "");

        h.put("classpath", computeDefaultClasspath());
        h.put("sourcepath", computeDefaultSourcePath());

        h.put("hostname", "localhost");
        h.put("portNumber", String.valueOf(preferences.defaultPortNumber()));
    }

    void resetVMProperties() {
        // An empty table makes validateVMProperties derive every entry again from the tester for
        // the current VM.
        setVMProperties(new Hashtable());
        validateVMProperties();
    }

    /**
     * Fill in only the runtime, audit and JITEnabled entries that are missing, asking the tester
     * at most once. Then apply the cross rules to stored and derived values alike. Changes the
     * VMProp table in place without marking the model dirty. Expects VMProp to be present, as
     * VMProperties() and setVMProperties() ensure.
     */
    void validateVMProperties() {
        Hashtable vmProperties = (Hashtable) h.get("VMProp");
        JavaTester tester = null;

        if ( vmProperties.get("runtime") == null ) {
            if ( tester == null ) tester = javaTesterForVMWithPath(virtualMachine());

            // runtime codes reported by the tester
            switch ( tester.defaultRuntime() ) {
                case 0		: vmProperties.put("runtime", "default"); break;
                case 1		: vmProperties.put("runtime", "classic"); break;
                case 2		: vmProperties.put("runtime", "hotspot"); break;
                // Any other code leaves runtime unset.
                default		: break;
            }
        } 
        if ( vmProperties.get("audit") == null ) {
            if ( tester == null ) tester = javaTesterForVMWithPath(virtualMachine());

            // audit system codes reported by the tester
            switch ( tester.defaultAuditSystem() ) {
                case 1			: vmProperties.put("audit", "11"); break;
                case 2			: vmProperties.put("audit", "12"); break;
                case 4			: vmProperties.put("audit", "jni"); break;
                default			: break;
            }
        }
        if ( vmProperties.get("JITEnabled") == null ) {
            if ( tester == null ) tester = javaTesterForVMWithPath(virtualMachine());

            // JIT is on only for the jni audit system, on a VM whose version is known and which is
            // not an IBM VM.
            if ( vmProperties.get("audit").equals("jni") && !tester.version().equals("Unknown") && !tester.isIBMVM() )
                vmProperties.put("JITEnabled", "TRUE");
            else
                vmProperties.put("JITEnabled", "FALSE");
        }

        // runtimes other than default and classic require the JNI audit system
        String runtime = (String) vmProperties.get("runtime");

        // These two rules run after the defaults, so they also correct values that came from a
        // saved file or from the caller.
        if ( !runtime.equals("default") && !runtime.equals("classic") ) {
            vmProperties.put("audit", "jni");
        }

        // Only the jni audit system may keep JIT enabled. This runs after the runtime rule, so an
        // audit forced to jni keeps its JITEnabled value.
        if ( !((String) vmProperties.get("audit")).equals("jni") ) {
            vmProperties.put("JITEnabled", "FALSE");
        }
    }

    /** Set the virtual machine specific properties to java_properties. */
    public void setVMProperties(Hashtable java_properties) {
        // Store a copy so validation does not change the caller's table.
        h.put("VMProp", java_properties.clone());
        validateVMProperties();
        setDirty();
    }

    /** Return the virtual machine specific properties. */
    public Hashtable VMProperties() {
        // Returns the live stored table, created on first use. Edits made through it do not mark
        // the model dirty.
        Hashtable vmProperties = (Hashtable) h.get("VMProp");

        if ( vmProperties == null ) {
            vmProperties = new Hashtable();
            h.put("VMProp", vmProperties);
        }

        validateVMProperties();
        return vmProperties;
    }

    /** Return the default virtual machine, based on the preferences. */
    public String defaultVirtualMachine()
    {
        Preferences preferences = ((OptIt)Application.application()).preferences();

        // The prefix marks the VM taken from PATH. javaTesterForVMWithPath recognises it and
        // treats everything after it as the executable path.
        if ( preferences.usesDefaultVM() )
            return "Default virtual machine in PATH: " + VirtualMachineView.computeDefaultVMPath();
        else if ( preferences.JDKLocation() != null )
            return preferences.JDKLocation();
        else
            return "Default virtual machine in PATH: " + VirtualMachineView.computeDefaultVMPath();
    }

    /** Add the CPU condition on filter to this settings model. */
    public void addCPUCondition(String filter) {
        Vector conditions;

        if ( hasCPUCondition(filter) )
            return;

        conditions = (Vector) get("CPUCondition");
        if ( conditions == null ) {
            conditions = new Vector();
            put("CPUCondition", conditions);
        }

        // The list is changed in place, which put cannot detect, so the model is marked dirty
        // explicitly. Adding a filter that is already present does nothing.
        conditions.addElement(filter);

        setDirty();
    }

    /** Add the memory condition on block to this settings model. */
    public void addMemoryCondition(String block) {
        Vector conditions;

        if ( hasMemoryCondition(block) )
            return;

        conditions = (Vector) get("MemoryCondition");
        if ( conditions == null ) {
            conditions = new Vector();
            put("MemoryCondition", conditions);
        }

        conditions.addElement(block);

        setDirty();
    }

    /** Return true if this settings model has the CPU condition on filter. */
    public boolean hasCPUCondition(String filter) {
        Vector	conditions;

        conditions = (Vector) get("CPUCondition");
        if ( (conditions != null) && (conditions.indexOf(filter) != -1) )
            return true;
        else
            return false;
    }

    /** Return true if this settings model has the memory condition on block. */
    public boolean hasMemoryCondition(String block) {
        Vector	conditions;

        conditions = (Vector) get("MemoryCondition");
        if ( (conditions != null) && (conditions.indexOf(block) != -1) )
            return true;
        else
            return false;
    }

    /** Remove the CPU condition on filter. */
    public void removeCPUCondition(String filter) {
        if ( hasCPUCondition(filter) ) {
            ((Vector) get("CPUCondition")).removeElement(filter);
            setDirty();
        }
    }

    /** Remove the memory condition on block. */
    public void removeMemoryCondition(String block) {
        if ( hasMemoryCondition(block) ) {
            ((Vector) get("MemoryCondition")).removeElement(block);
            setDirty();
        }
    }

    /** Add the custom condition described in condition to this settings model. */
    public void addCustomCondition(Condition condition) {
        Vector conditions;

        conditions = (Vector) get("CustomConditions");
        if ( conditions == null ) {
            conditions = new Vector();
            put("CustomConditions", conditions);
        }

        // Custom conditions are kept as serialized strings and matched by ID. Adding does not
        // check for an existing ID.
        conditions.addElement(condition.serializedRepresentation());
        setDirty();
    }

    /** Remove the custom condition equal to condition from this settings model. */
    public void removeCustomCondition(Condition condition) {
        Vector conditions;
        int i;
        int count;
        String conditionID;

        conditionID = condition.ID();
        conditions = (Vector) get("CustomConditions");
        if ( conditions != null ) {
            count = conditions.count();
            // Only the first condition with a matching ID is removed.
            for ( i = 0; i < count; i++ )
                if ( new Condition((String)conditions.elementAt(i)).ID().equals(conditionID) ) {
                    conditions.removeElementAt(i);
                    setDirty();
                    return;
                }
        }
    }

    /** Change the existing custom condition equal to condition. */
    public void updateCustomCondition(Condition condition) {
        Vector conditions;
        int i;
        int count;
        String conditionID;

        conditionID = condition.ID();
        conditions = (Vector) get("CustomConditions");
        if ( conditions != null ) {
            count = conditions.count();
            for ( i = 0; i < count; i++ )
                if ( new Condition((String)conditions.elementAt(i)).ID().equals(conditionID) ) {
                    conditions.removeElementAt(i);
                    break;
                }
        }

        // The old entry, if any, is removed and the new one appended, so an updated condition
        // moves to the end of the list. With no match this is a plain add.
        addCustomCondition(condition);
    }

    /** Return true if there is a custom condition equal to condition. */
    public boolean isCustomCondition(Condition condition) {
        Vector conditions;
        int i;
        int count;

        conditions = (Vector) get("CustomConditions");
        if ( conditions != null ) {
            count = conditions.count();
            for ( i = 0; i < count; i++ )
                if ( new Condition((String)conditions.elementAt(i)).ID().equals(condition.ID()) )
                    return true;

            return false;
        }

        return false;
    }

    /** Return the list of all conditions currently available. */
    public Vector availableConditions() {
        Vector systemConditions;
        Vector availableConditions;
        int i;
        int count;
        Vector conditions;

        // System conditions come first, followed by custom conditions, which are parsed anew from
        // their strings on each call.
        systemConditions = Filter.conditionList();

        availableConditions = new Vector();
        count = systemConditions.count();
        for ( i = 0; i < count; i++ )
            availableConditions.addElement(systemConditions.elementAt(i));

        conditions = (Vector) get("CustomConditions");
        if ( conditions != null ) {
            count = conditions.count();
            for ( i = 0; i < count; i++ )
                availableConditions.addElement(new Condition((String)conditions.elementAt(i)));
            return availableConditions;
        } else {
            return availableConditions;
        }
    }

    /** Set whether all filters should be disabled for this model. */
    public void setDisableAllFilters(boolean disableAllConditions) {
        setBooleanValue("DisableAllFilters", disableAllConditions);
    }

    /** Return whether all filters are disabled. */
    public boolean isAllFiltersDisabled() {
        return booleanValue("DisableAllFilters", false);
    }

    /** Return the current filter. */
    public Filter computeFilter() {
        Filter filter;
        Vector conditions;
        int i;
        int count;
        Condition condition;

        // With filters disabled the result is an empty Filter, whatever the lists hold.
        if ( isAllFiltersDisabled() )
            return new Filter();

        filter = new Filter();

        conditions = availableConditions();
        count = conditions.count();
        for ( i = 0; i < count; i++ ) {
            condition = (Condition) conditions.elementAt(i);

            // The CPU and memory lists hold condition IDs. A condition takes part only if its ID
            // is in at least one of them.
            if ( hasCPUCondition(condition.ID()) || hasMemoryCondition(condition.ID()) )
                filter.addCondition(condition,
                                    hasCPUCondition(condition.ID()),
                                    hasMemoryCondition(condition.ID()),
                                    "");
        }

        return filter;
    }

    /** Return the default classpath. */
    public Vector computeDefaultClasspath()
    {
        Preferences preferences = ((OptIt)Application.application()).preferences();
        Vector classpath;
        String classpathString;

        // Without a native implementation the CLASSPATH variable is not read and the default
        // classpath is empty. For example, "a.jar;b.jar" with ';' as path separator gives the
        // Vector ["a.jar", "b.jar"].
        if ( preferences.usesDefaultClasspath() )
            classpathString = Native.hasNativeImplementation ?
                              Native.getenv("CLASSPATH") :
                              null;
        else
            classpathString = preferences.classpath();

        // split the string into its path components
        if ( (classpathString != null) && (classpathString.length() > 0) )
            classpath = OptItUtil.componentsSeparatedBy(classpathString, File.pathSeparatorChar);
        else // no classpath given, return an empty Vector
            classpath = new Vector();

        return classpath;
    }

    /** Return the default sourcepath. */
    public Vector computeDefaultSourcePath()
    {
        Preferences preferences = ((OptIt)Application.application()).preferences();
        return preferences.sourceCodePath();
    }

    /** Return the textual representation of this settings model. */
    public String toString() {
        return h.toString();
    }
}
