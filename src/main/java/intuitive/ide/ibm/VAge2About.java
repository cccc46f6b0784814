/*
 * Shows a small fixed-size about window and ends the whole process when the window is dismissed.
 * Construction registers this object as the OK button's listener and then shows the frame. Each
 * widget is built lazily by its accessor on first call and cached in its field, so later calls
 * return the same instance. Pressing OK or closing the window calls System.exit(0). main first
 * calls VAge2Plugin.exitIfcantRunPlugin and only then builds the window.
 */
package intuitive.ide.ibm;

import com.sun.java.swing.AbstractButton;
import com.sun.java.swing.JButton;
import com.sun.java.swing.JFrame;
import com.sun.java.swing.JLabel;
import com.sun.java.swing.JPanel;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * About window for VisualAge 2.0 plugin
 */
public class VAge2About implements ActionListener {
    /**
     * Widget fields stay null until their accessor first runs, so code should reach them through
     * the accessors rather than the fields.
     */
    private JButton ivjJButton1 = null;
    private JFrame ivjJFrame1 = null;
    private JPanel ivjJFrameContentPane = null;
    private JLabel ivjJLabel1 = null;
    private JLabel ivjJLabel2 = null;
    private JLabel ivjJLabel3 = null;
    private JLabel ivjJLabel4 = null;

    public VAge2About() {
        super();
        ((AbstractButton) getJButton1()).addActionListener(this);
        // The listener is attached before the frame is shown, so the button responds as soon as it
        // appears.
        connEtoM1();
    }

    public void actionPerformed(ActionEvent e) {
        // getJButton1 returns the cached button, so an identity comparison with the event source
        // is enough.
        if(e.getSource() == getJButton1()) {
            connEtoM2(e);
        }
    }

    private void connEtoM1() {
        // Any Throwable raised while building or showing the frame is swallowed, so a failure
        // shows nothing and prints no message.
        try {
            ((Window) getJFrame1()).show();
        } catch(Throwable ivjExc) {}
    }

    /**
     * The OK button disposes the frame and ends the process with status 0. Closing the window
     * also ends it with status 0.
     */
    private void connEtoM2(ActionEvent arg1) {
        // dispose runs before exit; if dispose throws, the exception is swallowed and the exit
        // call is not reached.
        try {
            ((Frame) getJFrame1()).dispose();
            System.exit(0);
        } catch(Throwable ivjExc) {}
    }

    /**
     * Accessor for the JButton1 property.
     */
    private JButton getJButton1() {
        // The content pane has a null layout, so these bounds are absolute. An x of 70 with a
        // width of 85 puts the button's centre near the middle of the 223-pixel-wide frame.
        if(ivjJButton1 == null) {
            try {
                ivjJButton1 = new JButton();
                ivjJButton1.setName("JButton1");
                ivjJButton1.setText("OK");
                ivjJButton1.setBounds(70, 140, 85, 25);
            } catch(Throwable ivjExc) {}
        }
        return ivjJButton1;
    }

