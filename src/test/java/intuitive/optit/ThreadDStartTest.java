/*
 * Starts one licensed thread debugger for the whole class, waits until it has no Info panel, then
 * drives it by queuing menu commands with performCommandLater and polling their effects with
 * waitFor. The first test finds menu items by their command, opens and closes the Info and
 * Preferences panels, and checks where the default page is stored. The second compiles a looping
 * program, fills the settings editor as File > New would, then starts, pauses, resumes and stops
 * the program while reading the console text. Every alert title from either test goes into the one
 * alerts list.
 */
package intuitive.optit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static intuitive.audit.AgentSupport.compile;
import static intuitive.audit.AgentSupport.freePort;
import static intuitive.optit.LicensedApp.newHome;
import static intuitive.optit.LicensedApp.waitFor;

import intuitive.optit.threadd.ThreadD;
import intuitive.optit.threadd.ThreadDSettingsEditor;

import java.awt.EventQueue;
import java.nio.file.Path;

import netscape.application.Application;
import netscape.application.Menu;
import netscape.application.MenuItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the thread debugger GUI as ThreadD.main does, behind the licence: this test's subclass
 * skips the expiry check, answers alerts with their default button, and its preferences skip the
 * first-run wizard and the startup dialog and name this VM.
 * Needs a display (xvfb-run -a).
 */
public class ThreadDStartTest {
    /**
     * Keeps startup and the tests from waiting on anyone: the expiry check always passes and every
     * alert returns at once.
     */
    static class LicensedThreadD extends ThreadD {
        /**
         * Returning false means the expiry check never stops startup.
         */
        boolean versionExpired() {
            return false;
        }

        protected Preferences allocatePreferences() {
            // firstRunSkipped is applied to the base preferences before the VM is set, so the
            // wizard and startup dialog are skipped and programs run on the JDK at java.home, the
            // one running this test.
            Preferences preferences = LicensedApp.firstRunSkipped(super.allocatePreferences());
            // As the Java setup wizard leaves them: this VM.
            preferences.setUsesDefaultVM(false);
            preferences.setJDKLocation(System.getProperty("java.home"));
            return preferences;
        }

        /** Answers every alert with its default button, and keeps their titles. */
        public int runAlert(netscape.application.Image image, String title, String message, String opt1,
                            String opt2, String opt3) {
            // The title is recorded before answering, so a test can check afterwards which alerts
            // appeared and in what order.
            alerts.add(title);
            // The value 1 is returned for every alert, whatever its options.
            return 1;
        }
    }

    /**
     * A CopyOnWriteArrayList because runAlert runs on the application's thread while the test
     * thread reads the list; it lives for the whole class, so titles from both tests build up
     * here.
     */
    static final java.util.List<String> alerts = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * Created once in start and stopped in stop; both tests use this same instance.
     */
    static LicensedThreadD app;

    @BeforeClass public static void start() throws Exception {
        newHome();
        app = new LicensedThreadD();
        LicensedApp.start(app);
        // Tests begin only once no Info panel object exists; the first test then expects showInfo
        // to create one.
        waitFor(() -> app.infoPanel == null);
    }

    @AfterClass public static void stop() {
        app.stopRunning();
    }

