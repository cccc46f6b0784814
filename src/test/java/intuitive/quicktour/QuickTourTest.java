/*
 * Starts the quick tour through its main, finds its frame by title on the UI thread, and clicks
 * the first menu's first two items, counting the panel's components: 2 at start, 3 after one add,
 * 1 after two removes. After 300 ms the remaining first component must stand somewhere other than
 * where the first one started.
 */
package intuitive.quicktour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;

import javax.swing.JFrame;
import javax.swing.JMenu;

import org.junit.Test;

/** The quick tour as its main starts it; Control > Add/Remove object. Needs a display (xvfb-run -a). */
public class QuickTourTest {
    @Test public void addAndRemoveObjectChangeTheMovingShapes() throws Exception {
        QuickTourApp.main(new String[0]);
        JFrame[] frame = new JFrame[1];
        EventQueue.invokeAndWait(() -> {
            for (Frame f : Frame.getFrames())
                if ("OptimizeIt quick tour".equals(f.getTitle()))
                    frame[0] = (JFrame) f;
        });
        QuickTourApp panel = (QuickTourApp) frame[0].getContentPane().getComponent(0);
        JMenu control = frame[0].getJMenuBar().getMenu(0);
        assertEquals(2, panel.getComponentCount());
        Point start = panel.getComponent(0).getLocation();
        EventQueue.invokeAndWait(() -> control.getItem(0).doClick());
        assertEquals(3, panel.getComponentCount());
        EventQueue.invokeAndWait(() -> { control.getItem(1).doClick(); control.getItem(1).doClick(); });
        assertEquals(1, panel.getComponentCount());
        Thread.sleep(300);
        assertNotEquals(start, panel.getComponent(0).getLocation());
        frame[0].dispose();
    }
}
