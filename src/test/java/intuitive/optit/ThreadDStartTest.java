package intuitive.optit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import intuitive.optit.threadd.ThreadD;

import java.nio.file.Files;

import netscape.application.Application;
import netscape.application.Menu;
import netscape.application.MenuItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the thread debugger GUI as ThreadD.main does, behind the licence: this test's subclass
 * skips the expiry check, and its preferences skip the first-run wizard and the startup dialog.
 * Needs a display (xvfb-run -a).
 */
public class ThreadDStartTest {
    static class LicensedThreadD extends ThreadD {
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

    static LicensedThreadD app;

    interface Condition { boolean holds(); }

    static void waitFor(Condition condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.holds(); i++)
            Thread.sleep(100);
        assertTrue(condition.holds());
    }

    @BeforeClass public static void start() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        app = new LicensedThreadD();
        new Thread(app::run).start();
        waitFor(() -> app.infoPanel != null && app.infoPanel.window.isVisible());
        Application.application().performCommandLater(app.infoPanel, "hide", null);
        waitFor(() -> app.infoPanel == null);
    }

    @AfterClass public static void stop() {
        app.stopRunning();
    }

    static MenuItem item(String command) {
        Menu bar = app.mainWindow.menuView().menu();
        for (int i = 0; i < bar.itemCount(); i++) {
            Menu menu = bar.itemAt(i).submenu();
            for (int j = 0; menu != null && j < menu.itemCount(); j++)
                if (command.equals(menu.itemAt(j).command()))
                    return menu.itemAt(j);
        }
        return null;
    }

    @Test public void mainWindowShowsTheConsoleAndItsMenusReachHandlers() throws Exception {
        assertTrue(app.mainWindow.isVisible());
        assertTrue(app.currentView() instanceof Console);
        // File > Open opens settings as the profiler's does; Info > About shows the Info panel.
        assertTrue(app.canPerformCommand(item("open").command()));
        Application.application().performCommandLater(app, item("showInfo").command(), null);
        waitFor(() -> app.infoPanel != null && app.infoPanel.window.isVisible());
        Application.application().performCommandLater(app.infoPanel, "hide", null);
        waitFor(() -> !app.infoPanel.window.isVisible());
        // The thread debugger keeps its default page apart from the profiler's.
        app.preferences().setDefaultPage("intuitive.optit.Console");
        assertEquals("intuitive.optit.Console", app.preferences().values.get("ThreadDDefaultPage"));
    }
}
