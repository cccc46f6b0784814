/*
 * Settings pane for choosing the virtual machine a session runs on, with its runtime, audit-system
 * and JIT options. The list shows a copy of the preferences' available VMs, with an entry for the
 * first java or jre found on the PATH at index 0. Choices are written to the SettingsModel as its
 * virtual machine string and a VMProperties Hashtable with keys runtime, audit and JITEnabled.
 * processSelectionChanged enables buttons from what a JavaTester reports, then sets their states
 * from that Hashtable, so updateVirtualMachines must fill the list before updateUIFromModel reads
 * it.
 */
package intuitive.optit;

import intuitive.optit.fileop.JavaTester;

import java.io.File;
import java.io.IOException;

import netscape.application.Application;
import netscape.application.Bitmap;
import netscape.application.Button;
import netscape.application.ContainerView;
import netscape.application.ExternalWindow;
import netscape.application.Target;
import netscape.application.View;
import netscape.application.Window;
import netscape.constructor.Plan;
import netscape.util.Hashtable;
import netscape.util.Vector;

public class VirtualMachineView extends View implements Target, ListDisplayDataSource, SettingsEditorView {
    SettingsModel model;
    ListDisplay display;
    Button defaultRuntime;
    Button classicRuntime;
    Button hotspotRuntime;
    Button JITEnabled;
    Button oneOneAuditRequired;
    Button oneTwoAuditRequired;
    Button universalAuditRequired;
    Vector virtualMachines;
    /**
     * Set by setModel and cleared after the first refresh once the view is attached, so a model
     * handed over before the pane is in a window is loaded when it appears.
     */
    boolean newModel = false;
    Window window;
    /**
     * Cache for defaultVMPath. A null result from computeDefaultVMPath is not cached, so the PATH
     * is searched again on each call until a VM is found.
     */
    String actualDefaultVMInPath;
    public static final String DEFAULT_VM_PREFIX = "Default virtual machine in PATH: ";

    public VirtualMachineView() {
        init();
    }

    /**
     * Refreshes only while the pane sits in a view hierarchy; while it is detached,
     * ancestorWasAddedToViewHierarchy does the refresh for a new model.
     */
    public void settingsEditorDidBecomeVisible() {
        if (superview() != null) {
            updateVirtualMachines(null);
            updateUIFromModel();
        }
    }

    /**
     * Loads the VirtualMachine plan, routes every button to performCommand with a command string,
     * and puts a ListDisplay in place of the tableContainer placeholder. If the plan cannot be
     * read, the error is printed and all these fields stay null.
     */
    void init() {
        try {
            Plan plan = ((OptIt)Application.application()).loadInterface("VirtualMachine", this);
            plan.unarchiveObjects(this);
            View contents = plan.viewWithContents();
            setBounds(0, 0, contents.width(), contents.height());
            addSubview(contents);
            ContainerView tableContainer = (ContainerView)plan.componentNamed("tableContainer");
            JITEnabled = (Button)plan.componentNamed("JITEnabled");
            oneOneAuditRequired = (Button)plan.componentNamed("oneOneAuditRequired");
            oneTwoAuditRequired = (Button)plan.componentNamed("oneTwoAuditRequired");
            universalAuditRequired = (Button)plan.componentNamed("universalAuditRequired");
            defaultRuntime = (Button)plan.componentNamed("defaultRuntime");
            classicRuntime = (Button)plan.componentNamed("classicRuntime");
            hotspotRuntime = (Button)plan.componentNamed("hotspotRuntime");

            JITEnabled.setTarget(this);
            JITEnabled.setCommand("JITEnabledChanged");

            oneOneAuditRequired.setTarget(this);
            oneOneAuditRequired.setCommand("requiredAuditSystemChanged");

            oneTwoAuditRequired.setTarget(this);
            oneTwoAuditRequired.setCommand("requiredAuditSystemChanged");

            universalAuditRequired.setTarget(this);
            universalAuditRequired.setCommand("requiredAuditSystemChanged");

            defaultRuntime.setTarget(this);
            defaultRuntime.setCommand("runtimeChanged");

            classicRuntime.setTarget(this);
            classicRuntime.setCommand("runtimeChanged");

            hotspotRuntime.setTarget(this);
            hotspotRuntime.setCommand("runtimeChanged");

            display = new ListDisplay();
            display.setDataSource(this);
            display.setTarget(this);
            display.setCommand("selectionChanged");
            // The list takes the placeholder's frame and parent, and the parent is read before the
            // placeholder is removed from it.
            display.setBounds(tableContainer.bounds());
            display.setAllowsEmptySelection(false);
            tableContainer.superview().addSubview(display);
            tableContainer.removeFromSuperview();
        } catch (IOException e) {
            System.out.println(String.valueOf(e));
            return;
        }
    }

