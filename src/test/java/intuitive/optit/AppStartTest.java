/*
 * Starts a single StartApp for the whole class, with the parameters "{action = start;}" and
 * FirstTime turned back on. It then cancels the Java setup wizard that this brings up. The three
 * tests share that app, and each first waits until startProcess has been called. They check the
 * main window and its console menu item, the VM that the cancelled first run leaves, and the
 * parsed action parameter.
 */
package intuitive.optit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static intuitive.optit.LicensedApp.newHome;
import static intuitive.optit.LicensedApp.waitFor;

import intuitive.optit.profiler.InstanceCount;

import java.awt.EventQueue;

import netscape.application.Menu;
import netscape.application.MenuItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the profiler GUI as App.main does, with a parameters string, behind the licence (the
 * test subclass LicensedApp), for the first time. Needs a display (xvfb-run -a).
 */
public class AppStartTest {
    /**
     * startProcess only sets a flag, so the start action can be seen without launching a program.
     */
    static class StartApp extends LicensedApp {
        /**
         * volatile because the app sets it from its own thread while waitFor polls it from the
         * test thread.
         */
        volatile boolean startRequested;

        public void startProcess() {
            startRequested = true;
        }

        /**
         * LicensedApp's preferences turn FirstTime off; setting it back to true after super makes
         * this run take the first-run path.
         */
        protected Preferences allocatePreferences() {
            Preferences preferences = super.allocatePreferences();
            preferences.setBooleanValue("FirstTime", true);
            return preferences;
        }
    }

    static StartApp app;

    @BeforeClass public static void start() throws Exception {
        newHome();
        app = new StartApp();
        // The parameters are set before start, so the action is already in place when the app
        // runs.
        app.setParametersFromString("{action = start;}");
        LicensedApp.start(app);
        // The first run's Java setup, cancelled.
        SetupWizardsTest.page(PathWizardWelcome.class);
        SetupWizardsTest.press("altCommandOne");
    }

    @AfterClass public static void stop() {
        // The app is stopped once, after all tests, since they all share it.
        app.stopRunning();
    }

    @Test public void mainWindowShowsPagesAndMenusReachTheirHandlers() throws Exception {
        waitFor(() -> app.startRequested);
        assertTrue(app.mainWindow.isVisible());
        assertTrue(app.currentView() instanceof InstanceCount);
        MenuItem console = null;
        Menu bar = app.mainWindow.menuView().menu();
        // Looks through the submenu of every top-level item for the one whose command is
        // showConsole; items without a submenu are skipped by the null check, and the last match
        // wins.
        for (int i = 0; i < bar.itemCount(); i++) {
            Menu menu = bar.itemAt(i).submenu();
            for (int j = 0; menu != null && j < menu.itemCount(); j++)
                if ("showConsole".equals(menu.itemAt(j).command()))
                    console = menu.itemAt(j);
        }
        assertNotNull(console);
        MenuItem item = console;
        // The command goes to the item's own target on the event thread, which is what choosing
        // the item does.
        EventQueue.invokeAndWait(() -> item.target().performCommand(item.command(), item));
        assertTrue(app.currentView() instanceof Console);
        // The browser title follows the change of view, not only the view itself.
        assertEquals("Console", app.browserTitleField.stringValue());
    }

    @Test public void firstRunLeavesAVmThatExistsWhenTheJavaSetupIsCancelled() throws Exception {
        waitFor(() -> app.startRequested);
        // After the cancelled setup, JDKLocation is the running JVM's java.home, and that path is
        // also in the list of available VMs.
        assertEquals(System.getProperty("java.home"), app.preferences().JDKLocation());
        assertTrue(app.preferences().availableVirtualMachines().indexOf(System.getProperty("java.home")) >= 0);
    }

    @Test public void parametersActionReachesTheApp() throws Exception {
        waitFor(() -> app.startRequested);
        assertEquals("start", app.parameters().get("action"));
    }
}
