package intuitive.optit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import intuitive.optit.profiler.App;
import intuitive.optit.profiler.InstanceCount;
import intuitive.optit.profiler.InstanceCountInfo;
import intuitive.optit.profiler.VMInfo;
import intuitive.optit.profiler.VMInfoDisplayInspector;

import java.awt.EventQueue;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

import netscape.application.Application;
import netscape.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Behind the licence, the GUI runs programs under the agent on this machine's VM: started from
 * settings made in code, or attached with the Attach panel. Needs a display (xvfb-run -a).
 */
public class ProfileRunGuiTest {
    static class LicensedApp extends App {
        boolean versionExpired() {
            return false;
        }

        protected Preferences allocatePreferences() {
            Preferences preferences = super.allocatePreferences();
            preferences.setBooleanValue("FirstTime", false);
            preferences.setStartupOpen("none");
            return preferences;
        }
    }

    interface Condition { boolean holds() throws Exception; }

    static void waitFor(Condition condition) throws Exception {
        for (int i = 0; i < 300 && !condition.holds(); i++)
            Thread.sleep(100);
        assertTrue(condition.holds());
    }

    static LicensedApp app;
    static Path dir;

    static int freePort() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    static int liveCount(InstanceCount page, String name) {
        for (int i = 0; i < page.rowCount(null); i++)
            if (name.equals(page.dataForRow(null, i, "name")))
                return ((InstanceCountInfo) page.dataForRow(null, i, "instanceCount")).instanceCount();
        return -1;
    }

    static void command(String name) {
        Application.application().performCommandLater(app, name, null);
    }

    @BeforeClass public static void start() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        dir = Files.createTempDirectory("prog");
        Files.write(dir.resolve("Prog.java"), (
            "public class Prog {\n" +
            "  static class Thing {}\n" +
            "  static Object[] kept = new Object[777];\n" +
            "  public static void main(String[] args) throws Exception {\n" +
            "    for (int i = 0; i < kept.length; i++) kept[i] = new Thing();\n" +
            "    System.out.println(\"hello from Prog\");\n" +
            "    Thread.sleep(60000);\n" +
            "  }\n" +
            "}\n").getBytes());
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-d", dir.toString(), dir.resolve("Prog.java").toString()));
        app = new LicensedApp();
        new Thread(app::run).start();
        waitFor(() -> app.infoPanel != null && app.infoPanel.window.isVisible());
        Application.application().performCommandLater(app.infoPanel, "hide", null);
        waitFor(() -> app.mainWindow.isVisible() && app.currentView() instanceof InstanceCount);
    }

    @AfterClass public static void stop() {
        app.stopRunning();
    }

    @Test
    public void startedProgramShowsItsOutputHeapAndVMInfo() throws Exception {
        int port = freePort();
        EventQueue.invokeAndWait(() -> {
            SettingsModel settings = app.settings;
            settings.setApplication();
            settings.setApplicationClass("Prog");
            settings.setApplicationWD(dir.toString());
            Vector classpath = new Vector();
            classpath.addElement(dir.toString());
            settings.setClasspath(classpath);
            settings.setShouldUseConsole(false);
            settings.setPortNumber(port);
        });
        command("showMemory");
        command("startProcess");

        // A process that has run is replaced by a new one at the next start.
        waitFor(() -> app.VMProcess().status() == VMProcess.STATUS_RUNNING);
        VMProcess process = app.VMProcess();
        InstanceCount heap = (InstanceCount) app.currentView();
        waitFor(() -> liveCount(heap, "Prog$Thing") == 777);
        waitFor(() -> app.console().console.string().indexOf("hello from Prog") >= 0);
        assertEquals("Virtual machine running", app.processStatus.stringValue());

        command("showVMInfo");
        command("showInspector");
        waitFor(() -> app.currentView() instanceof VMInfo && ((VMInfo) app.currentView()).gcChartEnabled());
        waitFor(() -> app.inspector().inspectorView() instanceof VMInfoDisplayInspector);
        command("runGarbageCollector");

        process.quit();
        waitFor(() -> process.status() == VMProcess.STATUS_IDLE);
    }

    @Test
    public void attachPanelAttachesToAnAgentStartedByHand() throws Exception {
        int port = freePort();
        String lib = new File("target/optit/lib").getAbsolutePath();
        ProcessBuilder builder = new ProcessBuilder("java", "-cp",
                lib + "/optit.jar" + File.pathSeparator + dir, "intuitive.audit.Audit",
                "-port", "" + port, "-pause", "Prog");
        builder.environment().put("LD_LIBRARY_PATH", lib);
        builder.redirectErrorStream(true).redirectOutput(dir.resolve("agent.log").toFile());
        Process agent = builder.start();
        try {
            command("attach");
            waitFor(() -> app.attachPanel != null && app.attachPanel.window.isVisible());
            EventQueue.invokeAndWait(() -> app.attachPanel.portNumber.setIntValue(port));
            Application.application().performCommandLater(app.attachPanel, "attach", null);

            waitFor(() -> app.VMProcess().status() == VMProcess.STATUS_PAUSED);
            VMProcess process = app.VMProcess();
            command("pauseProcess");  // the toolbar's pause button resumes a paused program
            waitFor(() -> process.status() == VMProcess.STATUS_RUNNING);
            command("showMemory");
            waitFor(() -> liveCount((InstanceCount) app.currentView(), "Prog$Thing") == 777);
            process.quit();
            waitFor(() -> process.status() == VMProcess.STATUS_IDLE && !agent.isAlive());
        } finally {
            agent.destroyForcibly();
        }
    }
}
