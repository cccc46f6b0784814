/*
 * Shows a light-gray panel with a centered logo and a set of bouncing QTShape squares, starting
 * with two. main puts the panel in a 300x300 frame. The frame's "Control" menu sends the action
 * commands "more" and "less" to the panel's actionPerformed, which adds a shape or removes the
 * newest one.
 */
package intuitive.quicktour;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class QuickTourApp extends JPanel implements ActionListener {

    /**
     * Each new shape's color is chosen by the number of children modulo the length of this array,
     * so the colors cycle.
     */
    Color[] colors = { Color.black, Color.red, Color.green, Color.blue,
        Color.yellow };
    ImageIcon optitLogo;

    public QuickTourApp() {
        try {
            // A failure here is only logged, and the default look and feel stays in place.
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (Exception exc) {
            System.err.println(new StringBuffer("Error couldn't read L&F: ").append(exc).toString());
        }

        URL l = null;
        // The image is looked up first at the class-loader root and then relative to this class's
        // package.
        l = getClass().getClassLoader().getResource("OptimizeIt.gif");
        if (l == null)
            l = getClass().getResource("OptimizeIt.gif");
        optitLogo = new ImageIcon(l);
        // The null layout leaves each shape where it places itself; a layout manager would move
        // the shapes.
        setLayout(null);
        addShape();
        addShape();
    }

    public void actionPerformed(ActionEvent e) {
        String action = e.getActionCommand();
        if (action.equals("more")) {
            addShape();
        } else if (action.equals("less")) removeLastShape();
    }

    public void addShape() {
        // For example, the third shape (count 2) is green at (100,100), and the sixth shape (count
        // 5) wraps back to black at (0,0).
        int index = getComponentCount() % colors.length;
        QTShape s = new QTShape(colors[index % colors.length], index * 50, index * 50);
        this.add(s);
    }

    public static void main(String[] args) {
        try {
            // Check the VM version
            String vers = System.getProperty("java.version");
            // This is a plain string comparison, character by character, not a numeric comparison
            // of versions.
            if (vers.compareTo("1.1.2") < 0)
                System.out.println("!!!WARNING: Swing must be run with a "
                                   + "1.1.2 or higher version VM!!!");

            // Create the panel; its constructor selects the L&F
            QuickTourApp myQuickTourApp = new QuickTourApp();

            JFrame frame = new JFrame("OptimizeIt quick tour");

            // Create menu bar
            JMenuBar theBar = new JMenuBar();
            JMenu theOnlyMenu = new JMenu("Control");
            theBar.add(theOnlyMenu);
            frame.setJMenuBar(theBar);

            ButtonGroup group = new ButtonGroup();
            JMenuItem rbMenuItem;

            // Add 'more' menu item and add listener to frame
            rbMenuItem = new JMenuItem("Add object");
            rbMenuItem.setActionCommand("more");
            rbMenuItem.setMnemonic('a');
            group.add(rbMenuItem);
            theOnlyMenu.add(rbMenuItem);
            // One listener serves both menu items; actionPerformed tells them apart by their
            // action command.
            rbMenuItem.addActionListener(myQuickTourApp);

            // Add 'less' menu item and add listener to frame
            rbMenuItem = new JMenuItem("Remove object");
            rbMenuItem.setMnemonic('r');
            rbMenuItem.setActionCommand("less");
            rbMenuItem.addActionListener(myQuickTourApp);
            group.add(rbMenuItem);
            theOnlyMenu.add(rbMenuItem);

            frame.getContentPane().setLayout(new BorderLayout());
            // The panel fills the frame's center region, so the shapes bounce within the whole
            // client area.
            frame.getContentPane().add("Center", myQuickTourApp);

            // Exit the application when the frame is closed
            frame.addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent e) {
                        // Exiting the JVM also ends every shape timer still running.
                        System.exit(0);
                    }
                });

            frame.setSize(300, 300);
            frame.show();
        } catch (Throwable t) {
            System.out.println(new StringBuffer("uncaught exception: ").append(t).toString());
            t.printStackTrace();
        }
    }

    public void paintComponent(Graphics g) {
        int w = optitLogo.getIconWidth();
        int h = optitLogo.getIconHeight();
        g.setColor(Color.lightGray);
        g.fillRect(0, 0, (int) this.getWidth(), (int) this.getHeight());
        // The logo is centered with integer division. For example, a 300-pixel-wide panel and a
        // 100-pixel-wide icon give x = 100.
        optitLogo.paintIcon(this, g, (int) ((this.getWidth() - w) / 2), (int) ((this.getHeight() - h) / 2));
    }

    public void removeLastShape() {
        if (getComponentCount() > 0) {
            // The cast holds because addShape is the only code that adds children, so every child
            // is a QTShape.
            QTShape s = (QTShape) this.getComponent(getComponentCount() - 1);
            s.stop();
            // The square's old area is repainted so the panel background shows through once the
            // square is removed.
            this.repaint(s.getBounds());
            this.remove(s);
            s.stop();
        }
    }

}
