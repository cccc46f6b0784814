/*
 * Keeps the profiler option settings in the static map currentValues, together with the Swing
 * panel that edits them; all state is static. load() fills the map from native preference bytes on
 * top of defaults, and optionsPanel() builds the panel once and copies the map into its controls.
 * commit() copies the controls back into the map, while setValues and revert copy from the map to
 * the controls. Flags are stored as "true"/"false" and the timeout in milliseconds, while the
 * panel shows seconds.
 */
package intuitive.ide.option12;

import intuitive.optit.Native;

import java.awt.Dimension;
import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import netscape.util.CodingException;
import netscape.util.Hashtable;
import netscape.util.Unarchiver;

public class Options {
    static JCheckBox pauseAfterLaunch;
    static JCheckBox vmCannotExit;
    static JCheckBox enableAPI;
    static JCheckBox disableMP;
    static JCheckBox openConsole;
    static JCheckBox autostartCPU;
    static JCheckBox prependCorePackages;
    static JTextField portNumber;
    static JTextField timeout;
    static JPanel panel = null;
    /**
     * Guards commit and setValues, because the control fields stay null until optionsPanel has
     * run.
     */
    static boolean initDone = false;
    /**
     * This key-to-string map is shared with BasePlugin.parameters and OptionsDialog. It stays null
     * until load, initFromValues or commit creates it.
     */
    static Hashtable currentValues = null;

    private Options() {
    }


    public static JPanel optionsPanel() {
        // The panel is built once and cached, so every dialog that embeds it shares the same
        // controls.
        if (panel != null)
            return panel;

        panel = new JPanel();
        panel.setLayout(null);
        // With a null layout, the preferred size and the actual size are both set by hand so the
        // parent layout has something to size against.
        panel.setPreferredSize(new Dimension(330,190));
        panel.setSize(330,190);
        TitledBorder tmpBorder = new TitledBorder("Options");
        
        JLabel tmpLabel = new JLabel();
        JLabel tmpLabel2 = new JLabel();

        pauseAfterLaunch = new JCheckBox();
        enableAPI = new JCheckBox();
        disableMP = new JCheckBox();
        openConsole = new JCheckBox();
        vmCannotExit = new JCheckBox();
        autostartCPU = new JCheckBox();
        prependCorePackages = new JCheckBox();
        
        portNumber = new JTextField();
        timeout = new JTextField();
        
        panel.setBorder(tmpBorder);
        pauseAfterLaunch.setText("Pause after launch");
        pauseAfterLaunch.setFont(new Font("Dialog", Font.PLAIN, 12));
        pauseAfterLaunch.setBounds(13,22,129,22);
        enableAPI.setText("Enable Audit API");
        enableAPI.setFont(new Font("Dialog", Font.PLAIN, 12));
        enableAPI.setBounds(144,51,129,22);
        disableMP.setText("Disable memory profiler");
        disableMP.setFont(new Font("Dialog", Font.PLAIN, 12));
        disableMP.setBounds(144,22,176,22);
        openConsole.setText("Open a console");
        openConsole.setFont(new Font("Dialog", Font.PLAIN, 12));
        openConsole.setBounds(13,51,130,22);
        vmCannotExit.setText("VM cannot exit");
        vmCannotExit.setFont(new Font("Dialog", Font.PLAIN, 12));
        vmCannotExit.setBounds(13,80,125,22);
        autostartCPU.setText("Auto-start CPU profiler");
        autostartCPU.setFont(new Font("Dialog", Font.PLAIN, 12));
        autostartCPU.setBounds(144,80,176,22);
        portNumber.setBounds(86,139,50,25);
        tmpLabel.setText("Port number:");
        tmpLabel.setBounds(13,139,83,25);
        tmpLabel2.setText("Connection timeout:");
        tmpLabel2.setBounds(152,139,113,25);
        timeout.setBounds(264, 139, 50, 25);
        prependCorePackages.setText("Prepend Java core classes to CLASSPATH");
        prependCorePackages.setFont(new Font("Dialog", Font.PLAIN, 12));
        prependCorePackages.setBounds(13,109,264,22);

        panel.add(pauseAfterLaunch, null);
        panel.add(enableAPI, null);
        panel.add(disableMP, null);
        panel.add(openConsole, null);
        panel.add(vmCannotExit, null);
        panel.add(timeout, null);
        panel.add(autostartCPU, null);
        panel.add(portNumber, null);
        panel.add(tmpLabel, null);
        panel.add(tmpLabel2, null);
        panel.add(prependCorePackages, null);

        // This must be set before setValues, which does nothing while initDone is false.
        initDone = true;

        // If the map is still null, the controls keep their blank initial state.
        setValues(currentValues);
        return panel;
    }

    public static void revert() {
        setValues(currentValues);
    }