    public void setModel(SettingsModel newModel) {
        model = newModel;
        this.newModel = true;
    }

    protected void ancestorWasAddedToViewHierarchy(View ancestor) {
        super.ancestorWasAddedToViewHierarchy(ancestor);
        if (newModel) {
            updateVirtualMachines(null);
            updateUIFromModel();
            newModel = false;
        }
    }

    /**
     * Selects the list row that matches the model's VM and lets processSelectionChanged reflect
     * its options. A null VM means the PATH default: with a default of /usr/bin/java it becomes
     * "Default virtual machine in PATH: /usr/bin/java".
     */
    public void updateUIFromModel() {
        boolean gotRuntime = false;
        String vm = model.virtualMachine();
        if (vm == null)
            vm = new StringBuffer("Default virtual machine in PATH: ").append(defaultVMPath()).toString();
        if (!vm.startsWith("Default virtual machine in PATH: ")) {
            int count = virtualMachines.count();
            // Named VMs are matched ignoring case; if none matches, the first row is selected at
            // the end.
            for (int i = 0; i < count; i++)
                if (((String)virtualMachines.elementAt(i)).equalsIgnoreCase(vm)) {
                    selectVMAtIndex(i);
                    gotRuntime = true;
                    break;
                }

        } else {
            // The text after the prefix is the default recorded in the model. When it differs from
            // the current PATH default, the model is moved to the new default and its VM
            // properties are reset to an empty table. String.valueOf turns a null default into the
            // text null, which matches a label built from a null path.
            String defaultVM = vm.substring("Default virtual machine in PATH: ".length());
            String defaultVMInPath = defaultVMPath();
            if (defaultVM.equals(String.valueOf(defaultVMInPath)) == false) {
                model.setVirtualMachine("Default virtual machine in PATH: " + defaultVMPath());
                model.setVMProperties(new Hashtable());
            }
            // The default entry can only be at index 0, and it exists only when a PATH default was
            // found.
            if (virtualMachines.count() > 0
                && ((String)virtualMachines.elementAt(0)).startsWith("Default virtual machine in PATH: ")) {
                selectVMAtIndex(0);
                gotRuntime = true;
            }
        }
        if (!gotRuntime && virtualMachines.count() > 0)
            selectVMAtIndex(0);
    }

    /**
     * Selects a row without calling selectionChanged, so the model's VM and properties stay as
     * they are and only the buttons are refreshed.
     */
    void selectVMAtIndex(int index) {
        display.selectRow(index);
        processSelectionChanged();
    }

