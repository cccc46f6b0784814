/*
 * Exercises the settings editor, the filter and pattern editors, the preferences panel and the
 * start and open checks through the live GUI, all on one AlertApp created in start and shared by
 * the four tests. Commands go through send, which queues them for the UI thread as a control
 * would. Field edits run synchronously on the AWT thread through onUI, and each window change is
 * awaited with waitFor before the next step. Alerts never block: AlertApp stores every message, so
 * a test can check the latest with lastAlert. Settings reach disk through save and are checked by
 * reopening them in the editor or by reading the file with a new SettingsModel.
 */
package intuitive.optit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static intuitive.optit.LicensedApp.newHome;
import static intuitive.optit.LicensedApp.waitFor;

import intuitive.filter.Filter;

import java.awt.EventQueue;
import java.io.File;

import netscape.application.Application;
import netscape.application.Image;
import netscape.application.Target;
import netscape.util.Deserializer;
import netscape.util.Hashtable;
import netscape.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The settings editor, the filter and pattern editors and the preferences pages, driven through
 * the running profiler behind the licence: this test's LicensedApp subclass records the alerts
 * instead of showing them. Needs a display (xvfb-run -a).
 */
public class SettingsEditorTest {
    /**
     * Overrides runAlert so no modal dialog stops the tests; alerts keeps every message in the
     * order shown.
     */
    static class AlertApp extends LicensedApp {
        Vector alerts = new Vector();

        /** Records the message and answers "No" where there is a second choice, else "OK". */
        public int runAlert(Image image, String title, String message, String o1, String o2, String o3) {
            alerts.addElement(message);
            // The preferences test relies on this second-choice answer to drop the missing servlet
            // jar.
            return o2 != null ? 2 : 1;
        }
    }

    static AlertApp app;
    static File dir;

    /**
     * A body that may throw checked exceptions, so onUI blocks can call methods declaring them.
     */
    interface Step { void run() throws Exception; }

    /** Sends a command as a control would, later on the UI thread (it may open a modal window). */
    static void send(Target target, String command) {
        Application.application().performCommandLater(target, command, null);
    }