    /**
     * Accessor for the JFrame1 property.
     */
    private JFrame getJFrame1() {
        if(ivjJFrame1 == null) {
            try {
                ivjJFrame1 = new JFrame();
                ivjJFrame1.setName("JFrame1");
                // DISPOSE_ON_CLOSE releases the frame, and the window listener added below also
                // ends the process on close.
                ivjJFrame1.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                ivjJFrame1.setResizable(false);
                ivjJFrame1.setBounds(12, 46, 223, 208);
                ivjJFrame1.setTitle("OptimizeIt");
                // Centering must come after setBounds, because it reads the 223 by 208 size set
                // there; before that the size would be zero. The location given in setBounds is
                // replaced here.
                centerOnScreen(ivjJFrame1);
                // ivjJFrame1 is already assigned, so this nested getJFrame1 call returns the same
                // frame without recursing.
                getJFrame1().setContentPane(getJFrameContentPane());
                ivjJFrame1.addWindowListener(new java.awt.event.WindowAdapter() {
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        System.exit(0);
                    }
                });
            } catch(Throwable ivjExc) {}
        }
        return ivjJFrame1;
    }

    /**
     * Accessor for the JFrameContentPane property.
     */
    private JPanel getJFrameContentPane() {
        if(ivjJFrameContentPane == null) {
            try {
                ivjJFrameContentPane = new JPanel();
                ivjJFrameContentPane.setName("JFrameContentPane");
                ivjJFrameContentPane.setLayout(null);
                // The same holds here: the nested getJFrameContentPane calls return the panel just
                // assigned. With a null layout, each child keeps the bounds set in its own
                // accessor.
                getJFrameContentPane().add(getJButton1(), getJButton1().getName());
                getJFrameContentPane().add(getJLabel1(), getJLabel1().getName());
                getJFrameContentPane().add(getJLabel2(), getJLabel2().getName());
                getJFrameContentPane().add(getJLabel3(), getJLabel3().getName());
                getJFrameContentPane().add(getJLabel4(), getJLabel4().getName());
            } catch(Throwable ivjExc) {}
        }
        return ivjJFrameContentPane;
    }

    /**
     * Accessor for the JLabel1 property.
     */
    private JLabel getJLabel1() {
        if(ivjJLabel1 == null) {
            try {
                ivjJLabel1 = new JLabel();
                ivjJLabel1.setName("JLabel1");
                // All four labels use a 12-point sans-serif font, black text and centred
                // alignment, and they step down the frame at y 16, 47, 78 and 109; only the fourth
                // is bold.
                ivjJLabel1.setFont(new Font("sansserif", java.awt.Font.PLAIN, 12));
                ivjJLabel1.setText("OptimizeIt plugin for Visual Age 2.0");
                ivjJLabel1.setBounds(4, 16, 217, 15);
                ivjJLabel1.setForeground(java.awt.Color.black);
                ivjJLabel1.setHorizontalAlignment(JLabel.CENTER);
            } catch(Throwable ivjExc) {}
        }
        return ivjJLabel1;
    }

    /**
     * Accessor for the JLabel2 property.
     */
    private JLabel getJLabel2() {
        if(ivjJLabel2 == null) {
            try {
                ivjJLabel2 = new JLabel();
                ivjJLabel2.setName("JLabel2");
                ivjJLabel2.setFont(new Font("sansserif", java.awt.Font.PLAIN, 12));
                ivjJLabel2.setText("(c) 1999 Example Corp.");
                ivjJLabel2.setBounds(3, 47, 218, 15);
                ivjJLabel2.setForeground(java.awt.Color.black);
                ivjJLabel2.setHorizontalAlignment(JLabel.CENTER);
            } catch(Throwable ivjExc) {}
        }
        return ivjJLabel2;
    }

    /**
     * Accessor for the JLabel3 property.
     */
    private JLabel getJLabel3() {
        if(ivjJLabel3 == null) {
            try {
                ivjJLabel3 = new JLabel();
                ivjJLabel3.setName("JLabel3");
                ivjJLabel3.setFont(new Font("sansserif", java.awt.Font.PLAIN, 12));
                ivjJLabel3.setText("All rights reserved");
                ivjJLabel3.setBounds(4, 78, 216, 15);
                ivjJLabel3.setForeground(java.awt.Color.black);
                ivjJLabel3.setHorizontalAlignment(JLabel.CENTER);
            } catch(Throwable ivjExc) {}
        }
        return ivjJLabel3;
    }

    /**
     * Accessor for the JLabel4 property.
     */
    private JLabel getJLabel4() {
        if(ivjJLabel4 == null) {
            try {
                ivjJLabel4 = new JLabel();
                ivjJLabel4.setName("JLabel4");
                ivjJLabel4.setFont(new Font("sansserif", java.awt.Font.BOLD, 12));
                ivjJLabel4.setText("www.product.example");
                ivjJLabel4.setBounds(4, 109, 217, 15);
                ivjJLabel4.setForeground(java.awt.Color.black);
                ivjJLabel4.setHorizontalAlignment(JLabel.CENTER);
            } catch(Throwable ivjExc) {}
        }
        return ivjJLabel4;
    }

    private void handleException(Throwable exception) {
    }

    private void initConnections() {
        ((AbstractButton) getJButton1()).addActionListener(this);
    }

    private void initialize() {
        ((AbstractButton) getJButton1()).addActionListener(this);
        connEtoM1();
    }

    /**
     * Centers the given container on the screen.
     */
    protected void centerOnScreen(Container parent) {
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Dimension screenDimensionThinger = toolkit.getScreenSize();

        Dimension winsize = parent.getSize();

        // Centers by halving the free space on each axis with integer division. A 1024 by 768
        // screen and a 223 by 208 window give (801/2, 560/2) = (400, 280). A window larger than
        // the screen gets a negative offset.
        parent.setLocation((screenDimensionThinger.width - winsize.width) / 2,
                           (screenDimensionThinger.height - winsize.height) / 2);
    }

    /**
     * Starts the application.
     * @param args an array of command-line arguments
     */
    public static void main(java.lang.String[] args) {
        // Runs before any window is built, so the about box appears only if this call returns.
        VAge2Plugin.exitIfcantRunPlugin();
        // Any Throwable from construction is printed with its stack trace, and main then returns.
        try {
            /* Create the frame */
            new VAge2About();
        } catch(Throwable exception) {
            System.err.println("Exception occurred in main() of java.lang.Object");
            exception.printStackTrace(System.out);
        }
    }
}