    void processSelectionChanged() {
        int row = display.selectedRow();

        if (row == -1) {
            return; 
        }
        JavaTester tester = SettingsModel.javaTesterForVMWithPath((String) virtualMachines.elementAt(row));
        if (tester.getErrorCode() == 0) {
            int availableRuntimes = tester.availableRuntimes();
            int requiredAuditSystems = tester.requiredAuditSystems();

            // Bit 1 of availableRuntimes allows classic and bit 2 allows hotspot; in
            // requiredAuditSystems, bits 1, 2 and 4 allow the 1.1, 1.2 and universal audit
            // buttons. Example: runtimes 3 and audits 5 enable classic, hotspot, 1.1 and
            // universal, and disable 1.2.
            if ((availableRuntimes & 1) == 1) {
                classicRuntime.setEnabled(true);
            } else {
                classicRuntime.setEnabled(false);
            }

            if ((availableRuntimes & 2) == 2) {
                hotspotRuntime.setEnabled(true);
            } else {
                hotspotRuntime.setEnabled(false);
            }

            if ((requiredAuditSystems & 1) > 0) {
                oneOneAuditRequired.setEnabled(true);
            } else {
                oneOneAuditRequired.setEnabled(false);
            }

            if ((requiredAuditSystems & 2) > 0) {
                oneTwoAuditRequired.setEnabled(true);
            } else {
                oneTwoAuditRequired.setEnabled(false);
            }

            if ((requiredAuditSystems & 4) > 0) {
                universalAuditRequired.setEnabled(true);
            } else {
                universalAuditRequired.setEnabled(false);
            }
        } else {
            // let the user set anything if we cant run the tester
            classicRuntime.setEnabled(true);
            hotspotRuntime.setEnabled(true);
            oneOneAuditRequired.setEnabled(true);
            oneTwoAuditRequired.setEnabled(true);
            universalAuditRequired.setEnabled(true);
            JITEnabled.setEnabled(true);
        }

        //set the buttons to match the model
        defaultRuntime.setState(false);
        classicRuntime.setState(false);
        hotspotRuntime.setState(false);
        
        Hashtable runtimeProperties = model.VMProperties();

        // Any runtime value other than classic or hotspot, including default and the empty string,
        // checks the default button.
        String runtime = (String) runtimeProperties.get("runtime");
        if (runtime.equals("default")) {
            defaultRuntime.setState(true);
        } else if (runtime.equals("classic")) {
            classicRuntime.setState(true);
        } else if (runtime.equals("hotspot")) {
            hotspotRuntime.setState(true);
        } else {
            defaultRuntime.setState(true);
        }

        oneOneAuditRequired.setState(false);
        oneTwoAuditRequired.setState(false);
        universalAuditRequired.setState(false);

        // A missing audit key leaves all three audit buttons off; any value other than 11 or 12,
        // such as the empty string, checks the universal button just as jni does.
        String audit = (String) runtimeProperties.get("audit");
        if (audit != null) {
            if (audit.equals("11")) {
                oneOneAuditRequired.setState(true);
            } else if (audit.equals("12")) {
                  oneTwoAuditRequired.setState(true);
            } else if (audit.equals("jni")) {
                  universalAuditRequired.setState(true);
            } else {
                  universalAuditRequired.setState(true);
            }
        }

        // JIT only with the jni audit system selected,
        // never on 1.2 and never on IBM's Virtual Machine
        if ( !(tester.version().startsWith("1.2")) && 
              (universalAuditRequired.isEnabled() && universalAuditRequired.state()) ) {
            if (tester.isIBMVM()) {
                JITEnabled.setEnabled(false);
            } else {
                JITEnabled.setEnabled(true);
            }
        } else {
            JITEnabled.setEnabled(false);
        }
        // The check mark needs both a stored TRUE, in any case, and an enabled button; the stored
        // value itself stays in the model when the button is disabled.
        if (((String)runtimeProperties.get("JITEnabled"))
            .equalsIgnoreCase("TRUE") && JITEnabled.isEnabled()) {
                JITEnabled.setState(true);
        }
        else {
            JITEnabled.setState(false);
        }

        //if we have Hotspot selected, disable the 1.2 audit
        if (hotspotRuntime.isEnabled() && hotspotRuntime.state()) {
            oneTwoAuditRequired.setEnabled(false);
        }
    }

