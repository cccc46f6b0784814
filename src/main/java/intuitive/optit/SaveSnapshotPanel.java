/*
 * Modal dialog, shared per application, that collects where and how to write a profiler snapshot
 * and then asks the VMProcess to generate it. Each time the window is about to show,
 * windowWillShow reloads the fields from Preferences and reapplies the ref graph enable rule. Save
 * checks the directory, completes any text edit in progress, writes the fields back into
 * Preferences, hides the window, builds the file name from those preferences, generates the
 * snapshot and adds the name to the recent snapshot list. Cancel only hides, leaving Preferences
 * as they were.
 */
package intuitive.optit;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import netscape.application.Application;
import netscape.application.Bitmap;
import netscape.application.Button;
import netscape.application.ExternalWindow;
import netscape.application.Font;
import netscape.application.InternalWindow;
import netscape.application.Rect;
import netscape.application.RootView;
import netscape.application.ScrollGroup;
import netscape.application.Size;
import netscape.application.Target;
import netscape.application.TextField;
import netscape.application.TextView;
import netscape.application.View;
import netscape.application.Window;
import netscape.application.WindowOwner;
import netscape.constructor.Plan;

public class SaveSnapshotPanel implements Target, WindowOwner {
    Window window;
    View content;
    TextField directory;
    TextField name;
    Button browse;
    Button appendTime;
    Button includeCPUData;
    Button includeMemoryData;
    Button includeRefGraph;
    TextView comments;

    DirectoryChooser chooser;

    /**
     * Creates the panel on first use and keeps it on the OptIt application, so later calls reuse
     * the same window and its directory chooser.
     */
    public static SaveSnapshotPanel sharedInstance() {
        OptIt app = (OptIt) Application.application();

        if (app.sharedSaveSnapshotPanel == null)
            app.sharedSaveSnapshotPanel = new SaveSnapshotPanel();

        return app.sharedSaveSnapshotPanel;
    }

    public SaveSnapshotPanel() {
        window = OptIt.createModalWindow();
        window.setTitle("Generate snapshot panel");
        window.setResizable(false);
        Size size = window.windowSizeForContentSize(382, 385);
        window.setBounds(0, 0, size.width, size.height);
        window.setOwner(this);
        window.center();
        window.setContainsDocument(true);

       setupUI();
    }

    /**
     * Places a 30-pixel title label across the top, then puts the plan's contents just below it at
     * y = 30 and looks up the controls by name.
     */
    public void setupUI() {
        View parent;
        if (window instanceof ExternalWindow)
            parent = ((ExternalWindow) window).rootView();
        else
            parent = ((InternalWindow) window).contentView();

        Rect bounds = parent.localBounds();
        if (parent instanceof RootView)
            parent.setBuffered(true);
        parent.setAutoResizeSubviews(true);

        // ----------------------------------------------------------------------
        // ADD TITLE View
        // ----------------------------------------------------------------------
        View titleView = TextField.createLabel(
                "Generate snapshot",
                new Font(Font.fontNamed("Helvetica", 0, 12).name(), 1, 18));
        Rect titleFrame = new Rect();
        titleFrame.x = 5;
        titleFrame.y = 5;
        // The label runs from x = 5 to the right edge of the parent.
        titleFrame.width = bounds.width - titleFrame.x;
        titleFrame.height = 30;
        titleView.setBounds(titleFrame);
        parent.addSubview(titleView);

        // ----------------------------------------------------------------------
        // ADD CONTENT By DESERIALIZING
        // ----------------------------------------------------------------------
        try {
            Plan plan = ((OptIt) Application.application()).loadInterface("SaveSnapshotPanel", this);
            plan.unarchiveObjects(this);

            // Attach by hand
            content = plan.viewWithContents();
            content.setAutoResizeSubviews(false); // Contents of Plan should not resize, only the main panel
                                                  // should in theory
            content.moveTo(0, 30); // below the title
            parent.addSubview(content);

            directory = (TextField) plan.componentNamed("directory");
            name = (TextField) plan.componentNamed("name");
            browse = (Button) plan.componentNamed("browse");

            appendTime = (Button) plan.componentNamed("appendTime");

            includeCPUData = (Button) plan.componentNamed("includeCPUData");
            includeMemoryData = (Button) plan.componentNamed("includeMemoryData");
            includeRefGraph = (Button) plan.componentNamed("includeRefGraph");

            ScrollGroup scrollGroup = (ScrollGroup) plan.componentNamed("comments");
            // The comments text sits inside a ScrollGroup; the editable TextView is its content
            // view.
            comments = (TextView) scrollGroup.contentView();
        }
        catch (IOException e) {
        }

    }

    public void performCommand(String command, Object arg) {
        if (command.equals("save")) {
            save();
        }
        else if (command.equals("cancel")) {
            cancel();
        }
        else if (command.equals("optionsChanged")) {
            validateEnabledStates();
        }
        else if (command.equals("browse")) {
            browse();
        }
    }

    /**
     * The chooser is created once and reused; it opens at the typed directory, and the field
     * changes only when show returns true.
     */
    void browse() {
        if (chooser == null) {
            chooser = new DirectoryChooser();
            chooser.setTitle("Choose directory");
        }
        chooser.setSelectedDirectory(directory.stringValue());
        if (chooser.show())
            directory.setStringValue(chooser.selectedDirectory());
    }