    /**
     * Runs the step on the AWT thread and waits for it; a checked exception is wrapped in
     * RuntimeException, which invokeAndWait then reports as an InvocationTargetException thrown
     * from here, failing the test.
     */
    static void onUI(Step step) throws Exception {
        EventQueue.invokeAndWait(() -> {
            try {
                step.run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Returns once the app's editor window is visible and its tmpModel is set, since tests read or
     * edit that model right away; newConfig, chooseProgram and open-<path> all open the editor
     * this way.
     */
    static SettingsEditor openEditor(String command) throws Exception {
        send(app, command);
        waitFor(() -> app.settingsEditor != null && app.settingsEditor.window.isVisible()
                && app.settingsEditor.tmpModel != null);
        return app.settingsEditor;
    }

    /**
     * Queues ok or cancel on the editor and waits for its window to close; the same editor object
     * is reopened later, as the start checks show.
     */
    static void close(SettingsEditor editor, String command) throws Exception {
        send(editor, command);
        waitFor(() -> !editor.window.isVisible());
    }

    /** Saves the current settings under a name, as Save does once Save as has named them. */
    static void save(File ois) throws Exception {
        app.settings().setFilename(ois.getPath());
        app.settings().clearIsNewModel();
        // saveConfig runs synchronously on the UI thread, so the file can be checked right after
        // it returns.
        onUI(() -> app.performCommand("saveConfig", null));
        assertTrue(ois.exists());
    }

    static String lastAlert() {
        // Alerts pile up across tests in the shared app, so only the latest one is compared.
        return (String) app.alerts.lastElement();
    }

    @BeforeClass public static void start() throws Exception {
        // The home folder from newHome is also where the tests write their settings files.
        dir = newHome().toFile();
        app = new AlertApp();
        Info info = LicensedApp.start(app);
        // Startup is complete once the info window has closed.
        waitFor(() -> !info.window.isVisible());
    }

    @AfterClass public static void stop() {
        app.stopRunning();
    }

    @Test public void settingsMadeInTheEditorAreSavedAndReopened() throws Exception {
        File ois = new File(dir, "demo.ois");
        // Each field change below is followed by its command, so the editor takes the value into
        // its model.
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
        // The chooser is held by the app and opens as its own window, so the test waits for it
        // before typing a path.
        waitFor(() -> app.sharedPathChooser != null && app.sharedPathChooser.window.isVisible());
        ClassPathChooser chooser = app.sharedPathChooser;
        onUI(() -> {
            chooser.selectedPath.setStringValue(dir.getPath());
            // transfert moves the typed path into the list, then ok closes the chooser.
            chooser.performCommand("transfert", null);
            chooser.performCommand("ok", null);
        });
        waitFor(() -> !chooser.window.isVisible());
        close(editor, "ok");
        // After ok the edited values are in the app's current settings.
        assertEquals("demo.Main", app.settings().program());

        save(ois);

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
        // Opening the file put it first in the recent settings list.
        assertEquals(ois.getPath(), app.preferences().MRUList().elementAt(0));

        // Cancel leaves the settings' VM properties as they were.
        String runtime = (String) app.settings().VMProperties().get("runtime");
        SettingsEditor edited = openEditor("chooseProgram");
        // The toggle picks whichever of classic and default differs from the stored value, so
        // cancel has a real change to discard.
        onUI(() -> edited.tmpModel.VMProperties().put("runtime", "classic".equals(runtime) ? "default" : "classic"));
        close(edited, "cancel");
        assertEquals(runtime, app.settings().VMProperties().get("runtime"));
    }

    @Test public void filterMadeInTheFilterEditorIsAppliedAndSaved() throws Exception {
        File ois = new File(dir, "filter.ois");
        SettingsEditor editor = openEditor("newConfig");
        FilterView filters = editor.filterView;
        // Tab 1 holds the filter view; it is selected before the view's newFilter command is sent.
        onUI(() -> editor.tabView.setSelectedTab(1));
        send(filters, "newFilter");
        waitFor(() -> filters.filterEditor != null && filters.filterEditor.window.isVisible());
        FilterEditor filterEditor = filters.filterEditor;
        onUI(() -> filterEditor.filterName.setStringValue("Demo classes"));
        send(filterEditor, "addPattern");
        waitFor(() -> filterEditor.patternEditor != null && filterEditor.patternEditor.window.isVisible());
        PatternEditor patternEditor = filterEditor.patternEditor;
        onUI(() -> patternEditor.pattern.setStringValue("demo.*"));
        send(patternEditor, "ok");
        waitFor(() -> !patternEditor.window.isVisible());
        send(filterEditor, "ok");
        waitFor(() -> !filterEditor.window.isVisible());
        close(editor, "ok");
        save(ois);

        // The saved file is read back with a new model, apart from the running app.
        SettingsModel read = new SettingsModel(ois.getPath());
        assertTrue(read.read());
        Filter filter = read.computeFilter();
        // The new filter is taken as the last condition, after any the fresh settings start with,
        // and both profilers must be on for it.
        int i = filter.conditionCount() - 1;
        assertEquals("Demo classes", filter.conditionAtIndex(i).name());
        assertEquals("demo.*", filter.conditionAtIndex(i).patternAtIndex(0));
        assertTrue(filter.isCPUProfilerEnabled(i) && filter.isMemoryProfilerEnabled(i));
    }

    @Test public void preferencesChangedInThePanelAreKeptAcrossRuns() throws Exception {
        send(app, "showPreferences");
        waitFor(() -> app.prefPanel != null && app.prefPanel.window.isVisible());
        PreferencesPanel panel = app.prefPanel;
        onUI(() -> {
            // Every page is shown with its values, from the last to the profiler's Startup page.
            for (int i = panel.popupOrder.count() - 1; i >= 0; i--) {
                panel.popup.selectItemAt(i);
                panel.performCommand("popupChanged", null);
                // On the Servlet page a jar path that does not exist is typed, which raises the
                // keep-this-setting alert when ok is pressed.
                if (panel.popupOrder.elementAt(i).equals("Servlet")) {
                    ((ServletPreferences) panel.contentView.prefView()).jsdkField.setStringValue(dir + "/missing.jar");
                }
            }
            ((StartupPreferences) panel.contentView.prefView()).defaultPage.selectItemAt(3);
            // The loop ends on page 0, Startup, where item 3 of the default page list was chosen
            // (stored as the Console class below); page 1 is the launch page holding the timeout.
            panel.popup.selectItemAt(1);
            panel.performCommand("popupChanged", null);
            ((LaunchPreferences) panel.contentView.prefView()).timeoutField.setIntValue(25);
            panel.performCommand("ok", null);
        });
        // A missing servlet runner jar is kept only when the user says so (the test says No).
        assertTrue(app.alerts.indexOf("The jar file specified does not exist.\nWould you like to keep this setting anyway?") != -1);

        // A new Preferences reads what ok stored; the servlet runner path is null because the
        // alert got the No answer.
        Preferences again = new Preferences();
        assertEquals(25, again.connectionTimeoutSeconds());
        assertEquals("intuitive.optit.Console", again.defaultPage());
        assertEquals(null, again.servletRunnerPath());
        // The recent snapshots list given as a parameter is a table of lists, as the program reads it.
        again.initFromParameters((Hashtable) Deserializer.deserializeObject("{MRUHash = {openSnapshot = (a.snp);};}"));
        assertEquals("a.snp", again.MRUListGeneric("openSnapshot").elementAt(0));
    }

    @Test public void badPathsAndAnEmptyMainClassAreRefused() throws Exception {
        // A working directory that does not exist is refused as soon as it is typed.
        SettingsEditor editor = openEditor("newConfig");
        String missing = new File(dir, "missing").getPath();
        onUI(() -> {
            editor.cwdField.setStringValue(missing);
            editor.performCommand("cwdChanged", null);
        });
        assertEquals("The directory " + missing + "\ndoes not exist.", lastAlert());
        close(editor, "ok");

        // Starting is refused, and the editor opens again for each fault.
        send(app, "startProcess");
        // startProcess reopens the same editor object, so waiting on its window works.
        waitFor(() -> editor.window.isVisible());
        // startsWith, since this alert may carry more text after the directory message.
        assertTrue(lastAlert().startsWith("The working directory " + missing + " does not exist."));
        onUI(() -> {
            editor.cwdField.setStringValue(dir.getPath());
            editor.performCommand("cwdChanged", null);
        });
        close(editor, "ok");
        send(app, "startProcess");
        waitFor(() -> editor.window.isVisible());
        assertEquals("Cannot start process.\nEdit the settings to setup which program should be debugged.", lastAlert());
        close(editor, "cancel");
        // No process was started, so the status is still 0.
        assertEquals(0, app.VMProcess().status());

        // Opening a settings file that is not there is refused with an alert.
        onUI(() -> app.performCommand("open-" + missing + ".ois", null));
        assertEquals(missing + ".ois does not exist", lastAlert());
    }
}