    /**
     * Handles a user selection or revertToDefaultValues. The chosen VM is written to the model and
     * its properties are replaced with an empty table, so runtime, audit and JIT choices made for
     * the previous VM are dropped before the buttons are rebuilt.
     */
    void selectionChanged() {
        int index = display.selectedRow();
        if (index == -1) {
            index = 0;
            display.selectRow(0);
        }
        model.setVirtualMachine((String)virtualMachines.elementAt(index));
        model.setVMProperties(new Hashtable());
        processSelectionChanged();
    }

    /**
     * Command strings that match none of these branches are ignored.
     */
    public void performCommand(String commandString, Object argument) {
        if (commandString.equals("addVirtualMachine"))
            addVirtualMachine();
        else if (commandString.equals("selectionChanged") || commandString.equals("revertToDefaultValues"))
            selectionChanged();
        else if (commandString.equals("JITEnabledChanged"))
            JITEnabledChanged();
        else if (commandString.equals("requiredAuditSystemChanged"))
            requiredAuditSystemChanged();
        else if (commandString.equals("runtimeChanged"))
            runtimeChanged();
    }

    public int stringCount(ListDisplay display) {
        return virtualMachines != null ? virtualMachines.count() : 0;
    }

    public String stringAtIndex(ListDisplay display, int index) {
        return (String)virtualMachines.elementAt(index);
    }

    String defaultVMPath() {
        if (actualDefaultVMInPath == null)
            actualDefaultVMInPath = computeDefaultVMPath();
        return actualDefaultVMInPath;
    }

    // first java.exe or jre.exe (java or jre without drive letters) found in the directories of the system PATH
    public static String computeDefaultVMPath() {
        String pathString = Native.getSystemPath();
        if (pathString == null)
            return null;
        // Directories are tried in PATH order, and within one directory the java executable is
        // tried before the jre one; a path that exists but is a directory is skipped.
        Vector paths = OptItUtil.componentsSeparatedBy(pathString, File.pathSeparatorChar);
        for (int i = 0, n = paths.count(); i < n; ++i) {
            String filename = (String)paths.elementAt(i) + File.separator + Native.javaExecutableName(false);
            String filename2 = (String)paths.elementAt(i) + File.separator + Native.jreExecutableName();
            if (Native.pathExists(filename) && !Native.pathIsDirectory(filename)) {
                return filename;
            }
            if (Native.pathExists(filename2) && !Native.pathIsDirectory(filename2)) {
                return filename2;
            }
        }
        return null;
    }

    /**
     * Rebuilds the list from preferences, inserting into the clone rather than the preferences'
     * Vector; both branches below leave the default label at index 0. If newlyAddedVMs is given,
     * its first entry is selected and, through selectionChanged, written to the model with empty
     * properties; a name not in the list is ignored.
     */
    public void updateVirtualMachines(Vector newlyAddedVMs) {
        virtualMachines = (Vector)((OptIt)Application.application()).preferences().availableVirtualMachines().clone();
        String defaultVM = defaultVMPath();
        if (defaultVM != null) {
            String defaultVMLabel = new StringBuffer("Default virtual machine in PATH: ").append(defaultVM).toString();
            if (virtualMachines.count() == 0)
                virtualMachines.addElement(defaultVMLabel);
            else
                virtualMachines.insertElementAt(defaultVMLabel, 0);
        }
        display.dataChanged();
        if (newlyAddedVMs != null && newlyAddedVMs.count() > 0) {
            int index = virtualMachines.indexOf((String)newlyAddedVMs.elementAt(0));
            if (index != -1) {
                display.selectRow(index);
                selectionChanged();
            }
        }
    }

    public void setWindow(Window newWindow) {
        window = newWindow;
    }

