/*
 * Keeps the profiler option values as strings in the static currentValues table and mirrors them
 * in one lazily built Swing panel. load fills the table from stored preferences laid over built-in
 * defaults; optionsPanel builds the widgets once and copies the table into them; commit copies
 * widget state back; setValues and revert push table values to the widgets. Widgets are touched
 * only after optionsPanel sets initDone, so before the panel exists commit and setValues leave
 * widgets alone. Timeouts are kept in milliseconds in the table but shown in whole seconds.
 */
package intuitive.ide.option11;

import com.sun.java.swing.JCheckBox;
import com.sun.java.swing.JLabel;
import com.sun.java.swing.JPanel;
import com.sun.java.swing.JTextField;
import com.sun.java.swing.border.TitledBorder;

import intuitive.optit.Native;

import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import netscape.util.CodingException;
import netscape.util.Hashtable;
import netscape.util.Unarchiver;

public class Options {
    
    /**
     * Created by optionsPanel and null until then, which is why every widget access checks
     * initDone.
     */
    static JCheckBox pauseAfterLaunch, vmCannotExit, enableAPI,
        disableMP, openConsole;

    static JCheckBox prependCorePackages;

    static JTextField portNumber;
    static JTextField timeout;

    /**
     * Only static members are used; no instance is ever made.
     */
    private Options() {
        
    }

    static JPanel panel = null;
    static boolean initDone = false;

    public static JPanel optionsPanel() {
        // The one panel is shared, so every caller gets the same widgets; adding it to another
        // container moves it, since a Swing component has a single parent.
        if (panel != null) return panel;

        panel = new JPanel();
        panel.setLayout(null);
        panel.setPreferredSize(new Dimension(330, 190));
        panel.setSize(330, 190);
      
        TitledBorder border = new TitledBorder("Options");
        border.setTitleFont(new java.awt.Font("Dialog", 0, 12));
        
        JLabel portField = new JLabel();
        JLabel timeoutField = new JLabel();

        pauseAfterLaunch = new JCheckBox();
        enableAPI = new JCheckBox();
        disableMP = new JCheckBox();
        openConsole = new JCheckBox();
        vmCannotExit = new JCheckBox();
        prependCorePackages = new JCheckBox();

        portNumber = new JTextField();
        timeout = new JTextField();
        
        panel.setBorder(border);

        pauseAfterLaunch.setText("Pause after launch");
	pauseAfterLaunch.setFont(new java.awt.Font("Dialog", 0, 12));
	// Checkboxes sit in two columns at x = 13 and 144 on rows y = 22, 51 and 80, with the wide
	// class-path box at y = 109 and the text fields at y = 139.
	pauseAfterLaunch.setBounds(13, 22, 129, 22);
	
        enableAPI.setText("Enable Audit API");
	enableAPI.setFont(new java.awt.Font("Dialog", 0, 12));
	enableAPI.setBounds(144, 51, 129, 22);
	
        disableMP.setText("Disable memory profiler");
	disableMP.setFont(new java.awt.Font("Dialog", 0, 12));
	disableMP.setBounds(144, 22, 176, 22);
	
        openConsole.setText("Open a console");
	openConsole.setFont(new java.awt.Font("Dialog", 0, 12));
	openConsole.setBounds(13, 51, 130, 22);
	
        vmCannotExit.setText("VM cannot exit");
	vmCannotExit.setFont(new java.awt.Font("Dialog", 0, 12));
	vmCannotExit.setBounds(13, 80, 125, 22);
	
	portNumber.setBounds(86, 139, 50, 25);
	
        portField.setText("Port number:");
	portField.setFont(new java.awt.Font("Dialog", 0, 12));
	portField.setBounds(13, 139, 83, 25);
	
        timeoutField.setText("Connection timeout:");
	timeoutField.setFont(new java.awt.Font("Dialog", 0, 12));
	timeoutField.setBounds(152, 139, 113, 25);
	
	timeout.setBounds(264, 139, 50, 25);
	
        prependCorePackages.setText("Prepend Java core classes to CLASSPATH");
	prependCorePackages.setFont(new java.awt.Font("Dialog", 0, 12));
	prependCorePackages.setBounds(13, 109, 264, 22);
	
	panel.add(pauseAfterLaunch, null);
	panel.add(enableAPI, null);
	panel.add(disableMP, null);
	panel.add(openConsole, null);
	panel.add(vmCannotExit, null);
	panel.add(timeout, null);
	panel.add(portNumber, null);
	panel.add(portField, null);
	panel.add(timeoutField, null);
	panel.add(prependCorePackages, null);
        
        // initDone must be set before setValues, which otherwise skips the widgets.
        initDone = true;
        // If currentValues is still null the widgets keep their blank initial state.
        setValues(currentValues);

        return panel;
    }

    public static void revert() {
        //  re-initialize the values
        setValues(currentValues);
    }

