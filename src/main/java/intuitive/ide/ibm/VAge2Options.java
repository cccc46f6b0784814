/*
 * Shows a fixed-layout Swing window for the plugin's options and reads and writes those options as
 * named entries in the IDE workspace's tool options. The constructor registers this object as the
 * action listener of OK and Cancel, shows the frame (which builds the whole widget tree through
 * the lazy getters), then fills the widgets from the stored keys. OK checks the export directory,
 * stores or clears each key, parses port and timeout, then disposes the frame and ends the JVM.
 * Cancel disposes and ends the JVM without saving. Each widget getter creates its component on
 * first call and returns the cached field afterwards.
 */
package intuitive.ide.ibm;

import com.ibm.ivj.util.base.ToolData;
import com.ibm.ivj.util.base.ToolEnv;
import com.ibm.ivj.util.base.Workspace;
import com.sun.java.swing.JButton;
import com.sun.java.swing.JCheckBox;
import com.sun.java.swing.JFrame;
import com.sun.java.swing.JLabel;
import com.sun.java.swing.JOptionPane;
import com.sun.java.swing.JPanel;
import com.sun.java.swing.JTextField;
import com.sun.java.swing.border.EtchedBorder;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

/*
 Class responsible for managing OptimizeItPlugin configuration options.
 */

public class VAge2Options implements ActionListener {

    /**
     * Every component field starts null and is filled only by its own getter, so code reaches
     * widgets through the getters rather than through these fields.
     */
    private JFrame ivjJFrame1;
    private JCheckBox ivjDisableMemProfiler;
    private JCheckBox ivjEnableAuditAPI;
    private JLabel ivjJLabel1;
    private JLabel ivjJLabel2;
    private JPanel ivjJPanel1;
    private JPanel ivjJPanel2;
    private JTextField ivjJTextField1;
    private JTextField ivjJTextField2;
    private JCheckBox ivjOpenConsole;
    private JCheckBox ivjPauseAfterLaunch;
    private JCheckBox ivjPrependJavaClasses;
    private JCheckBox ivjVMCannotExit;
    private JLabel ivjJLabel3;
    private JTextField ivjJTextField11;
    private JButton ivjCancelButton;
    private JButton ivjOKButton;
    /**
     * All setup happens in initialize, so constructing an instance opens the window and loads the
     * stored settings.
     */
    public VAge2Options() {
        super();
        initialize();
    }

    /**
     * Dispatches OK and Cancel button actions.
     * @param event java.awt.event.ActionEvent
     */
    public void actionPerformed(ActionEvent event) {
        // Both checks run against distinct button objects, so an event triggers at most one
        // handler; any other source is ignored.
        if (event.getSource() == getOKButton())
            connEtoC1();
        if (event.getSource() == getCancelButton())
            connEtoC2();
    }
    public void browseButton_ActionEvents() {
        System.out.println("Browse");
    }
    /**
     * Exit function after Cancel or Close actions.
     */
    public void cancelButton_ActionEvents() {
        ((Frame)getJFrame1()).dispose();
        // System.exit ends the whole JVM, not just this window, and uses the same status 1 that
        // the OK path uses after saving.
        System.exit(1);
    }

