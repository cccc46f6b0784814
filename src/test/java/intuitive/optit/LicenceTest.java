package intuitive.optit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import intuitive.optit.profiler.App;

import java.awt.EventQueue;
import java.nio.file.Files;

import org.junit.Test;

/** The licence stand-in refuses: the demo has expired, and a well-formed new key changes nothing. */
public class LicenceTest {
    @Test public void demoStaysExpiredWhateverTheKey() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        OptIt app = new App();
        assertTrue(Native.isDemoVersion0());
        assertTrue(app.versionExpired());
        EventQueue.invokeAndWait(() -> {
            // What the demo key dialog's OK button does.
            DemoKey dialog = new DemoKey();
            dialog.demoKey.setStringValue("1234-567-890-123");
            assertTrue(dialog.isValidKey(dialog.demoKey.stringValue()));
            dialog.performCommand("OK", dialog.okButton);
        });
        assertTrue(app.versionExpired());
        assertEquals(0, app.countDaysBeforeExpiration());
    }
}