    public static void commit() {
        
        // Three cases: with both panel and table, widget state is copied in; with no table,
        // defaults are created; with a table but no panel, nothing changes.
        if (initDone && currentValues != null) {
            currentValues.put("pauseProgramAfterLaunch", (pauseAfterLaunch.isSelected() ? "true" : "false"));
            currentValues.put("disableMemoryProfiler", (disableMP.isSelected() ? "true" : "false"));
            currentValues.put("vmCannotExit", (vmCannotExit.isSelected() ? "true" : "false"));
            currentValues.put("openConsole", (openConsole.isSelected() ? "true" : "false"));
            currentValues.put("enableAuditAPI", (enableAPI.isSelected() ? "true" : "false"));
            currentValues.put("PrependsCorePackages", (prependCorePackages.isSelected() ? "true" : "false"));
            // The port text is stored as typed, with no numeric check.
            currentValues.put("DefaultPortNumber", portNumber.getText());
            // The field holds whole seconds. The stored value is milliseconds, so "10" becomes
            // "10000". Text that is not an integer leaves the stored value as it was.
            try {
                currentValues.put("ConnectionTimeout", String.valueOf(Integer.parseInt(timeout.getText()) * 1000));
            } catch (NumberFormatException nfe) {
            }
        } else if (currentValues == null) {
            // Same defaults as load, so parameters() still gets a full table when load was never
            // called.
            currentValues = new Hashtable();
            currentValues.put("pauseProgramAfterLaunch", "false");
            currentValues.put("vmCannotExit", "false");
            currentValues.put("disableMemoryProfiler", "false");
            currentValues.put("openConsole", "false");
            currentValues.put("enableAuditAPI", "false");
            currentValues.put("PrependsCorePackages", "true");
            currentValues.put("DefaultPortNumber", "1470");
            currentValues.put("ConnectionTimeout", "10000");
        }

    }

    static Hashtable currentValues = null;

    /**
     * Stores the caller's table by reference without touching the widgets; call setValues to
     * refresh them.
     */
    public static void initFromValues(Hashtable c) {
        currentValues = c;
    }

    public static void setValues(Hashtable c) {

        if (initDone && c != null) {
            // Each flag key must map to a String or the call throws; only the exact text "true"
            // selects a box.
            pauseAfterLaunch.setSelected(((String)c.get("pauseProgramAfterLaunch")).equals("true"));
            disableMP.setSelected(((String)c.get("disableMemoryProfiler")).equals("true"));
            vmCannotExit.setSelected(((String)c.get("vmCannotExit")).equals("true"));
            openConsole.setSelected(((String)c.get("openConsole")).equals("true"));
            enableAPI.setSelected(((String)c.get("enableAuditAPI")).equals("true"));
            prependCorePackages.setSelected(((String)c.get("PrependsCorePackages")).equals("true"));
            portNumber.setText((String)c.get("DefaultPortNumber"));
            String timeoutvalue = (String)c.get("ConnectionTimeout");
            // A missing timeout shows "2"; a stored "10000" shows "10", integer division turns
            // "1500" into "1", and non-numeric text throws NumberFormatException.
            if (timeoutvalue == null) {
                timeoutvalue = "2";
            } else {
                int value = Integer.parseInt(timeoutvalue) / 1000;
                timeoutvalue = String.valueOf(value);
            }
            timeout.setText(timeoutvalue);
        }
    }

    public static Hashtable options() {
        // Commits first, so callers get the on-screen state, or fresh defaults if no table
        // existed.
        commit();
        return currentValues;
    }

    public static boolean load() {
        Hashtable values = null;
        boolean status = true;
        try {
            // Any Throwable raised while reading or decoding reaches the outer catch and ends in
            // status false with defaults installed.
            byte[] prefs = Native.readPreferences();
            ByteArrayInputStream in = null;
            
            // Having no stored preferences counts as failure, but the defaults below are still
            // installed.
            if (prefs == null) status = false;
            if (status) {
                try {
                    in = new ByteArrayInputStream(prefs);
                    values = (Hashtable)(Unarchiver.readObject(in));
                } catch (IOException ioe) {
                    System.err.println(ioe);
                    status = false;
                } catch (CodingException ce) {
                    System.err.println(ce);
                    status = false;
                } finally {
                    try {
                        // Errors while closing the in-memory stream are ignored.
                        if (in != null) in.close();
                    } catch (IOException ioe2) {
                        
                    }
                }
            }
        } catch (Throwable t) {
            System.out.println("Cannot read preferences");
            status = false;
        }

        // Defaults always replace any earlier table; stored values overwrite them below only when
        // decoding succeeded.
        currentValues = new Hashtable();
        currentValues.put("pauseProgramAfterLaunch", "false");
        currentValues.put("disableMemoryProfiler", "false");
        currentValues.put("vmCannotExit", "false");
        currentValues.put("openConsole", "false");
        currentValues.put("enableAuditAPI", "false");
        currentValues.put("PrependsCorePackages", "true");
        currentValues.put("DefaultPortNumber", "1470");
        currentValues.put("ConnectionTimeout", "10000");

        if (status && values != null) {
            // Program-level flags live under DefaultProgram, the nesting BasePlugin.parameters
            // builds; if that entry is absent the flag defaults stay.
            Hashtable v = (Hashtable)values.get("DefaultProgram");
            if (v != null) {
                currentValues.put("pauseProgramAfterLaunch", v.get("pauseProgramAfterLaunch"));
                currentValues.put("vmCannotExit", v.get("vmCannotExit"));
                currentValues.put("disableMemoryProfiler", v.get("disableMemoryProfiler"));
                currentValues.put("openConsole", v.get("openConsole"));
                currentValues.put("enableAuditAPI", v.get("enableAuditAPI"));
            }
            // These top-level keys are copied whenever decoding succeeded, without checking that
            // each is present.
            currentValues.put("PrependsCorePackages", values.get("PrependsCorePackages"));
            currentValues.put("DefaultPortNumber", values.get("DefaultPortNumber"));
            currentValues.put("ConnectionTimeout", values.get("ConnectionTimeout"));
        }

        // true only when preferences were read and decoded without error.
        return status;
    }
}