    public static void commit() {
        // Copies from the controls only when the panel exists and there is a map to write into.
        // Otherwise commit just creates a default map when none exists.
        if (initDone && currentValues != null) {
            currentValues.put("pauseProgramAfterLaunch", pauseAfterLaunch.isSelected() ? "true" : "false");
            currentValues.put("disableMemoryProfiler", disableMP.isSelected() ? "true" : "false");
            currentValues.put("vmCannotExit", vmCannotExit.isSelected() ? "true" : "false");
            currentValues.put("openConsole", openConsole.isSelected() ? "true" : "false");
            currentValues.put("enableAuditAPI", enableAPI.isSelected() ? "true" : "false");
            currentValues.put("autoStartCPUProfiler", autostartCPU.isSelected() ? "true" : "false");
            currentValues.put("PrependsCorePackages", prependCorePackages.isSelected() ? "true" : "false");
            // The port text is stored exactly as typed.
            currentValues.put("DefaultPortNumber", portNumber.getText());
            // The field holds seconds, so "10" is stored as "10000". Text that is not an integer
            // leaves the stored value as it was.
            try {
                currentValues.put("ConnectionTimeout", String.valueOf(Integer.parseInt(timeout.getText()) * 1000));
            } catch (NumberFormatException nfe) {
            }
        } else {
            if (currentValues == null) {
                // These are the same defaults as load(): flags false except core-package
                // prepending, which is true, port 1470 and a 10000 ms timeout.
                currentValues = new Hashtable();
                currentValues.put("pauseProgramAfterLaunch", "false");
                currentValues.put("vmCannotExit", "false");
                currentValues.put("disableMemoryProfiler", "false");
                currentValues.put("openConsole", "false");
                currentValues.put("enableAuditAPI", "false");
                currentValues.put("autoStartCPUProfiler", "false");
                currentValues.put("PrependsCorePackages", "true");
                currentValues.put("DefaultPortNumber", "1470");
                currentValues.put("ConnectionTimeout", "10000");
            }
        }
    }

    public static void initFromValues(Hashtable b) {
        // Keeps the caller's map by reference, so later commits write into that same Hashtable.
        currentValues = b;
    }

    public static void setValues(Hashtable b) {
        if (initDone && b != null) {
            // Only the exact string "true" selects a box; any other value clears it.
            pauseAfterLaunch.setSelected(((String) b.get("pauseProgramAfterLaunch")).equals("true"));
            disableMP.setSelected(((String) b.get("disableMemoryProfiler")).equals("true"));
            vmCannotExit.setSelected(((String) b.get("vmCannotExit")).equals("true"));
            openConsole.setSelected(((String) b.get("openConsole")).equals("true"));
            enableAPI.setSelected(((String) b.get("enableAuditAPI")).equals("true"));
            autostartCPU.setSelected(((String) b.get("autoStartCPUProfiler")).equals("true"));
            prependCorePackages.setSelected(((String) b.get("PrependsCorePackages")).equals("true"));
            portNumber.setText((String) b.get("DefaultPortNumber"));
            String tmpTimeout = (String) b.get("ConnectionTimeout");
            // A missing timeout is shown as 2 seconds. Otherwise milliseconds are divided by 1000
            // and truncated, so "10000" shows "10" and "1500" shows "1".
            if (tmpTimeout == null)
                tmpTimeout = "2";
            else
                tmpTimeout = String.valueOf(Integer.parseInt(tmpTimeout) / 1000);
            timeout.setText(tmpTimeout);
        }
    }

    static public Hashtable options() {
        // Commits first, so the returned map reflects the panel when it exists and is never null.
        commit();
        return currentValues;
    }

    /**
     * Returns false when the native read yields null or throws, or when the bytes fail to
     * unarchive. In every case the map is rebuilt from defaults, and it is overwritten from the
     * bundle only on success. The panel controls are not refreshed here.
     */
    static public boolean load() {
        Hashtable bundle = null;
        boolean success = true;
        try {
            byte[] prefs = Native.readPreferences();

            ByteArrayInputStream bais = null;

            if (prefs == null)
                success = false;
            if (success) {
                try {
                    bais = new ByteArrayInputStream(prefs);
                    bundle = (Hashtable)Unarchiver.readObject(bais);
                } catch (IOException ex) {
                    System.err.println(ex + "");
                    success = false;
                } catch (CodingException ex) {
                    System.err.println(ex + "");
                    success = false;
                } finally {
                    try {
                        if (bais != null)
                            bais.close();
                    } catch (IOException e) {}
                }
            }
        } catch (Throwable e) {
            // Any Throwable from the native read or the unarchiving is reduced to this message and
            // counted as a failure.
            System.out.println("Cannot read preferences");
            success = false;
        }

        // A new map replaces any earlier one, including a map handed in through initFromValues.
        currentValues = new Hashtable();
        currentValues.put("pauseProgramAfterLaunch", "false");
        currentValues.put("disableMemoryProfiler", "false");
        currentValues.put("vmCannotExit", "false");
        currentValues.put("openConsole", "false");
        currentValues.put("enableAuditAPI", "false");
        currentValues.put("autoStartCPUProfiler", "false");
        currentValues.put("PrependsCorePackages", "true");
        currentValues.put("DefaultPortNumber", "1470");
        currentValues.put("ConnectionTimeout", "10000");
        if (success && bundle != null) {
            // The flags come from the nested DefaultProgram map, the layout that
            // BasePlugin.parameters builds; the three connection settings are top-level keys.
            Hashtable defaultProgram = (Hashtable) bundle.get("DefaultProgram");
            if (defaultProgram != null) {
                currentValues.put("pauseProgramAfterLaunch", defaultProgram.get("pauseProgramAfterLaunch"));
                currentValues.put("vmCannotExit", defaultProgram.get("vmCannotExit"));
                currentValues.put("disableMemoryProfiler", defaultProgram.get("disableMemoryProfiler"));
                currentValues.put("openConsole", defaultProgram.get("openConsole"));
                currentValues.put("enableAuditAPI", defaultProgram.get("enableAuditAPI"));
                currentValues.put("autoStartCPUProfiler", defaultProgram.get("autoStartCPUProfiler"));
            }
            // These three are copied even when DefaultProgram is absent, and each replaces its
            // default with whatever the bundle holds for that key.
            currentValues.put("PrependsCorePackages", bundle.get("PrependsCorePackages"));
            currentValues.put("DefaultPortNumber", bundle.get("DefaultPortNumber"));
            currentValues.put("ConnectionTimeout", bundle.get("ConnectionTimeout"));
        }
        return success;
    }
}
