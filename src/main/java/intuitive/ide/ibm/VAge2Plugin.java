package intuitive.ide.ibm;

import com.ibm.ivj.util.base.ToolData;
import com.ibm.ivj.util.base.ToolEnv;

import intuitive.remote.Controller;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import netscape.util.Deserializer;
import netscape.util.Hashtable;

/**
 * The plugin inside VisualAge. VAge2Daemon hands it each connection of a tool: it reads the
 * tool's one line, "COMMAND" or "COMMAND|options" (a serialized table laid out as
 * BasePlugin.parameters), performs it on the Controller that all connections share, and answers
 * "OK" or "KO".
 */
public class VAge2Plugin implements Runnable {
    static Controller control;
    Socket socket;

    public VAge2Plugin(Socket socket) {
        this.socket = socket;
    }

    public void run() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            String line = in.readLine();
            if (line != null)
                out.println(perform(line) ? "OK" : "KO");
        } catch (IOException e) {
            System.out.println("Plugin error " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                System.out.println("Plugin error " + e);
            }
        }
    }

    static synchronized boolean perform(String line) {
        int bar = line.indexOf('|');
        String command = bar < 0 ? line : line.substring(0, bar);
        Hashtable options = bar < 0 ? null : (Hashtable) Deserializer.deserializeObject(line.substring(bar + 1));
        if (control == null) {
            control = new Controller();
            control.setOILocation(profilerLocation());
            control.setOIExecutable("OptimizeIt.exe");
        }
        if (command.equals(VAge2Daemon.START_GUI))
            return control.startController() && control.startGUI();
        if (command.equals(VAge2Daemon.STOP_GUI))
            return control.stopGUI();
        if (command.equals(VAge2Daemon.TO_FRONT))
            return control.moveToFront();
        if (command.equals(VAge2Daemon.SET_PARAM))
            return options != null && control.setParameters(options);
        if (command.equals(VAge2Daemon.START_PROFILING))
            return (options == null || control.setParameters(options)) && control.startProfiling();
        if (command.equals(VAge2Daemon.STOP_PROFILING))
            return control.stopProfiling();
        System.out.println("Unknown command " + command);
        return false;
    }

    /**
     * Ends the tool unless the workspace knows the profiler's installation: the tool option
     * OILocation, written by the setup wizard, naming a directory that holds lib/optit.jar.
     */
    public static void exitIfcantRunPlugin() {
        if (profilerLocation() == null) {
            System.out.println("The profiler is not set up for this workspace: run its Visual Age wizard.");
            System.exit(1);
        }
    }

    static String profilerLocation() {
        ToolData location = ToolEnv.connectToWorkspace().getToolOptions("OILocation");
        String dir = location == null ? null : (String) location.getData();
        if (dir == null || !new File(dir, "lib" + File.separator + "optit.jar").isFile())
            return null;
        return dir;
    }
}
