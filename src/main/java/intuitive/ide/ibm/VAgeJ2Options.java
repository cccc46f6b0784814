/*
 * Edits a set of tool options kept in the IDE workspace through a fixed-layout Swing form. Each
 * get method builds its component on first call, caches it in a field and returns the cached
 * instance afterwards, so the whole component tree is built when connEtoM1 first asks for the
 * frame. initialize wires both buttons, shows the frame and then fills the controls from the
 * workspace tool options. OK checks the export directory, writes each option back and exits.
 * Cancel disposes the frame and exits without saving.
 */
package intuitive.ide.ibm;

import com.ibm.ivj.util.base.Workspace;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Listens for its own two buttons; the form is held only by the Swing frame, not returned to any
 * caller.
 */
public class VAgeJ2Options implements ActionListener {
	private JFrame ivjJFrame1 = null;
	private JCheckBox ivjDisableMemProfiler = null;
	private JCheckBox ivjEnableAuditAPI = null;
	private JLabel ivjJLabel1 = null;
	private JLabel ivjJLabel2 = null;
	private JPanel ivjJPanel1 = null;
	private JPanel ivjJPanel2 = null;
	private JTextField ivjJTextField1 = null;
	private JTextField ivjJTextField2 = null;
	private JCheckBox ivjOpenConsole = null;
	private JCheckBox ivjPauseAfterLaunch = null;
	private JCheckBox ivjPrependJavaClasses = null;
	private JCheckBox ivjVMCannotExit = null;
	private JLabel ivjJLabel3 = null;
	private JTextField ivjJTextField11 = null;
	private JButton ivjCancelButton = null;
	private JButton ivjOKButton = null;
	public VAgeJ2Options() {
		super();
		initialize();
	}
	public void actionPerformed(ActionEvent e) {

		// Identity comparison works because each getter returns the same cached button on every
		// call.
		if (e.getSource() == getOKButton()) connEtoC1();
		if (e.getSource() == getCancelButton()) connEtoC2();
	}
public void browseButton_ActionEvents() {
	System.out.println("Browse");
	return;
}
public void cancelButton_ActionEvents() {
	getJFrame1().dispose();
	System.exit(1);
	return;
}
	/**
	 * Any Throwable from the OK handler is discarded here, so the frame simply stays open.
	 */
	private void connEtoC1() {
		try {
			this.oKButton_ActionEvents();
		} catch (java.lang.Throwable ivjExc) {
		}
	}
	private void connEtoC2() {
		try {
			this.cancelButton_ActionEvents();
		} catch (java.lang.Throwable ivjExc) {
		}
	}
	private void connEtoM1() {
		try {
			// The first call to getJFrame1 builds the frame, both panels and every control before
			// showing them.
			getJFrame1().show();
		} catch (java.lang.Throwable ivjExc) {
		}
	}
	private JButton getCancelButton() {
		// Lazy-creation pattern shared by every getter here: build and configure the component
		// once, discard any construction Throwable, and return the cached field.
		if (ivjCancelButton == null) {
			try {
				ivjCancelButton = new JButton();
				ivjCancelButton.setName("CancelButton");
				ivjCancelButton.setText("Cancel");
				ivjCancelButton.setBounds(252, 249, 85, 25);
			} catch (java.lang.Throwable ivjExc) {
			}
		}
		return ivjCancelButton;
	}
	private JCheckBox getDisableMemProfiler() {
		if (ivjDisableMemProfiler == null) {
			try {
				ivjDisableMemProfiler = new JCheckBox();
				ivjDisableMemProfiler.setName("DisableMemProfiler");
				ivjDisableMemProfiler.setText("Disable memory profiler");
				ivjDisableMemProfiler.setBounds(161, 9, 164, 25);
			} catch (java.lang.Throwable ivjExc) {
			}
		}
		return ivjDisableMemProfiler;
	}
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
	private JFrame getJFrame1() {
		if (ivjJFrame1 == null) {
			try {
				ivjJFrame1 = new JFrame();
				ivjJFrame1.setName("JFrame1");
				ivjJFrame1.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				ivjJFrame1.setTitle("OptimizeIt Options");
				// The bounds must be set before centerOnScreen, which centres from the current
				// size. A 348 by 306 frame on a 1024 by 768 screen moves to (338, 231).
				ivjJFrame1.setBounds(171, 142, 348, 306);
				ivjJFrame1.setResizable(false);
				centerOnScreen(ivjJFrame1);
				// The field was assigned above, so this nested getJFrame1 call returns the same
				// frame instead of recursing.
				getJFrame1().setContentPane(getJPanel1());
			} catch (java.lang.Throwable ivjExc) {
			}
		}
		return ivjJFrame1;
	}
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
	 * @return JPanel
	 */
	private JPanel getJPanel1() {
		if (ivjJPanel1 == null) {
			try {
				ivjJPanel1 = new JPanel();
				ivjJPanel1.setName("JPanel1");
				// A null layout means every child is placed by its own setBounds, in coordinates
				// relative to this panel.
				ivjJPanel1.setLayout(null);
				// The component name doubles as the add constraint, which a null layout ignores.
				getJPanel1().add(getJPanel2(), getJPanel2().getName());
				getJPanel1().add(getCancelButton(), getCancelButton().getName());
				// The buttons sit at y 249, just below the bordered options panel, which ends at 5
				// + 234 = 239.
				getJPanel1().add(getOKButton(), getOKButton().getName());
			} catch (java.lang.Throwable ivjExc) {
			}
		}
		return ivjJPanel1;
	}
	/**
	 * Return the JPanel2 property value.
	 * @return JPanel
	 */
	private JPanel getJPanel2() {
		if (ivjJPanel2 == null) {
			try {
				ivjJPanel2 = new JPanel();
				ivjJPanel2.setName("JPanel2");
				// The bordered inner panel holds all six checkboxes, the two number fields and the
				// export directory field.
				ivjJPanel2.setBorder(new javax.swing.border.EtchedBorder());
				ivjJPanel2.setLayout(null);
				ivjJPanel2.setBounds(3, 5, 335, 234);
				getJPanel2().add(getPauseAfterLaunch(), getPauseAfterLaunch().getName());
				getJPanel2().add(getOpenConsole(), getOpenConsole().getName());
				getJPanel2().add(getVMCannotExit(), getVMCannotExit().getName());
				getJPanel2().add(getPrependJavaClasses(), getPrependJavaClasses().getName());
				getJPanel2().add(getDisableMemProfiler(), getDisableMemProfiler().getName());
				getJPanel2().add(getEnableAuditAPI(), getEnableAuditAPI().getName());
				getJPanel2().add(getJLabel1(), getJLabel1().getName());
				getJPanel2().add(getJLabel2(), getJLabel2().getName());
				getJPanel2().add(getJTextField1(), getJTextField1().getName());
				getJPanel2().add(getJTextField11(), getJTextField11().getName());
				getJPanel2().add(getJLabel3(), getJLabel3().getName());
				getJPanel2().add(getJTextField2(), getJTextField2().getName());
			} catch (java.lang.Throwable ivjExc) {
			}
		}
		return ivjJPanel2;
	}
	private JTextField getJTextField1() {
		if (ivjJTextField1 == null) {
			try {
				ivjJTextField1 = new JTextField();
				ivjJTextField1.setName("JTextField1");
				ivjJTextField1.setBounds(90, 145, 40, 19);
			} catch (java.lang.Throwable ivjExc) {
			}
		}
		return ivjJTextField1;
	}
	private JTextField getJTextField11() {
		if (ivjJTextField11 == null) {
			try {
				ivjJTextField11 = new JTextField();
				ivjJTextField11.setName("JTextField11");
				ivjJTextField11.setBounds(280, 145, 40, 19);
			} catch (java.lang.Throwable ivjExc) {
			}
		}
		return ivjJTextField11;
	}
	private JTextField getJTextField2() {
		if (ivjJTextField2 == null) {
			try {
				ivjJTextField2 = new JTextField();
				ivjJTextField2.setName("JTextField2");
				ivjJTextField2.setBounds(12, 195, 313, 19);
			} catch (java.lang.Throwable ivjExc) {
			}
		}
		return ivjJTextField2;
	}
	private JButton getOKButton() {
		if (ivjOKButton == null) {
			try {
				ivjOKButton = new JButton();
				ivjOKButton.setName("OKButton");
				ivjOKButton.setText("OK");
				ivjOKButton.setBounds(150, 249, 85, 25);
			} catch (java.lang.Throwable ivjExc) {
			}
		}
		return ivjOKButton;
	}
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
private void handleException(Throwable ivjExc) {
}
	private void initConnections() {

		getOKButton().addActionListener(this);
		getCancelButton().addActionListener(this);
	}
	/**
	 * Wires the buttons, shows the frame and loads the saved tool options.
	 */
	private void initialize() {
 		getOKButton().addActionListener(this);
		// These two lines register the same listeners as initConnections, which nothing here
		// calls.
		getCancelButton().addActionListener(this);
		// The frame is shown before the saved options are read, so the controls are filled in
		// while already visible.
		connEtoM1();
	    	// connectToWorkspace runs outside the try below, so a failure there propagates to the
	    	// catch in main.
	    	Workspace ws = com.ibm.ivj.util.base.ToolEnv.connectToWorkspace();
		try {
			if (ws.testToolOptions("PauseOption")) {
				// A checkbox is ticked only when its stored value is exactly "true"; a missing
				// option or any other value leaves it unticked.
				if (((String)ws.getToolOptions("PauseOption").getData()).equals("true")) getPauseAfterLaunch().setSelected(true);
			} 
			if (ws.testToolOptions("ConsoleOption")) {
				if (((String)ws.getToolOptions("ConsoleOption").getData()).equals("true")) getOpenConsole().setSelected(true);
			} 
			if (ws.testToolOptions("VMCantExitOption")) {
				if (((String)ws.getToolOptions("VMCantExitOption").getData()).equals("true")) getVMCannotExit().setSelected(true);
			} 
			if (ws.testToolOptions("PrependOption")) {
				if (((String)ws.getToolOptions("PrependOption").getData()).equals("true")) getPrependJavaClasses().setSelected(true);
			} 
			if (ws.testToolOptions("DisableMemoryProfilerOption")) {
				if (((String)ws.getToolOptions("DisableMemoryProfilerOption").getData()).equals("true")) getDisableMemProfiler().setSelected(true);
			} 
			if (ws.testToolOptions("EnableAPIOption")) {
				if (((String)ws.getToolOptions("EnableAPIOption").getData()).equals("true")) getEnableAuditAPI().setSelected(true);
			}
			if (ws.testToolOptions("PortNumberOption")) {
				// A stored port that is not a number throws NumberFormatException. This jumps to
				// the catch below, skipping the timeout and export directory.
				int port = Integer.parseInt((String)ws.getToolOptions("PortNumberOption").getData());
				// A missing option or a value of zero or less falls back to 1470. For example, a
				// stored "-5" shows 1470.
				if (port > 0) getJTextField1().setText(String.valueOf(port));
				else getJTextField1().setText("1470");
			} else getJTextField1().setText("1470");
			if (ws.testToolOptions("TimeoutOption")) {
				int timeout = Integer.parseInt((String)ws.getToolOptions("TimeoutOption").getData());
				// Same rule as the port, with a default of 10.
				if (timeout > 0) getJTextField11().setText(String.valueOf(timeout));
				else getJTextField11().setText("10");
			} else getJTextField11().setText("10");
			if (ws.testToolOptions("ExportDir")) {
				String export = (String)ws.getToolOptions("ExportDir").getData();
				// A stored export directory takes priority over the derived default.
				getJTextField2().setText(export);
			} else if (ws.testToolOptions("VALocation")) {
				String export = (String)ws.getToolOptions("VALocation").getData();
				// Otherwise a default is derived by appending fixed path segments, joined with the
				// platform separator, to the VALocation value.
				export += File.separator + "ide" + File.separator + "TOOLS";
				export += File.separator + "OptimizeItPlugin";
				getJTextField2().setText(export);
			} else return;
		} catch(Exception e) {
			System.out.println("Exception while loading options.");
		}
		return; 
	}
public void jButton1_ActionEvents() {
	return;
}
    protected void centerOnScreen(java.awt.Container c) {
      Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
      Dimension s = c.getSize();
      c.setLocation((d.width - s.width)/2 , (d.height - s.height)/2);
    }	
/**
 * Starts the application.
 * @param args an array of command-line arguments
 */
public static void main(java.lang.String[] args) {
	// VAge2Plugin.exitIfcantRunPlugin is called before any window is built.
	intuitive.ide.ibm.VAge2Plugin.exitIfcantRunPlugin();

	try {
		// Construction alone shows the form; no reference is kept, because the frame's listeners
		// hold everything that is needed.
		new VAgeJ2Options();
	} catch (java.lang.Throwable ivjExc) {
		System.err.println("Exception occurred in main() of java.lang.Object");
		ivjExc.printStackTrace(System.out);
	}
}
	public void oKButton_ActionEvents() {
	    	Workspace ws = com.ibm.ivj.util.base.ToolEnv.connectToWorkspace();
		// Forward slashes become the platform's separator before the path is checked and stored.
		String exportDir = getJTextField2().getText().replace('/',File.separatorChar);

		// test export directory
		try {
		  // A missing directory shows an error and returns, leaving the frame open and nothing
		  // saved.
		  if (!(new File(exportDir).exists())) {
		     JOptionPane.showMessageDialog(getJFrame1(), "The directory specified for export doesn't exist.", "OptimizeIt Message", JOptionPane.ERROR_MESSAGE);
		     return;
		  } else {
		    // The path exists but names a file, so it is also rejected before anything is saved.
		    if (!(new File(exportDir).isDirectory())) {
		     JOptionPane.showMessageDialog(getJFrame1(), "A file is specified for export directory. Please, choose a directory.", "OptimizeIt Message", JOptionPane.ERROR_MESSAGE);
		 	  return;
		    } 
		  }
		} catch(SecurityException e) {
		     JOptionPane.showMessageDialog(getJFrame1(), "The directory you specify can't be accessed. Please choose a directory where you have the correct permissions. ", "OptimizeIt Message", JOptionPane.ERROR_MESSAGE);
               return;
		}
		try {
			// The export directory is saved in its own try, so a failure here does not stop the
			// other options from being saved.
			ws.setToolOptions(new com.ibm.ivj.util.base.ToolData("ExportDir",exportDir));
		} catch(Exception e) {
			System.out.println("Can't save export directory in ToolOption !!!");
		}
		try {
			// A ticked box stores "true"; an unticked box removes the option only if it exists, so
			// the load step later leaves that box unticked.
			if (getPauseAfterLaunch().isSelected()) ws.setToolOptions(new com.ibm.ivj.util.base.ToolData("PauseOption","true"));
			else if (ws.testToolOptions("PauseOption")) ws.clearToolOptions("PauseOption");
			if (getOpenConsole().isSelected()) ws.setToolOptions(new com.ibm.ivj.util.base.ToolData("ConsoleOption","true"));
			else if  (ws.testToolOptions("ConsoleOption")) ws.clearToolOptions("ConsoleOption");
			if (getVMCannotExit().isSelected()) ws.setToolOptions(new com.ibm.ivj.util.base.ToolData("VMCantExitOption","true"));
			else if  (ws.testToolOptions("VMCantExitOption")) ws.clearToolOptions("VMCantExitOption");
			if (getPrependJavaClasses().isSelected()) ws.setToolOptions(new com.ibm.ivj.util.base.ToolData("PrependOption","true"));
			else if (ws.testToolOptions("PrependOption")) ws.clearToolOptions("PrependOption");
			if (getDisableMemProfiler().isSelected()) ws.setToolOptions(new com.ibm.ivj.util.base.ToolData("DisableMemoryProfilerOption","true"));
			else if (ws.testToolOptions("DisableMemoryProfilerOption")) ws.clearToolOptions("DisableMemoryProfilerOption");
			if (getEnableAuditAPI().isSelected()) ws.setToolOptions(new com.ibm.ivj.util.base.ToolData("EnableAPIOption","true"));
			else if (ws.testToolOptions("EnableAPIOption")) ws.clearToolOptions("EnableAPIOption");
			// Both fields are parsed before either is stored, so an invalid timeout also keeps the
			// port from being saved. The checkbox options above have already been written by this
			// point.
			int port = Integer.parseInt(getJTextField1().getText());
			int timeout = Integer.parseInt(getJTextField11().getText());
			// Values of zero or less are skipped and the previously stored value stays. For
			// example, entering 0 leaves the old port in the workspace.
			if (port > 0) { ws.setToolOptions(new com.ibm.ivj.util.base.ToolData("PortNumberOption",String.valueOf(port))); }
			if (timeout > 0) { ws.setToolOptions(new com.ibm.ivj.util.base.ToolData("TimeoutOption",String.valueOf(timeout))); }
		} catch(NumberFormatException e) {
			JOptionPane.showMessageDialog(getJFrame1(), "The port number and connection timeout must be whole numbers.", "OptimizeIt Message", JOptionPane.ERROR_MESSAGE);
			// Returning here leaves the frame open so the user can correct the number fields.
			return;
		} catch(Exception e) {
			System.out.println("Exception while saving options.");
		}
		// This is reached even when saving failed, except when the port or timeout is not a number.
		getJFrame1().dispose();
		System.exit(1);
	}
}
