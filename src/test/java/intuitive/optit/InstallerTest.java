/*
 * Runs the installer twice in one InstallApp. The first run goes through the real pages: the
 * entered serial is refused with an alert, and Cancel makes runInstaller return false with nothing
 * stored. The second run puts LicensedUserName in the installer's instance cache so the user name
 * page accepts the values. Finish then returns true and stores the name, company and serial.
 * InstallApp captures the Installer when its plan loads and records alerts instead of showing
 * them, and startInstaller and fill move through the pages with commands sent on the event thread.
 */
package intuitive.optit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static intuitive.optit.LicensedApp.newHome;
import static intuitive.optit.LicensedApp.waitFor;

import java.awt.EventQueue;
import java.io.IOException;

import netscape.application.Target;
import netscape.constructor.Plan;

import org.junit.Test;

/**
 * OptIt.runInstaller with its pages (plans Installer, InstWelcome, InstLicense, InstUserName,
 * InstJDK) in the GUI behind the licence. Needs a display (xvfb-run -a).
 */
public class InstallerTest {
    /**
     * Keeps the target of the "Installer" plan, which is how the test gets hold of each new
     * installer.
     */
    static class InstallApp extends LicensedApp {
        volatile Installer installer;
        /**
         * The message of the last alert; runAlert returns 1 at once without showing a dialog.
         */
        volatile String alert;

        public Plan loadInterface(String name, Target target) throws IOException {
            if (name.equals("Installer"))
                installer = (Installer) target;
            return super.loadInterface(name, target);
        }

        public int runAlert(String title, String message, String opt1, String opt2, String opt3) {
            alert = message;
            return 1;
        }
    }

    /** The user name page without the demo serial's date check, which the licence never passes. */
    static class LicensedUserName extends InstUserName {
        /**
         * Copies the three fields into the installer's values and always returns true, so the
         * installer moves on to the next page.
         */
        public boolean commit() {
            installer.values().put("name", name.stringValue());
            installer.values().put("company", company.stringValue());
            installer.values().put("serial", serial.stringValue());
            return true;
        }
    }

    static InstallApp app;
    /**
     * null until runInstaller returns; volatile because the event thread sets it and the test
     * thread reads it.
     */
    static volatile Boolean result;

    static void onUiThread(Runnable r) throws Exception {
        EventQueue.invokeAndWait(r);
    }

    static Installer startInstaller() throws Exception {
        // Both are cleared so that waitFor only sees the installer and result of this run.
        app.installer = null;
        result = null;
        // invokeLater, because runInstaller returns only when the installer ends, and the test
        // thread must keep driving the pages meanwhile.
        EventQueue.invokeLater(() -> result = app.runInstaller());
        // The welcome page in a visible window means the installer is ready for commands.
        waitFor(() -> app.installer != null && app.installer.currentView instanceof InstWelcome
                             && app.installer.window().isVisible());
        return app.installer;
    }

    static void fill(Installer installer, String name, String company, String serial) throws Exception {
        // Two defaultCommand presses go from the welcome page past the licence page to the user
        // name page.
        onUiThread(() -> installer.performCommand("defaultCommand", null));
        onUiThread(() -> installer.performCommand("defaultCommand", null));
        InstUserName page = (InstUserName) installer.currentView;
        onUiThread(() -> {
            page.name.setStringValue(name);
            page.company.setStringValue(company);
            page.serial.setStringValue(serial);
            // The fields are set and the page is committed within one event, so the commit reads
            // the new values.
            installer.performCommand("defaultCommand", null);
        });
    }

    @Test public void pagesRunToTheEndAndStoreTheEnteredValuesWhileTheLicenceRefusesTheDemoSerial() throws Exception {
        newHome();
        app = new InstallApp();
        LicensedApp.start(app);
        waitFor(() -> app.mainWindow != null && app.mainWindow.isVisible());

        // The real pages: the licence text is shown, a demo serial is refused, Cancel ends.
        Installer installer = startInstaller();
        onUiThread(() -> installer.performCommand("defaultCommand", null));
        InstLicense license = (InstLicense) installer.currentView;
        assertTrue(license.licenseView.string().startsWith("EVALUATION LICENCE"));
        // On the licence page altCommandTwo leads back to the welcome page, as the next check
        // shows.
        onUiThread(() -> installer.performCommand("altCommandTwo", null));
        assertTrue(installer.currentView instanceof InstWelcome);
        fill(installer, "Ann", "Acme", "1234-567-890-123");
        // The refusal reaches the app as an alert, and the installer stays on the user name page.
        assertEquals("1234-567-890-123 is not a valid demo serial number.", app.alert);
        assertTrue(installer.currentView instanceof InstUserName);
        // On the user name page altCommandTwo cancels, which ends runInstaller with false.
        onUiThread(() -> installer.performCommand("altCommandTwo", null));
        waitFor(() -> result != null);
        assertFalse(result);
        // Nothing was stored in the new home, so UserName is still null.
        assertEquals(null, Native.getInstallationValue("UserName"));

        // Behind the licence (the test's page skips the serial check): Finish stores the values.
        Installer second = startInstaller();
        // The cache is keyed by class name, so the installer uses this instance for the user name
        // page instead of building its own.
        second.instanceCache.put("intuitive.optit.InstUserName", new LicensedUserName());
        fill(second, "Ann", "Acme", "1234-567-890-123");
        // Once the user name page commits, the JDK page follows, and defaultCommand there ends the
        // installer with true.
        assertTrue(second.currentView instanceof InstJDK);
        onUiThread(() -> second.performCommand("defaultCommand", null));
        waitFor(() -> result != null);
        assertTrue(result);
        assertEquals("Ann", Native.getInstallationValue("UserName"));
        assertEquals("Acme", Native.getInstallationValue("UserCompany"));
        assertEquals("1234-567-890-123", Native.getInstallationValue("DemoLicenseNumber"));
        // The stored demo serial gives the licence no day left.
        assertEquals(0, ((OptIt) app).countDaysBeforeExpiration());
        app.stopRunning();
    }
}