    /**
     * connEtoC1:  (OKButton.action. --> VAge2Options.oKButton_ActionEvents()V)
     */
    private void connEtoC1() {
        // Every Throwable from the OK handler is caught and dropped here, so a failure while
        // saving leaves no trace and the window may stay open.
        try {
            oKButton_ActionEvents();
        } catch (java.lang.Throwable ivjExc) {
        }
    }
    /**
     * connEtoC2:  (CancelButton.action. --> VAge2Options.cancelButton_ActionEvents()V)
     */
    private void connEtoC2() {
        // As with OK, any Throwable from the Cancel handler is discarded.
        try {
            cancelButton_ActionEvents();
        } catch (java.lang.Throwable ivjExc) {
        }
    }
    /**
     * connEtoM1:  shows JFrame1.
     */
    private void connEtoM1() {
        // The first getJFrame1 call builds the frame, its panels and every control, so this call
        // is where the widget tree comes into being.
        try {
            getJFrame1().show();
        } catch (java.lang.Throwable ivjExc) {
        }
    }
/**
 * Return the CancelButton property value.
 * @return com.sun.java.swing.JButton
 */
private JButton getCancelButton() {
    // Lazy getter: the first call creates and configures the button. If configuration throws, the
    // error is swallowed and the partly set up instance is returned, or null if construction
    // itself failed.
    if (ivjCancelButton == null) {
        try {
            ivjCancelButton = new JButton();
            ivjCancelButton.setName("CancelButton");
            ivjCancelButton.setText("Cancel");
            // Absolute bounds are required because the parent JPanel1 uses a null layout; the
            // buttons sit below the inner panel, whose bottom edge is at 5 + 234 = 239.
            ivjCancelButton.setBounds(252, 249, 85, 25);
        } catch (java.lang.Throwable ivjExc) {
        }
    }
    return ivjCancelButton;
}
/**
 * Return the DisableMemProfiler property value.
 * @return com.sun.java.swing.JCheckBox
 */
private JCheckBox getDisableMemProfiler() {
    if (ivjDisableMemProfiler == null) {
        try {
            ivjDisableMemProfiler = new JCheckBox();
            ivjDisableMemProfiler.setName("DisableMemProfiler");
            ivjDisableMemProfiler.setText("Disable memory profiler");
            // The second column of checkboxes starts at x 161, beside the first column at x 13;
            // rows are 34 pixels apart.
            ivjDisableMemProfiler.setBounds(161, 9, 164, 25);
        } catch (java.lang.Throwable ivjExc) {
        }
    }
    return ivjDisableMemProfiler;
}
/**
 * Return the EnableAuditAPI property value.
 * @return com.sun.java.swing.JCheckBox
 */
private JCheckBox getEnableAuditAPI() {
    if (ivjEnableAuditAPI == null) {
        try {
            ivjEnableAuditAPI = new JCheckBox();
            ivjEnableAuditAPI.setName("EnableAuditAPI");
            ivjEnableAuditAPI.setText("Enable Audit API");
            ivjEnableAuditAPI.setBounds(161, 43, 142, 25);
        } catch (java.lang.Throwable ivjExc) {
        }
    }
    return ivjEnableAuditAPI;
}
/**
 * Return the JFrame1 property value.
 * @return com.sun.java.swing.JFrame
 */
private JFrame getJFrame1() {
    if (ivjJFrame1 == null) {
        try {
            ivjJFrame1 = new JFrame();
            ivjJFrame1.setName("JFrame1");
            // DISPOSE_ON_CLOSE only disposes the frame when it is closed, so closing the window
            // does not run the cancel handler's System.exit.
            ivjJFrame1.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            ivjJFrame1.setTitle("OptimizeIt Options");
            // The size must be set before centerOnScreen, which reads it; the 171,142 location is
            // then replaced. For a 1024x768 screen the frame moves to ((1024-348)/2, (768-306)/2)
            // = (338, 231).
            ivjJFrame1.setBounds(171, 142, 348, 306);
            ivjJFrame1.setResizable(false);

            centerOnScreen(ivjJFrame1);
            // The nested getJFrame1 call does not recurse, because the field was assigned at the
            // top of this block.
            getJFrame1().setContentPane(getJPanel1());
        } catch (java.lang.Throwable ivjExc) {
        }
    }
    return ivjJFrame1;
}
/**
 * Return the JLabel1 property value.
 * @return com.sun.java.swing.JLabel
 */
private JLabel getJLabel1() {
    if (ivjJLabel1 == null) {
        try {
            ivjJLabel1 = new JLabel();
            ivjJLabel1.setName("JLabel1");
            ivjJLabel1.setText("Port number:");
            ivjJLabel1.setBounds(14, 147, 78, 15);
            ivjJLabel1.setForeground(Color.black);
        } catch (java.lang.Throwable ivjExc) {
        }
    }
    return ivjJLabel1;
}
/**
 * Return the JLabel2 property value.
 * @return com.sun.java.swing.JLabel
 */
private JLabel getJLabel2() {
    if (ivjJLabel2 == null) {
        try {
            ivjJLabel2 = new JLabel();
            ivjJLabel2.setName("JLabel2");
            ivjJLabel2.setText("Connection timeout:");
            ivjJLabel2.setBounds(165, 147, 128, 15);
            ivjJLabel2.setForeground(Color.black);
        } catch (java.lang.Throwable ivjExc) {
        }
    }
    return ivjJLabel2;
}
/**
 * Return the JLabel3 property value.
 * @return com.sun.java.swing.JLabel
 */
private JLabel getJLabel3() {
    if (ivjJLabel3 == null) {
        try {
            ivjJLabel3 = new JLabel();
            ivjJLabel3.setName("JLabel3");
            ivjJLabel3.setText("OptimizeIt temporary export directory:");
            ivjJLabel3.setBounds(13, 177, 314, 15);
            ivjJLabel3.setForeground(Color.black);
        } catch (java.lang.Throwable ivjExc) {
        }
    }
    return ivjJLabel3;
}
/**
 * Return the JPanel1 property value.
 * @return com.sun.java.swing.JPanel
 */
private JPanel getJPanel1() {
    if (ivjJPanel1 == null) {
        try {
            ivjJPanel1 = new JPanel();
            ivjJPanel1.setName("JPanel1");
            // With a null layout the children appear only where their setBounds calls place them,
            // so any control added without bounds would have zero size.
            ivjJPanel1.setLayout(null);
            // As in getJFrame1, calling getJPanel1 inside its own builder is safe once the field
            // is set.
            getJPanel1().add(getJPanel2(), getJPanel2().getName());
            getJPanel1().add(getCancelButton(), getCancelButton().getName());
            getJPanel1().add(getOKButton(), getOKButton().getName());
        } catch (java.lang.Throwable ivjExc) {
        }
    }
    return ivjJPanel1;
}
/**
 * Return the JPanel2 property value.
 * @return com.sun.java.swing.JPanel
 */
private JPanel getJPanel2() {
    if (ivjJPanel2 == null) {
        try {
            ivjJPanel2 = new JPanel();
            ivjJPanel2.setName("JPanel2");
            // The etched border marks the inner panel that holds all the option controls; OK and
            // Cancel sit outside it.
            ivjJPanel2.setBorder(new EtchedBorder());
            ivjJPanel2.setLayout(null);
            // Inner panel bounds run from y 5 to 239, leaving the strip from 249 for OK and
            // Cancel.
            ivjJPanel2.setBounds(3, 5, 335, 234);
            getJPanel2().add(getPauseAfterLaunch(), getPauseAfterLaunch().getName());
            getJPanel2().add(getOpenConsole(), getOpenConsole().getName());
            getJPanel2().add(getVMCannotExit(), getVMCannotExit().getName());
            getJPanel2().add(getPrependJavaClasses(), getPrependJavaClasses().getName());
            getJPanel2().add(getDisableMemProfiler(), getDisableMemProfiler().getName());
            getJPanel2().add(getEnableAuditAPI(), getEnableAuditAPI().getName());
            getJPanel2().add(getJLabel1(), getJLabel1().getName());
            getJPanel2().add(getJLabel2(), getJLabel2().getName());
            // JTextField1 holds the port and JTextField11 the timeout, both on the row at y 145;
            // JTextField2 below holds the export directory.
            getJPanel2().add(getJTextField1(), getJTextField1().getName());
            getJPanel2().add(getJTextField11(), getJTextField11().getName());
            getJPanel2().add(getJLabel3(), getJLabel3().getName());
            getJPanel2().add(getJTextField2(), getJTextField2().getName());
        } catch (java.lang.Throwable ivjExc) {
        }
    }
    return ivjJPanel2;
}
/**
 * Return the JTextField1 property value.
 * @return com.sun.java.swing.JTextField
 */
private JTextField getJTextField1() {
    if (ivjJTextField1 == null) {
        try {
            ivjJTextField1 = new JTextField();
            ivjJTextField1.setName("JTextField1");
            // Port field, 40 pixels wide; initialize fills it from PortNumberOption or with 1470.
            ivjJTextField1.setBounds(90, 145, 40, 19);
        } catch (java.lang.Throwable ivjExc) {
        }
    }
    return ivjJTextField1;
}
/**
 * Return the JTextField11 property value.
 * @return com.sun.java.swing.JTextField
 */
private JTextField getJTextField11() {
    if (ivjJTextField11 == null) {
        try {
            ivjJTextField11 = new JTextField();
            ivjJTextField11.setName("JTextField11");
            // Timeout field, fed from TimeoutOption or set to 10 by initialize.
            ivjJTextField11.setBounds(280, 145, 40, 19);
        } catch (java.lang.Throwable ivjExc) {
        }
    }
    return ivjJTextField11;
}
/**
 * Return the JTextField2 property value.
 * @return com.sun.java.swing.JTextField
 */
private JTextField getJTextField2() {
    if (ivjJTextField2 == null) {
        try {
            ivjJTextField2 = new JTextField();
            ivjJTextField2.setName("JTextField2");
            // Export directory field spanning almost the full panel width; oKButton_ActionEvents
            // checks its text and stores it as ExportDir.
            ivjJTextField2.setBounds(12, 195, 313, 19);
        } catch (java.lang.Throwable ivjExc) {
        }
    }
    return ivjJTextField2;
}
/**
 * Return the OKButton property value.
 * @return com.sun.java.swing.JButton
 */
private JButton getOKButton() {
    if (ivjOKButton == null) {
        try {
            ivjOKButton = new JButton();
            ivjOKButton.setName("OKButton");
            ivjOKButton.setText("OK");
            // OK sits to the left of Cancel on the same 25-pixel row.
            ivjOKButton.setBounds(150, 249, 85, 25);
        } catch (java.lang.Throwable ivjExc) {
        }
    }
    return ivjOKButton;
}
/**
 * Return the OpenConsole property value.
 * @return com.sun.java.swing.JCheckBox
 */
private JCheckBox getOpenConsole() {
    if (ivjOpenConsole == null) {
        try {
            ivjOpenConsole = new JCheckBox();
            ivjOpenConsole.setName("OpenConsole");
            ivjOpenConsole.setText("Open a console");
            ivjOpenConsole.setBounds(13, 43, 129, 25);
        } catch (java.lang.Throwable ivjExc) {
        }
    }
    return ivjOpenConsole;
}
/**
 * Return the PauseAfterLaunch property value.
 * @return com.sun.java.swing.JCheckBox
 */
private JCheckBox getPauseAfterLaunch() {
    if (ivjPauseAfterLaunch == null) {
        try {
            ivjPauseAfterLaunch = new JCheckBox();
            ivjPauseAfterLaunch.setName("PauseAfterLaunch");
            ivjPauseAfterLaunch.setText("Pause after launch");
            ivjPauseAfterLaunch.setBounds(13, 9, 128, 25);
        } catch (java.lang.Throwable ivjExc) {
        }
    }
    return ivjPauseAfterLaunch;
}
/**
 * Return the PrependJavaClasses property value.
 * @return com.sun.java.swing.JCheckBox
 */
private JCheckBox getPrependJavaClasses() {
    if (ivjPrependJavaClasses == null) {
        try {
            ivjPrependJavaClasses = new JCheckBox();
            ivjPrependJavaClasses.setName("PrependJavaClasses");
            ivjPrependJavaClasses.setText("Prepend Java core classes to CLASSPATH");
            ivjPrependJavaClasses.setBounds(13, 111, 267, 25);
        } catch (java.lang.Throwable ivjExc) {
        }
    }
    return ivjPrependJavaClasses;
}
/**
 * Return the VMCannotExit property value.
 * @return com.sun.java.swing.JCheckBox
 */
private JCheckBox getVMCannotExit() {
    if (ivjVMCannotExit == null) {
        try {
            ivjVMCannotExit = new JCheckBox();
            ivjVMCannotExit.setName("VMCannotExit");
            ivjVMCannotExit.setText("VM cannot exit");
            ivjVMCannotExit.setBounds(13, 77, 134, 25);
        } catch (java.lang.Throwable ivjExc) {
        }
    }
    return ivjVMCannotExit;
}
/**
 * handleException:  ignores the given exception.
 * @param exception java.lang.Throwable
 */
private void handleException(java.lang.Throwable exception) {
}
/**
 * initConnections:  Hooks up the listeners between the visual components.
 */
private void initConnections() {
    // Registers the same two listeners that initialize adds directly.
    getOKButton().addActionListener(this);
    getCancelButton().addActionListener(this);
}
/**
 * initialize:  Initializes the connections and components on the visual class instance.
 */
private void initialize() {
    // Listeners are added before the frame is shown. The frame is visible with empty fields for a
    // moment, until the stored settings below are loaded.
    getOKButton().addActionListener(this);
    getCancelButton().addActionListener(this);

    connEtoM1();

    // Read saved settings
    Workspace ws = ToolEnv.connectToWorkspace();
    try {
        // A boolean key selects its checkbox only when present and exactly "true". Absent or any
        // other value leaves it unchecked. A non-String value throws ClassCastException, which the
        // outer catch takes, skipping every later key.
        if (ws.testToolOptions("PauseOption"))
            if (((String) ws.getToolOptions("PauseOption").getData()).equals("true"))
                getPauseAfterLaunch().setSelected(true);
        if (ws.testToolOptions("ConsoleOption"))
            if (((String) ws.getToolOptions("ConsoleOption").getData()).equals("true"))
                getOpenConsole().setSelected(true);
        if (ws.testToolOptions("VMCantExitOption"))
            if (((String) ws.getToolOptions("VMCantExitOption").getData()).equals("true"))
                getVMCannotExit().setSelected(true);
        if (ws.testToolOptions("PrependOption"))
            if (((String) ws.getToolOptions("PrependOption").getData()).equals("true"))
                getPrependJavaClasses().setSelected(true);
        if (ws.testToolOptions("DisableMemoryProfilerOption"))
            if (((String) ws.getToolOptions("DisableMemoryProfilerOption").getData()).equals("true"))
                getDisableMemProfiler().setSelected(true);
        if (ws.testToolOptions("EnableAPIOption"))
            if (((String) ws.getToolOptions("EnableAPIOption").getData()).equals("true"))
                getEnableAuditAPI().setSelected(true);
        if (ws.testToolOptions("PortNumberOption")) {
            // The port is parsed from the stored string: "8000" shows 8000, while "0" or a
            // negative value shows 1470. A non-numeric string throws NumberFormatException, and
            // the outer catch then leaves timeout and export directory unset.
            int port = Integer.parseInt((String) ws.getToolOptions("PortNumberOption").getData());
            if (port > 0)
                getJTextField1().setText(String.valueOf(port));
            else
                getJTextField1().setText("1470");
        } else
            getJTextField1().setText("1470");
        if (ws.testToolOptions("TimeoutOption")) {
            // Same rule as the port, with 10 as the default: a stored "30" shows 30, and "-5" or a
            // missing key shows 10.
            int timeout = Integer.parseInt((String) ws.getToolOptions("TimeoutOption").getData());
            if (timeout > 0)
                getJTextField11().setText(String.valueOf(timeout));
            else
                getJTextField11().setText("10");
        } else
            getJTextField11().setText("10");

        // A stored ExportDir wins. Otherwise the path comes from VALocation with ide, TOOLS and
        // OptimizeItPlugin appended using the platform separator, so "/opt/va" becomes
        // "/opt/va/ide/TOOLS/OptimizeItPlugin". If neither key exists, the field stays empty.
        if (ws.testToolOptions("ExportDir")) {
            String str = (String) ws.getToolOptions("ExportDir").getData();
            getJTextField2().setText(str);
        } else
            if (ws.testToolOptions("VALocation")) {
                String str = (String) ws.getToolOptions("VALocation").getData();
                str = str + File.separator + "ide" + File.separator + "TOOLS" + File.separator + "OptimizeItPlugin";
                getJTextField2().setText(str);
            }

    } catch (Exception e) {
        // Only a console message is printed; widgets already filled keep their values and the
        // window stays usable.
        System.out.println("Exception while loading options.");
    }

}
public void jButton1_ActionEvents() {

}
    protected void centerOnScreen(Container container) {

        // Centering uses the component's current size, so it must be called after the size is set.
        // Offsets are integer halves of the leftover space.
        Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension winDim = container.getSize();
        container.setLocation((screenDim.width - winDim.width) / 2,
                              (screenDim.height - winDim.height) / 2);

    }
    public static void main(String[] args) {
        // The VAge2Plugin check runs before any window is built.
        VAge2Plugin.exitIfcantRunPlugin();
        try {
        // The constructor opens the window and main returns, while the Swing event thread keeps
        // the JVM running until OK or Cancel calls System.exit.
        new VAge2Options();
    } catch (java.lang.Throwable ivjExc) {
        System.err.println("Exception occurred in main() of java.lang.Object");
        ivjExc.printStackTrace(System.out);
    }
    }
    public void oKButton_ActionEvents() {
        // Save the selections and settings to ToolOptions
        Workspace ws = ToolEnv.connectToWorkspace();

        // Forward slashes become the platform's separator before the path is checked and stored.
        String s = (getJTextField2().getText()).replace('/', File.separatorChar);
        try {
            // The export path is validated before any option is written, so a rejected path leaves
            // every stored key unchanged and the window open for correction.
            boolean exists = (new File(s)).exists();

            if (!exists) {
                JOptionPane.showMessageDialog(getJFrame1(), "The directory specified for export doesn't exist.",
                    "OptimizeIt Message", JOptionPane.ERROR_MESSAGE);
                return;
            } else {
                // An existing path that is a file, not a directory, gets its own message and also
                // stops the save.
                boolean b = (new File(s)).isDirectory();
                if (!b) {
                    JOptionPane.showMessageDialog(getJFrame1(), "A file is specified for export directory. Please, choose a directory.",
                        "OptimizeIt Message", JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }
        } catch (SecurityException se) {
            // File.exists and isDirectory throw SecurityException when a security manager denies
            // read access to the path.
            JOptionPane.showMessageDialog(getJFrame1(), "The directory you specify can't be accessed. Please choose a directory where you have the correct permissions. ",
                "OptimizeIt Message", JOptionPane.ERROR_MESSAGE);
            return;
        }
        try {
            // The export directory is saved first and independently; if storing it fails, only a
            // console message appears and the remaining options are still saved.
            ws.setToolOptions(new ToolData("ExportDir", s));
        } catch (Exception e) {
            System.out.println("Can't save export directory in ToolOption !!!");
        }

        try {
            // Each checkbox maps to one key. Checked stores "true"; unchecked removes the key only
            // if it exists. This matches initialize, which treats a missing key as unchecked.
            if (getPauseAfterLaunch().isSelected())
                ws.setToolOptions(new ToolData("PauseOption", "true"));
            else {
                if (ws.testToolOptions("PauseOption"))
                    ws.clearToolOptions("PauseOption");
            }
            if (getOpenConsole().isSelected())
                ws.setToolOptions(new ToolData("ConsoleOption", "true"));
            else {
                if (ws.testToolOptions("ConsoleOption"))
                    ws.clearToolOptions("ConsoleOption");
            }
            if (getVMCannotExit().isSelected())
                ws.setToolOptions(new ToolData("VMCantExitOption", "true"));
            else {
                if (ws.testToolOptions("VMCantExitOption"))
                    ws.clearToolOptions("VMCantExitOption");
            }
            if (getPrependJavaClasses().isSelected())
                ws.setToolOptions(new ToolData("PrependOption", "true"));
            else {
                if (ws.testToolOptions("PrependOption"))
                    ws.clearToolOptions("PrependOption");
            }
            if (getDisableMemProfiler().isSelected())
                ws.setToolOptions(new ToolData("DisableMemoryProfilerOption", "true"));
            else {
                if (ws.testToolOptions("DisableMemoryProfilerOption"))
                    ws.clearToolOptions("DisableMemoryProfilerOption");
            }
            if (getEnableAuditAPI().isSelected())
                ws.setToolOptions(new ToolData("EnableAPIOption", "true"));
            else {
                if (ws.testToolOptions("EnableAPIOption"))
                    ws.clearToolOptions("EnableAPIOption");
            }

            // Port and timeout are both parsed before either is stored, so "abc" in either field
            // saves neither. The flags above are already written by then.
            int port = Integer.parseInt(getJTextField1().getText());
            int timeout = Integer.parseInt(getJTextField11().getText());
            // Zero or negative values are skipped silently, so the previously stored value stays
            // in place. The window then closes as if the save had fully succeeded.
            if (port > 0)
                ws.setToolOptions(new ToolData("PortNumberOption", String.valueOf(port)));
            if (timeout > 0)
                ws.setToolOptions(new ToolData("TimeoutOption", String.valueOf(timeout)));

        } catch (NumberFormatException nfe) {
            // This return keeps the window open so the numbers can be corrected; the export
            // directory and flags stay saved.
            JOptionPane.showMessageDialog(getJFrame1(), "Port number and connection timeout must be whole numbers.",
                "OptimizeIt Message", JOptionPane.ERROR_MESSAGE);
            return;
        } catch (Exception e) {
            // Other failures only print a message, then fall through to dispose and exit, so the
            // window closes even after a partial save.
            System.out.println("Exception while saving options.");
        }
        ((Frame)getJFrame1()).dispose();
        // Saving ends the JVM with status 1, the same status Cancel uses.
        System.exit(1);
    }
}
