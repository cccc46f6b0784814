package intuitive.optit;

import static org.junit.Assert.assertTrue;

import intuitive.optit.profiler.App;

import java.awt.EventQueue;
import java.nio.file.Files;
import java.nio.file.Path;

import netscape.application.Application;
import netscape.util.Vector;

/**
 * For the GUI tests only: the profiler behind the licence (the expiry check skipped, preferences
 * that skip the first-run wizard and the startup dialog), which tests subclass for their own
 * overrides; and what they share: waitFor, a home of their own, the start past the Info panel.
 */
public class LicensedApp extends App {
    boolean versionExpired() {
        return false;
    }

    protected Preferences allocatePreferences() {
        return firstRunSkipped(super.allocatePreferences());
    }

    static Preferences firstRunSkipped(Preferences preferences) {
        preferences.setBooleanValue("FirstTime", false);
        preferences.setStartupOpen("none");
        return preferences;
    }

    interface Condition { boolean holds() throws Exception; }

    static void waitFor(Condition condition) throws Exception {
        for (int i = 0; i < 300 && !condition.holds(); i++)
            Thread.sleep(100);
        assertTrue(condition.holds());
    }

    /** Sets user.home to a new directory. */
    static Path newHome() throws Exception {
        Path home = Files.createTempDirectory("home");
        System.setProperty("user.home", home.toString());
        return home;
    }

    /** Settings, made on the UI thread, that run the class main of dir without console, the agent on port. */
    void runSettings(String main, Path dir, int port) throws Exception {
        EventQueue.invokeAndWait(() -> {
            settings.setApplication();
            settings.setApplicationClass(main);
            settings.setApplicationWD(dir.toString());
            Vector classpath = new Vector();
            classpath.addElement(dir.toString());
            settings.setClasspath(classpath);
            settings.setShouldUseConsole(false);
            settings.setPortNumber(port);
        });
    }

    /** Runs the GUI and closes the Info panel it shows first (its close button sends "hide"). */
    static Info start(OptIt app) throws Exception {
        new Thread(app::run).start();
        waitFor(() -> app.infoPanel != null && app.infoPanel.window.isVisible());
        Info info = app.infoPanel;
        Application.application().performCommandLater(info, "hide", null);
        return info;
    }
}
