package intuitive.applet;

import static org.junit.Assert.assertEquals;

import java.awt.Button;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.junit.Test;

/**
 * examples/AppletHost.java hosts the applet; its button starts the agent in this VM, which a
 * client then reaches on the port entered. Needs a display (xvfb-run -a).
 */
public class AppletHostTest {
    static Socket client;

    @Test public void buttonStartsTheAgentOnTheEnteredPort() throws Exception {
        File classes = Files.createTempDirectory("host").toFile();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(),
                     "-cp", System.getProperty("java.class.path"), "examples/AppletHost.java"));
        new URLClassLoader(new URL[] {classes.toURI().toURL()}).loadClass("AppletHost")
            .getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        AuditStarter applet = null;
        for (Frame frame : Frame.getFrames())
            if ("AuditStarter".equals(frame.getTitle()))
                applet = (AuditStarter) frame.getComponent(0);
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        AuditStarter starter = applet;
        EventQueue.invokeAndWait(() -> {
            starter.pnField.setText(String.valueOf(port));
            Button button = starter.startButton;
            button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getLabel()));
        });
        assertEquals("Profiler running", applet.status1.getText());
        assertEquals("port " + port, applet.status3.getText());
        // Left open: the agent ends its VM when its client leaves.
        client = new Socket("localhost", port);
    }
}