    void commitEditing() {
        // Make sure that what the user typed shows up in values
        if (window instanceof ExternalWindow) {
            ExternalWindow win = (ExternalWindow) window;
            if (win.rootView().focusedView() instanceof TextField)
                ((TextField) win.rootView().focusedView()).completeEditing();
        }
        else {
            InternalWindow win = (InternalWindow) window;
            if (win.focusedView() instanceof TextField)
                ((TextField) win.focusedView()).completeEditing();
        }
    }

    /**
     * Ref graph stays selectable only when isProfilingOneOneVM is false and memory data is
     * checked; runs after loading and on each "optionsChanged" command.
     */
    void validateEnabledStates() {

        if (((OptIt) Application.application()).isProfilingOneOneVM())
            includeRefGraph.setEnabled(false);
        else if (includeMemoryData.state() == false)
            includeRefGraph.setEnabled(false);
        else
            includeRefGraph.setEnabled(true);
    }

    void updateUIFromPreferences() {
        Preferences pref = ((OptIt) Application.application()).preferences();

        directory.setStringValue(pref.snapDirectory());
        name.setStringValue(pref.snapName());
        appendTime.setState(pref.snapShouldAppendTime());
        includeCPUData.setState(pref.snapShouldIncludeCPUData());
        includeMemoryData.setState(pref.snapShouldIncludeMemoryData());
        includeRefGraph.setState(pref.snapShouldIncludeRefGraph());

        validateEnabledStates();
    }

    void updatePreferenceFromUI() {
        Preferences pref = ((OptIt) Application.application()).preferences();

        pref.setSnapDirectory(directory.stringValue());
        pref.setSnapName(name.stringValue());
        pref.setSnapShouldAppendTime(appendTime.state());
        pref.setSnapShouldIncludeCPUData(includeCPUData.state());
        pref.setSnapShouldIncludeMemoryData(includeMemoryData.state());
        pref.setSnapShouldIncludeRefGraph(includeRefGraph.state());
    }

    /**
     * Reads Preferences, so updatePreferenceFromUI must run first. With directory C:\snaps and
     * name run on Windows, the result is C:\snaps\run.snp; with append time, the local time text
     * has spaces turned into underscores and colons into dashes and is added after "run_".
     */
    String snapshotFilename() {
        Preferences pref = ((OptIt) Application.application()).preferences();

        String proposed = pref.snapDirectory() + File.separator + pref.snapName();
        if (pref.snapShouldAppendTime()) {
            String theTime = new Date().toLocaleString().replace(' ', '_').replace(':', '-');
            proposed += "_" + theTime;
        }
        proposed += ".snp";
        return proposed;
    }

    /**
     * A bare drive such as D: becomes D:\ in both the path and the field, so File tests the drive
     * root. The path must exist, be a directory and be writable; otherwise an alert names it, its
     * text is selected for correction and false is returned.
     */
    boolean directoryIsValid() {
        String directoryPath = directory.stringValue();
        if (directoryPath.endsWith(":")) {
            directoryPath += "\\";
            this.directory.setStringValue(directoryPath);
        }
        File directory = new File(directoryPath);

        if (directory.exists() && directory.isDirectory() && directory.canWrite())
            return true;
        else {
            ((OptIt) Application.application()).runAlert(
                    Bitmap.bitmapNamed("netscape/application/alertWarning.gif", true, true),
                    "Save snapshot",
                    "Cannot write to " + this.directory.stringValue(),
                    "OK",
                    null,
                    null);
            this.directory.selectText();
            return false;
        }
    }

    /**
     * On an invalid directory nothing else happens and the window stays open. Preferences are
     * updated before the file name and include flags are read, because both come from pref rather
     * than from the controls.
     */
    void save() {
        Preferences pref = ((OptIt) Application.application()).preferences();

        if (directoryIsValid()) {
            commitEditing();
            updatePreferenceFromUI();
            window.hide();
            VMProcess vmProcess = ((OptIt) Application.application()).VMProcess();
            String filename = snapshotFilename();
            vmProcess.generateSnapshot(filename,
                                       vmProcess.isRunningLocally(),
                                       pref.snapShouldIncludeCPUData(),
                                       pref.snapShouldIncludeMemoryData(),
                                       pref.snapShouldIncludeRefGraph(),
                                       comments.string());
            ((OptIt) Application.application()).addToMRUSnapshot(filename);
        }
    }

    void cancel() {
        window.hide();
    }

    /**
     * Internal windows are recentred; windowWillShow refreshes the fields before the modal run
     * starts.
     */
    public void show() {
        if (window instanceof InternalWindow)
            window.center();
        window.showModally();
    }

    // -------------------------------------------------------------------
    // WindowOwner Interface
    public boolean windowWillShow(Window sender) {
        // Reloading on each show means edits dropped by Cancel do not reappear next time.
        updateUIFromPreferences();
        return true;
    }

    public void windowDidShow(Window sender) {
    }

    public boolean windowWillHide(Window sender) {
        return true;
    }

    public void windowDidHide(Window sender) {
    }

    public void windowDidBecomeMain(Window sender) {
    }

    public void windowDidResignMain(Window sender) {
    }

    public void windowWillSizeBy(Window sender, Size delta) {
    }
}