    /**
     * Runs a four-page wizard in the window set through setWindow, which must be an
     * ExternalWindow. After show returns, it refreshes the list and selects the first VM recorded
     * in PathWizardAddFinish.recentlyAddedVMS.
     */
    void addVirtualMachine() {
        Installer installer = new Installer();
        Hashtable rules = new Hashtable();
        Vector plans = new Vector();
        installer.setRootView(((ExternalWindow)window).rootView());
        plans.addElement("intuitive.optit.PathWizardAddWelcome");
        plans.addElement("intuitive.optit.PathWizardVolume");
        plans.addElement("intuitive.optit.PathWizardSearch");
        plans.addElement("intuitive.optit.PathWizardAddFinish");
        installer.setSequence(plans, rules);
        installer.show();
        updateVirtualMachines(PathWizardAddFinish.recentlyAddedVMS);
    }

    /**
     * Stores the check as TRUE or FALSE and redraws through updateUIFromModel, which reselects the
     * model's VM row and reapplies every rule, so the JIT button may end up disabled and unchecked
     * again.
     */
    public void JITEnabledChanged() {
        Hashtable rtProps = model.VMProperties();
        rtProps.put("JITEnabled", JITEnabled.state() ? "TRUE" : "FALSE");
        model.setVMProperties(rtProps);
        updateUIFromModel();
    }

    public void requiredAuditSystemChanged() {
        Hashtable rtProps = model.VMProperties();
        String audit = "";

        // The first checked button wins, in the order 1.1, 1.2, universal. With none checked, the
        // empty string is stored, which processSelectionChanged displays as universal.
        if (oneOneAuditRequired.state()) {
            audit = "11";
        } else if (oneTwoAuditRequired.state()) {
            audit = "12";
        } else if (universalAuditRequired.state()) {
            audit = "jni";
        }
        rtProps.put("audit", audit);
        model.setVMProperties(rtProps);
        updateUIFromModel();
    
    }

    // stores the selected runtime in the model's VM properties, warning about hotspot on JDK 1.2 and 1.3.0
    public void runtimeChanged() {
        Hashtable rtProps = model.VMProperties();
        // With no runtime button checked, the empty string is stored, which
        // processSelectionChanged shows as default.
        String runtime = "";

        if (defaultRuntime.state()) {
            runtime = "default";
        } else if (classicRuntime.state()) {
            runtime = "classic";
        } else if (hotspotRuntime.state()) {
            runtime = "hotspot";
        }

        JavaTester tester = SettingsModel.javaTesterForVMWithPath(model.virtualMachine());

        // && binds tighter than ||, so the warning applies to hotspot, or to default while the
        // selected VM allows hotspot. Only the exact version 1.3.0 or any 1.2 version warns, and
        // the runtime is stored either way.
        if (runtime.equals("hotspot") || runtime.equals("default") && hotspotRuntime.isEnabled()) {
            String version = tester.version();
        
            if (version.equals("1.3.0")) {
                ((OptIt)Application.application()).runAlert(
                    Bitmap.bitmapNamed("netscape/application/alertWarning.gif", true, true),
                    "Warning",
                    "JDK 1.3 hotspot runtime does not fully support profiling.\n"+
                    "Use the classic runtime unless you are using a new JDK 1.3\n"+
                    "version that contains a full JVMPI implementation.\n"+
                    "JDK 1.3.1 hotspot implementation supports JVMPI and can\n"+
                    "be profiled with OptimizeIt.",
                    "OK", null, null);


            } else if (version.startsWith("1.2")) {
                ((OptIt)Application.application()).runAlert(
                    Bitmap.bitmapNamed("netscape/application/alertWarning.gif", true, true),
                    "Warning",
                    "JDK 1.2 hotspot runtime does not fully support profiling.\n"+
                    "Use the classic runtime unless you are using a new hotspot\n"+
                    "version that contains a full JVMPI implementation.\n"+
                    "JDK 1.3.1 hotspot implementation supports JVMPI and can\n"+
                   "be profiled with OptimizeIt.",
                   "OK", null, null);
            
            }
        }
        rtProps.put("runtime", runtime);
        model.setVMProperties(rtProps);
        updateUIFromModel();
    }
}
