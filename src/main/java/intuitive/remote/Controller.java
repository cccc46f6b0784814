/*
 * Starts and drives a profiler GUI in one of two modes. In subprocess mode, a CommandServer is
 * started first, then a child process is launched that connects back to it. In in-process mode, an
 * App runs on its own thread. Commands are sent as RemoteMessages, over the socket or through the
 * App's command listener. Subprocess mode needs startController before startGUI. Observer
 * callbacks keep the running flag in step with the in-process App.
 */
package intuitive.remote;

import intuitive.optit.Native;
import intuitive.optit.OptIt;
import intuitive.optit.profiler.App;

import java.io.File;

import netscape.application.Application;
import netscape.application.ApplicationObserver;
import netscape.application.View;
import netscape.application.Window;
import netscape.util.Hashtable;

public class Controller implements ApplicationObserver {

    public static String START_GUI = "start_gui";
    public static String STOP_GUI = "stop_gui";
    public static String START_PROFILING = "start_profiling";
    public static String STOP_PROFILING = "stop_profiling";
    public static String PAUSE_PROFILING = "pause_profiling";
    public static String SET_PARAMS = "setParams";
    public static String SET_PRJ_NAME = "set_prjName";
    public static String ATTACH = "attach";
    public static String TO_FRONT = "toFront";

    boolean running;
    boolean usingSubProcess;
    String oiLocation;
    String oiExecutable;
    String hostname = "localhost";
    /**
     * In milliseconds. Both the server-start wait and the child-connect wait use it.
     */
    long timeout = 10000; // 10s
    App app;
    CommandServer cmdServer;
    Thread optitRunner;

    public Controller() {
        this(false);
    }

    public Controller(boolean usingSubProcess) {
        this.usingSubProcess = usingSubProcess;
        running = false;
    }

    /**
     * In-process mode needs no server. A server that already exists is reused.
     */
    public boolean startController() {
        if (!isUsingSubProcess())
            return true;

        if (cmdServer != null) {
            return true;
        }

        cmdServer = new CommandServer();
        cmdServer.start();
        long now = System.currentTimeMillis();
        // This polls every 100 ms, so the default of 10000 allows about 100 checks.
        while (!cmdServer.isStarted() && System.currentTimeMillis() - now < timeout) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
        if (cmdServer.isStarted())
            return true;
        else {
            // Dropping the server lets a later call start a fresh one.
            cmdServer = null;
            return false;
        }
    }

    public void setOILocation(String location) {
        oiLocation = location;
        // The location is also published in a static field on OptIt.
        OptIt.pluginOptimizeItDirectory = oiLocation;
    }

    public void setOIExecutable(String executable) {
        oiExecutable = executable;
    }

    public void setTimeOut(long timeout) {
        this.timeout = timeout;
    }

    public boolean startGUI() {
        if (isRunning())
            return true;

        if (isUsingSubProcess()) {
            if (oiLocation == null || oiExecutable == null)
                return false;
            if (cmdServer == null)
                return false;
            // A server that never started is discarded, so startController must be called again
            // before retrying.
            if (!cmdServer.isStarted()) {
                cmdServer.stop();
                cmdServer = null;
                return false;
            }
            // The child is given this host and the server's port so it can connect back; the path
            // is quoted so it may contain spaces. After launch this returns true only once the
            // child has connected, and false if it has not connected within the timeout.
            if (!Native.executeProcess("\"" + oiLocation + File.separatorChar
                                       + oiExecutable + "\" -- -rmhost " +
                                       hostname + " -rmport " +
                                       cmdServer.port(), 0, oiLocation))
                return false;

            // wait until the optit user interface is connected
            long now = System.currentTimeMillis();
            while (!cmdServer.isConnected() && System.currentTimeMillis() - now < timeout) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
            if (!cmdServer.isConnected())
                return false;
        } else {
            // The App runs on a separate thread so startGUI returns. Registering as observer lets
            // the App's start and stop events update running.
            app = new App();
            app.enableRemoteControl();
            app.addObserver(this);
            optitRunner = new Thread() {

                    public void run() {
                        app.run();
                    }
                };
            optitRunner.start();
        }

        // In in-process mode this is set right away, possibly before the App thread has started.
        setRunning(true);
        return true;
    }

    public void applicationDidPause(Application app) {
    }

    public void applicationDidResume(Application app) {
    }

    public void applicationDidStart(Application app) {
        setRunning(true);
    }

    public void applicationDidStop(Application app) {
        setRunning(false);
        // The observer is removed once the App stops.
        app.removeObserver(this);
    }

    public void currentDocumentDidChange(Application app, Window window) {
    }

    public void focusDidChange(Application app, View view) {
    }

    public boolean stopGUI() {
        if (!isRunning())
            return true;

        // QUIT goes out before teardown because sendCommand requires isRunning().
        boolean ret = sendCommand(RemoteMessage.QUIT, null);

        if (!isUsingSubProcess()) {
            app = null;
            optitRunner.interrupt();
            optitRunner = null;
        }

        setRunning(false);

        return ret;
    }

    public boolean setParameters(Hashtable ht) {
        return sendCommand(RemoteMessage.SET_PARAMS, ht);
    }

    public boolean startProfiling() {
        // The GUI is brought to the front first; if that send fails, the start command is not
        // sent.
        if (!moveToFront())
            return false;
        if (!sendCommand(RemoteMessage.START_PROFILING, ""))
            return false;
        return true;
    }

    public boolean stopProfiling() {
        if (!moveToFront())
            return false;
        if (!sendCommand(RemoteMessage.STOP_PROFILING, ""))
            return false;
        return true;
    }

    public boolean pauseProfiling() {
        return sendCommand(RemoteMessage.PAUSE_PROFILING, "");
    }

    public boolean setProjectName(String name) {
        return sendCommand(RemoteMessage.SET_PRJ_NAME, name);
    }

    public boolean attach() {
        return sendCommand(RemoteMessage.ATTACH, "");
    }

    public boolean moveToFront() {
        return sendCommand(RemoteMessage.TO_FRONT, "");
    }

    /**
     * Builds a RemoteMessage from id and arg, for example (START_PROFILING, ""). A failed socket
     * send, or a missing App, marks the GUI as not running.
     */
    public boolean sendCommand(int id, Object arg) {
        if (!isRunning())
            return false;

        RemoteMessage m = new RemoteMessage(id, arg);
        if (isUsingSubProcess()) {
            if (!cmdServer.send(m)) {
                setRunning(false);
                return false;
            }
            return true;
        } else {
            if (app != null) {
                app.commandListener().processCommand(m);
                return true;
            } else {
                setRunning(false);
                return false;
            }
        }
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public boolean isRunning() {
        // In subprocess mode, a lost child connection reads as not running even while the flag is
        // still true.
        if (isUsingSubProcess()) {
            if (!running || cmdServer == null || !cmdServer.isConnected())
                return false;
            return true;
        } else
            return running;
    }

    public void setUsingSubProcess(boolean usingSubProcess) {
        // The running GUI is stopped before the mode changes, since later commands would take the
        // other route.
        if (this.usingSubProcess != usingSubProcess) {

            if (isRunning()) {
                stopGUI();
                setRunning(false);
            }
            this.usingSubProcess = usingSubProcess;
        }
    }

    public boolean isUsingSubProcess() {
        return usingSubProcess;
    }

}
