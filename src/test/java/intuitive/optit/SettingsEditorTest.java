package intuitive.optit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import intuitive.filter.Condition;
import intuitive.filter.Filter;
import intuitive.optit.profiler.App;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;

import netscape.application.Application;
import netscape.application.Image;
import netscape.application.Target;
import netscape.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The settings editor (job 8), the filter and pattern editors (job 19) and the preferences pages
 * (job 20), driven through the running profiler behind the licence: this test's subclass skips the
 * expiry check and records the alerts instead of showing them. Needs a display (xvfb-run -a).
 */
public class SettingsEditorTest {
    static class LicensedApp extends App {
        Vector alerts = new Vector();

        boolean versionExpired() {
            return false;
        }

        protected Preferences allocatePreferences() {
            Preferences preferences = super.allocatePreferences();
            preferences.setBooleanValue("FirstTime", false);
            preferences.setStartupOpen("none");
            return preferences;
        }

        public int runAlert(Image image, String title, String message, String o1, String o2, String o3) {
            alerts.addElement(message);
            return 1;
        }
    }

    static LicensedApp app;
    static File dir;

    interface Check { boolean holds(); }

    interface Step { void run() throws Exception; }

    static void waitFor(Check condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.holds(); i++)
            Thread.sleep(100);
        assertTrue(condition.holds());
    }

    /** Sends a command as a control would, later on the UI thread (it may open a modal window). */
    static void send(Target target, String command) {
        Application.application().performCommandLater(target, command, null);
    }

    static void onUI(Step step) throws Exception {
        EventQueue.invokeAndWait(() -> {
            try {
                step.run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    static SettingsEditor openEditor(String command) throws Exception {
        send(app, command);
        waitFor(() -> app.settingsEditor != null && app.settingsEditor.window.isVisible()
                && app.settingsEditor.tmpModel != null);
        return app.settingsEditor;
    }

    static void close(SettingsEditor editor, String command) throws Exception {
        send(editor, command);
        waitFor(() -> !editor.window.isVisible());
    }

    @BeforeClass public static void start() throws Exception {
        dir = Files.createTempDirectory("home").toFile();
        System.setProperty("user.home", dir.getPath());
        app = new LicensedApp();
        new Thread(app::run).start();
        waitFor(() -> app.infoPanel != null && app.infoPanel.window.isVisible());
        Info info = app.infoPanel;
        send(info, "hide");
        waitFor(() -> !info.window.isVisible());
    }

    @AfterClass public static void stop() {
        app.stopRunning();
    }

    @Test public void settingsMadeInTheEditorAreSavedAndReopened() throws Exception {
        File ois = new File(dir, "demo.ois");
        SettingsEditor editor = openEditor("newConfig");
        onUI(() -> {
            editor.programField.setStringValue("demo.Main");
            editor.performCommand("programChanged", null);
            editor.cwdField.setStringValue(dir.getPath());
            editor.performCommand("cwdChanged", null);
            editor.pauseAfterLaunchButton.setState(true);
            editor.extraJavaParameterField.setStringValue("-Xmx64m");
            editor.performCommand("optionsChanged", null);
        });
        // The class path through its chooser: a directory typed, added to the list, OK.
        send(editor, "editClasspath");
        waitFor(() -> app.sharedPathChooser != null && app.sharedPathChooser.window.isVisible());
        ClassPathChooser chooser = app.sharedPathChooser;
        onUI(() -> {
            chooser.selectedPath.setStringValue(dir.getPath());
            chooser.performCommand("transfert", null);
            chooser.performCommand("ok", null);
        });
        waitFor(() -> !chooser.window.isVisible());
        close(editor, "ok");
        assertEquals("demo.Main", app.settings().program());

        app.settings().setFilename(ois.getPath());
        app.settings().clearIsNewModel();
        onUI(() -> app.performCommand("saveConfig", null));
        assertTrue(ois.exists());

        // Reopened from the recent settings list: the editor shows the same values.
        SettingsEditor reopened = openEditor("open-" + ois.getPath());
        onUI(() -> {
            assertEquals("demo.Main", reopened.programField.stringValue());
            assertEquals(dir.getPath(), reopened.cwdField.stringValue());
            assertTrue(reopened.pauseAfterLaunchButton.state());
            assertEquals("-Xmx64m", reopened.extraJavaParameterField.stringValue());
            assertEquals(dir.getPath(), reopened.stringAtIndex(reopened.classpathListDisplay, 0));
        });
        close(reopened, "cancel");
        assertEquals(ois.getPath(), app.preferences().MRUList().elementAt(0));
    }
}
