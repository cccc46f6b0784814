package intuitive.optit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import intuitive.optit.profiler.App;
import intuitive.optit.profiler.InstanceCount;

import java.awt.EventQueue;
import java.nio.file.Files;

import netscape.application.Application;
import netscape.application.Menu;
import netscape.application.MenuItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the profiler GUI as App.main does, with a parameters string, behind the licence: this
 * test's subclass skips the expiry check, and its preferences skip the first-run wizard and the
 * startup dialog. Needs a display (xvfb-run -a).
 */
public class AppStartTest {
    static class LicensedApp extends App {
        volatile boolean startRequested;

        boolean versionExpired() {
            return false;
        }

        protected Preferences allocatePreferences() {
            Preferences preferences = super.allocatePreferences();
            preferences.setBooleanValue("FirstTime", false);
            preferences.setStartupOpen("none");
            return preferences;
        }

        public void startProcess() {
            startRequested = true;
        }
    }

    static LicensedApp app;

    interface Condition { boolean holds(); }

    static void waitFor(Condition condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.holds(); i++)
            Thread.sleep(100);
        assertTrue(condition.holds());
    }

    @BeforeClass public static void start() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        app = new LicensedApp();
        app.setParametersFromString("{action = start;}");
        new Thread(app::run).start();
        // The demo Info panel comes first; its close button sends "hide".
        waitFor(() -> app.infoPanel != null && app.infoPanel.window.isVisible());
        Application.application().performCommandLater(app.infoPanel, "hide", null);
    }

    @AfterClass public static void stop() {
        app.stopRunning();
    }

    @Test public void mainWindowShowsPagesAndMenusReachTheirHandlers() throws Exception {
        waitFor(() -> app.startRequested);
        assertTrue(app.mainWindow.isVisible());
        assertTrue(app.currentView() instanceof InstanceCount);
        MenuItem console = null;
        Menu bar = app.mainWindow.menuView().menu();
        for (int i = 0; i < bar.itemCount(); i++) {
            Menu menu = bar.itemAt(i).submenu();
            for (int j = 0; menu != null && j < menu.itemCount(); j++)
                if ("showConsole".equals(menu.itemAt(j).command()))
                    console = menu.itemAt(j);
        }
        assertNotNull(console);
        MenuItem item = console;
        EventQueue.invokeAndWait(() -> item.target().performCommand(item.command(), item));
        assertTrue(app.currentView() instanceof Console);
        assertEquals("Console", app.browserTitleField.stringValue());
    }

    @Test public void parametersActionReachesTheApp() throws Exception {
        waitFor(() -> app.startRequested);
        assertEquals("start", app.parameters().get("action"));
    }
}