    /**
     * Searches one level deep: each top-level item's submenu is scanned for an item with this
     * exact command; the result is null when none matches, so callers' item(...).command() would
     * throw.
     */
    static MenuItem item(String command) {
        Menu bar = app.mainWindow.menuView().menu();
        for (int i = 0; i < bar.itemCount(); i++) {
            Menu menu = bar.itemAt(i).submenu();
            // menu != null skips top-level items that have no submenu.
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
        // performCommandLater only queues the command, so its effect is waited for rather than
        // asserted at once.
        Application.application().performCommandLater(app, item("showInfo").command(), null);
        waitFor(() -> app.infoPanel != null && app.infoPanel.window.isVisible());
        Application.application().performCommandLater(app.infoPanel, "hide", null);
        waitFor(() -> !app.infoPanel.window.isVisible());
        // Edit > Preferences shows the thread debugger's pages.
        Application.application().performCommandLater(app, item("showPreferences").command(), null);
        waitFor(() -> app.prefPanel != null && app.prefPanel.window.isVisible());
        // A first popup entry of "Launch" shows the panel was built with the thread debugger's
        // pages.
        assertEquals("Launch", app.prefPanel.popupOrder.elementAt(0));
        Application.application().performCommandLater(app.prefPanel, "cancel", null);
        waitFor(() -> !app.prefPanel.window.isVisible());
        // The thread debugger keeps its default page apart from the profiler's.
        app.preferences().setDefaultPage("intuitive.optit.Console");
        // The value lands under ThreadDDefaultPage, a key of the thread debugger's own, leaving
        // the profiler's default page as it was.
        assertEquals("intuitive.optit.Console", app.preferences().values.get("ThreadDDefaultPage"));
    }

    /** The Console's text from the given offset on. */
    static String console(int from) throws Exception {
        // An array of one lets the lambda run on the UI thread hand the text back.
        String[] text = new String[1];
        EventQueue.invokeAndWait(() -> text[0] = app.console().console.string());
        // Math.min keeps substring in range: a from of 500 on a 300-character text gives an empty
        // string, not an exception.
        return text[0].substring(Math.min(from, text[0].length()));
    }

    @Test public void startRunsTheProgramUnderTheAgentAndTheConsoleShowsItsOutput() throws Exception {
        // The program prints one line, then "tick i" every 50 ms without end, so it finishes only
        // when stopped.
        Path dir = compile("Ticker", "public class Ticker { public static void main(String[] a) throws Exception {"
            + " System.out.println(\"hello from the program\");"
            + " for (int i = 0; ; i++) { System.out.println(\"tick \" + i); Thread.sleep(50); } } }");
        // freePort supplies the number typed into the editor's port field below.
        int p = freePort();
        // The settings of File > New, made in the thread debugger's settings editor.
        Application.application().performCommandLater(app, "newConfig", null);
        waitFor(() -> app.settingsEditor instanceof ThreadDSettingsEditor && app.settingsEditor.window.isVisible()
                && app.settingsEditor.tmpModel != null);
        SettingsEditor editor = app.settingsEditor;
        // Runs on the UI thread; each field is set and then followed by the command the editor
        // handles for that field, and ok comes last.
        EventQueue.invokeAndWait(() -> {
            editor.programField.setStringValue("Ticker");
            editor.performCommand("programChanged", null);
            editor.cwdField.setStringValue(dir.toString());
            editor.performCommand("cwdChanged", null);
            editor.portNumberField.setIntValue(p);
            editor.performCommand("optionsChanged", null);
            editor.performCommand("ok", null);
        });
        // invokeAndWait has returned, so ok has already run and the settings hold the new program.
        assertEquals("Ticker", app.settings.program());
        Application.application().performCommandLater(app, "startProcess", null);
        waitFor(() -> app.process.status() == VMProcess.STATUS_RUNNING);
        waitFor(() -> console(0).contains("hello from the program") && console(0).contains("tick 3"));

        Application.application().performCommandLater(app, "menuPauseProcess", null);
        waitFor(() -> app.process.status() == VMProcess.STATUS_PAUSED);
        // After the pause a 500 ms settle, then a 700 ms window in which a running program would
        // print about 14 ticks; the console must gain no text at all.
        Thread.sleep(500);
        int length = console(0).length();
        Thread.sleep(700);
        assertEquals("", console(length));
        Application.application().performCommandLater(app, "menuResumeProcess", null);
        // New ticks after the recorded length show the resume reached the program.
        waitFor(() -> console(length).contains("tick"));

        Application.application().performCommandLater(app, "runGarbageCollector", null);
        // Both commands are queued in this order; stopping raises the one alert the class expects,
        // titled "Stop program", answered by runAlert.
        Application.application().performCommandLater(app, "stopProcess", null);
        waitFor(() -> app.process.status() == VMProcess.STATUS_IDLE);
        // Checks the list for the whole class, so exactly one alert must have appeared by now.
        assertEquals("[Stop program]", alerts.toString());
    }
}
