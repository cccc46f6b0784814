/*
 * Drives the VisualAge tool entry points against a workspace whose tool options are kept under a
 * temporary ivj.tooldata path. The first test seeds the options and runs the Options tool in a
 * child JVM that clicks through its dialog. It then reads back the pause option that JVM saved,
 * swaps VAge2Plugin's static control for an IdeHost recorder so that Start profiling's messages
 * are captured, and checks what was sent. The second test opens the About dialog modally on its
 * own thread, checks its OK button, and disposes it.
 */
package intuitive.ide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ibm.ivj.util.base.ToolData;
import com.ibm.ivj.util.base.ToolEnv;
import com.ibm.ivj.util.base.Workspace;

import intuitive.ide.ibm.VAge2Plugin;
import intuitive.ide.ibm.VAge2StartProfiling;
import intuitive.ide.ibm.VAgeJ2About;
import intuitive.ide.ibm.VAgeJ2Options;
import intuitive.remote.RemoteMessage;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JCheckBox;

import netscape.util.Hashtable;

import org.junit.Test;

/** The VisualAge tools with the stand-in workspace: Options in a tool VM, then Start profiling on a class through the daemon. */
public class VAgePluginTest {
    /** The Options tool as VisualAge runs it: the saved port shown, pause checked, OK (which exits with 1). */
    public static class OptionsTool {
        /**
         * This runs inside the child JVM, so the dialog it polls for and clicks is that process's
         * own window.
         */
        public static void main(String[] args) throws Exception {
            VAgeJ2Options.main(args);
            Window frame;
            // Polls until the dialog is up and its text field shows the seeded port "1471", so the
            // clicks land only after the saved options have been loaded into the fields.
            while ((frame = IdeHost.window("OptimizeIt Options")) == null || IdeHost.find(frame, javax.swing.JTextField.class, "1471") == null)
                Thread.sleep(100);
            IdeHost.click(IdeHost.find(frame, JCheckBox.class, "Pause after launch"));
            IdeHost.click(IdeHost.find(frame, JButton.class, "OK"));
        }
    }

    @Test
    public void optionsAndStartProfiling() throws Exception {
        File dir = Files.createTempDirectory("vaj").toFile();
        // The property is set before connecting, and the child JVM gets the same value by -D, so
        // both processes read and write the same tool data.
        System.setProperty("ivj.tooldata", new File(dir, "tooldata").getPath());
        // The OILocation option set below points at this oi directory, which holds an empty
        // lib/optit.jar.
        new File(dir, "oi/lib").mkdirs();
        new File(dir, "oi/lib/optit.jar").createNewFile();
        Workspace ws = ToolEnv.connectToWorkspace();
        ws.setToolOptions(new ToolData("OILocation", new File(dir, "oi").getPath()));
        ws.setToolOptions(new ToolData("ExportDir", dir.getPath()));
        // This port is what OptionsTool waits to see in its field, and later comes back as
        // DefaultPortNumber.
        ws.setToolOptions(new ToolData("PortNumberOption", "1471"));

        // Same java binary and classpath as the test; inheritIO sends the tool's output to the
        // test's own streams.
        Process tool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                                          "-Divj.tooldata=" + System.getProperty("ivj.tooldata"),
                                          "-cp", System.getProperty("java.class.path"), OptionsTool.class.getName())
            .inheritIO().start();
        assertEquals(1, tool.waitFor());
        // The option is read from the shared tool data, so "true" shows that the checkbox click in
        // the other JVM was saved.
        assertEquals("true", ws.getToolOptions("PauseOption").getData());

        // control is a private static field, so reflection replaces it for every later use in the
        // class, including the call to Start profiling below.
        Field control = VAge2Plugin.class.getDeclaredField("control");
        control.setAccessible(true);
        IdeHost.Recorder recorder = new IdeHost.Recorder();
        control.set(null, recorder);
        VAge2StartProfiling.main(new String[] { "-c", "hello.Hello" });
        Hashtable params = (Hashtable) IdeHost.sent(recorder, RemoteMessage.SET_PARAMS);
        Hashtable program = (Hashtable) params.get("DefaultProgram");
        assertEquals("hello.Hello", program.get("applicationClass"));
        // The working directory comes from the ExportDir option seeded above, not from the class
        // name.
        assertEquals(dir.getPath(), program.get("ApplicationCWD"));
        assertEquals("true", program.get("pauseProgramAfterLaunch"));
        assertEquals("false", program.get("openConsole"));
        assertEquals("1471", params.get("DefaultPortNumber"));
        // ConnectionTimeout was never seeded, so "10000" is the value the plugin supplies by
        // itself.
        assertEquals("10000", params.get("ConnectionTimeout"));
        // START_PROFILING must follow with an empty string as its recorded content.
        assertEquals("", IdeHost.sent(recorder, RemoteMessage.START_PROFILING));
    }

    @Test
    public void aboutShowsItsContentsWhenModal() throws Exception {
        // The modal constructor does not return until the dialog closes, so it runs on a daemon
        // thread that cannot keep the JVM alive.
        Thread about = new Thread(() -> new VAgeJ2About(null, "plugin", true));
        about.setDaemon(true);
        about.start();
        Window dialog;
        while ((dialog = IdeHost.window("OptimizeIt")) == null)
            Thread.sleep(100);
        try {
            assertNotNull(IdeHost.find(dialog, JButton.class, "OK"));
        } finally {
            // Disposing on the event thread in finally closes the dialog even when the assertion
            // fails, which ends the modal wait of the thread above.
            EventQueue.invokeAndWait(dialog::dispose);
        }
    }
}
