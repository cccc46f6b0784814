package intuitive.ide.ibm;

import com.ibm.ivj.util.base.IvjException;
import com.ibm.ivj.util.base.ToolEnv;
import com.ibm.ivj.util.base.Workspace;

import netscape.util.Hashtable;
import netscape.util.Vector;

/**
 * Start profiling, VisualAge 2.0 plugin. VisualAge runs the tool with the menu's selection type
 * and the selected element: "-c" and a class, "-p" and a package, "-P" and a project. The program
 * runs from the export directory; its parameters are laid out as BasePlugin.parameters, from the
 * tool options that VAge2Options and VAgeJ2Options store.
 */
public class VAge2StartProfiling {

    /**
     * Starts the application.
     * @param args an array of command-line arguments
     */
    public static void main(java.lang.String[] args) {
        VAge2Plugin.exitIfcantRunPlugin();
        // Profiling is only started once START_GUI reports success.
        if (VAge2Daemon.sendMessage(VAge2Daemon.START_GUI, null))
            VAge2Daemon.sendMessage(VAge2Daemon.START_PROFILING, parameters(args));
    }

    static Hashtable parameters(String[] args) {
        Workspace ws = ToolEnv.connectToWorkspace();
        String exportDir = option(ws, "ExportDir", "");
        Vector path = new Vector();
        path.addElement(exportDir);

        Hashtable program = new Hashtable();
        program.put("programType", "application");
        // Only a class selection names the program; for a package or a project the user picks it
        // in the settings.
        program.put("applicationClass", args.length > 1 && args[0].equals("-c") ? args[1] : "");
        program.put("ApplicationCWD", exportDir);
        program.put("extraJavaParameters", "");
        program.put("extraProgramParameters", "");
        program.put("classpath", path);
        program.put("sourcepath", path);
        program.put("pauseProgramAfterLaunch", flag(ws, "PauseOption"));
        program.put("disableMemoryProfiler", flag(ws, "DisableMemoryProfilerOption"));
        program.put("vmCannotExit", flag(ws, "VMCantExitOption"));
        program.put("openConsole", flag(ws, "ConsoleOption"));
        program.put("enableAuditAPI", flag(ws, "EnableAPIOption"));
        program.put("autoStartCPUProfiler", "false");

        Hashtable params = new Hashtable();
        params.put("DefaultProgram", program);
        params.put("PrependsCorePackages", flag(ws, "PrependOption"));
        params.put("DefaultPortNumber", option(ws, "PortNumberOption", "1470"));
        // The tool option is in seconds, the parameter in milliseconds.
        params.put("ConnectionTimeout", String.valueOf(Integer.parseInt(option(ws, "TimeoutOption", "10")) * 1000));
        return params;
    }

    /** A stored option, or byDefault when it is missing. */
    static String option(Workspace ws, String key, String byDefault) {
        try {
            if (ws.testToolOptions(key))
                return (String) ws.getToolOptions(key).getData();
        } catch (IvjException e) {
            System.out.println("StartProfiling, error while testing tool options : " + e);
        }
        return byDefault;
    }

    /** The options windows store a checked box as "true" and clear an unchecked one. */
    static String flag(Workspace ws, String key) {
        return String.valueOf(option(ws, key, "false").equals("true"));
    }
}
