// Plays the browser that hosts the applet intuitive.applet.AuditStarter: it creates the applet in
// a frame and calls init and start, as an applet viewer would. The applet's button starts the
// agent in this VM; the profiler GUI then attaches on the port shown.
import intuitive.applet.AuditStarter;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class AppletHost {
    public static void main(String[] args) {
        final AuditStarter applet = new AuditStarter();
        Frame frame = new Frame("AuditStarter");
        frame.add(applet);
        applet.init();
        applet.start();
        frame.pack();
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                applet.stop();
                applet.destroy();
                System.exit(0);
            }
        });
        frame.setVisible(true);
    }
}
