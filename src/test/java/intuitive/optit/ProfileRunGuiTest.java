package intuitive.optit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import intuitive.optit.profiler.App;
import intuitive.optit.profiler.InstanceCount;
import intuitive.optit.profiler.InstanceCountInfo;

import java.awt.EventQueue;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

import netscape.application.Application;
import netscape.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * Behind the licence, the GUI starts a program of settings made in code under the agent on this
 * machine's VM; its output reaches the Console and the heap page counts its instances. Needs a
 * display (xvfb-run -a).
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
            preferences.setUsesDefaultVM(false);
            preferences.setJDKLocation(System.getProperty("java.home"));
            return preferences;
        }
    }

    interface Condition { boolean holds() throws Exception; }

    static void waitFor(Condition condition) throws Exception {
        for (int i = 0; i < 300 && !condition.holds(); i++)
            Thread.sleep(100);
        assertTrue(condition.holds());
    }

    LicensedApp app;

    static int liveCount(InstanceCount page, String name) {
        for (int i = 0; i < page.rowCount(null); i++)
            if (name.equals(page.dataForRow(null, i, "name")))
                return ((InstanceCountInfo) page.dataForRow(null, i, "instanceCount")).instanceCount();
        return -1;
    }

    @Test
    public void startedProgramShowsItsOutputAndInstances() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        Path dir = Files.createTempDirectory("prog");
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
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }

        app = new LicensedApp();
        new Thread(app::run).start();
        waitFor(() -> app.infoPanel != null && app.infoPanel.window.isVisible());
        Application.application().performCommandLater(app.infoPanel, "hide", null);
        waitFor(() -> app.mainWindow.isVisible() && app.currentView() instanceof InstanceCount);

        int agentPort = port;
        EventQueue.invokeAndWait(() -> {
            SettingsModel settings = app.settings;
            settings.setApplication();
            settings.setApplicationClass("Prog");
            settings.setApplicationWD(dir.toString());
            Vector classpath = new Vector();
            classpath.addElement(dir.toString());
            settings.setClasspath(classpath);
            settings.setShouldUseConsole(false);
            settings.setPortNumber(agentPort);
        });
        Application.application().performCommandLater(app, "startProcess", null);

        VMProcess process = app.VMProcess();
        waitFor(() -> process.status() == VMProcess.STATUS_RUNNING);
        InstanceCount heap = (InstanceCount) app.currentView();
        waitFor(() -> liveCount(heap, "Prog$Thing") == 777);
        waitFor(() -> app.console().console.string().indexOf("hello from Prog") >= 0);
        assertTrue(app.processStatus.stringValue(), app.processStatus.stringValue().toLowerCase().indexOf("running") >= 0);

        process.quit();
        waitFor(() -> process.status() == VMProcess.STATUS_IDLE);
    }

    @After
    public void stop() {
        if (app != null)
            app.stopRunning();
    }
}
