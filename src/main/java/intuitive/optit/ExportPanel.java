/*
 * Runs a modal dialog where the user picks a kind of data from a source, an output format and a
 * target file, then exports that data in steps while a small modal progress window is shown.
 * show() fills the controls from the stored preferences. ok() checks the path, saves the choices
 * back to preferences and calls startExporting(). The export is driven by a timer:
 * updateExporting() first lets the extracter prepare its data, then lets it write through the
 * chosen encoder, until finishExporting() or cancelExporting() closes the encoder and hides the
 * progress window.
 */
package intuitive.optit;

import java.io.File;
import java.io.IOException;

import netscape.application.Application;
import netscape.application.Button;
import netscape.application.ExternalWindow;
import netscape.application.FileChooser;
import netscape.application.Font;
import netscape.application.InternalWindow;
import netscape.application.Popup;
import netscape.application.Rect;
import netscape.application.RootView;
import netscape.application.ScrollGroup;
import netscape.application.Size;
import netscape.application.Target;
import netscape.application.TextField;
import netscape.application.TextView;
import netscape.application.Timer;
import netscape.application.View;
import netscape.application.Window;
import netscape.application.WindowOwner;
import netscape.constructor.Plan;

/**
 * Acts as the target of its own buttons and popups, which reach it as command strings in
 * performCommand, and as the owner of both its windows.
 */
public class ExportPanel implements Target, WindowOwner {
    Window window;
    Window activityWindow;
    Size activityWindowSize;
    TextField activityLabel;

    View content;
    Popup exportChoices;
    Popup formatChoices;
    TextField filename;
    Button appendButton;
    TextField title;
    TextView comments;

    Size originalWindowSize; // used to prevent the user from permantently 
                             // restricting the window size by shrinking it

    // for background export
    ExportDataSource currentSource;
    DataExtracter currentExtracter;
    DataEncoder currentEncoder;
    /**
     * Export state: IDLE_STATE when nothing runs, EXTRACTING_STATE after startExporting opens the
     * encoder, and ENCODING_STATE once the extracter has prepared its data.
     */
    int exportingState = IDLE_STATE;
    Timer exportTimer;

    /**
     * The order matters: setupUI adds one format item per entry in this order, so the format
     * popup's selected index is used directly as an index into this array.
     */
    static DataEncoder[] encoders = new DataEncoder[3];

    static {
        encoders[0] = new HTMLEncoder();
        encoders[1] = new ASCIIEncoder();
        encoders[2] = new ASCIIPropertyListEncoder();
    }

    /**
     * Created lazily and stored on the application object, so every caller in the application
     * shares one panel and its last settings.
     */
    public static ExportPanel sharedInstance() {
        OptIt optIt = (OptIt)Application.application();
        if (optIt.sharedExportPanel == null)
            optIt.sharedExportPanel = new ExportPanel();
        return optIt.sharedExportPanel;
    }

    public ExportPanel() {

        window = OptIt.createModalWindow();
        window.setTitle("Export panel");
        window.setResizable(true);
        // The content size of 382 by 315 is converted to a full window size that includes the
        // frame.
        Size winSize = window.windowSizeForContentSize(382, 315);
        window.setBounds(0, 0, winSize.width, winSize.height);
        window.setOwner(this);
        window.center();
        window.setContainsDocument(true);

        // Taken after setBounds, so it holds the full starting window size that windowWillSizeBy
        // uses as the smallest allowed size.
        originalWindowSize = new Size(window.bounds().width, window.bounds().height);
        setupUI();
    }

    public void setupUI() {
        View contentView;
        // External windows place subviews in their root view and internal windows in their content
        // view, so the header and the loaded interface go into whichever applies.
        if (window instanceof ExternalWindow) {
            contentView = ((ExternalWindow)window).rootView();
        }
        else {
            contentView = ((InternalWindow)window).contentView();
        }

        Rect localBounds = contentView.localBounds();

        if (contentView instanceof RootView) {
            contentView.setBuffered(true);
        }
        contentView.setAutoResizeSubviews(true);

        TextField headerField =
        TextField.createLabel("Export data", new Font(Font.fontNamed("Helvetica", Font.PLAIN, 12).name(), Font.BOLD, 18));
        Rect headerRect = new Rect();
        headerRect.x = 5;
        headerRect.y = 5;
        headerRect.width = localBounds.width - headerRect.x;
        headerRect.height = 30;
        headerField.setBounds(headerRect);
        contentView.addSubview(headerField);

        try {
            OptIt optIt = (OptIt)Application.application();
            // The interface is loaded with this panel as its target, so its controls send their
            // commands to performCommand.
            Plan topPlan = optIt.loadInterface("ExportPanel", this);
            topPlan.unarchiveObjects(this);

            content = topPlan.viewWithContents();

            content.setAutoResizeSubviews(true);
            content.setHorizResizeInstruction(2);
            content.setVertResizeInstruction(16);

            // The header label covers y 5 to 35, so the loaded contents start at y 38 just below
            // it.
            content.moveTo(0, 38);
            contentView.addSubview(content);

            exportChoices = (Popup)topPlan.componentNamed("exportChoices");
            formatChoices = (Popup)topPlan.componentNamed("formatChoices");
            filename = (TextField)topPlan.componentNamed("filename");
            appendButton = (Button)topPlan.componentNamed("appendButton");
            title = (TextField)topPlan.componentNamed("title");
            // The comments component is a scroll group, and the editable text view is its content
            // view.
            comments = (TextView)((ScrollGroup)topPlan.componentNamed("comments")).contentView();
        }
        catch (IOException e) {
        }

        // Any items that came with the loaded interface are replaced by one item per encoder, each
        // sending formatChoicesChanged.
        formatChoices.removeAllItems();
        for (int i = 0; i < encoders.length; i++) {
            formatChoices.addItem(encoders[i].description(), "formatChoicesChanged");
        }
    }

    public void performCommand(String command, Object data) {
        if (command.equals("exportChoicesChanged")) {
            exportChoicesChanged();
        }
        else if (command.equals("formatChoicesChanged")) {
            formatChoicesChanged();
        }
        else if (command.equals("browse")) {
            browse();
        }
        else if (command.equals("ok")) {
            ok();
        }
        else if (command.equals("cancel")) {
            cancel();
        }
        else if (command.equals("filenameChanged")) {
            filenameChanged();
        }
        else if (command.equals("cancelExporting")) {
            cancelExporting();
        }
        else if (command.equals("updateExporting")) {
            updateExporting();
        }
    }

    void filenameChanged() {
        validateExtension();
    }

    void exportChoicesChanged() {
        validateTitle();
    }

    void formatChoicesChanged() {
        validateExtension();
    }

    /**
     * Forces the filename to end in the selected encoder's extension. With extension html,
     * "/tmp/report.txt" becomes "/tmp/report.html", and "/tmp/report" becomes "/tmp/report.html".
     */
    void validateExtension() {
        String path = filename.stringValue();
        String ext = encoders[formatChoices.selectedIndex()].fileExtension();
        if (!path.endsWith("." + ext)) { // need to change extension
            // The dot search starts just past the last '/' or platform separator, so a dot in a
            // directory name is ignored: "/a.b/file" becomes "/a.b/file.html". The first dot in
            // the name is used, so "data.v2.txt" becomes "data.html".
            int dot = path.indexOf(".", Math.max(path.lastIndexOf('/'), path.lastIndexOf(File.separatorChar)) + 1);
            if (dot == -1) {
                path = path + "." + ext;
                filename.setStringValue(path);
            }
            else {
                path = path.substring(0, dot) + "." + ext;
                filename.setStringValue(path);
            }
        }
    }

    void browse() {
        // The chooser is attached to the application's main window rather than to this panel.
        FileChooser fc = new FileChooser(((OptIt)Application.application()).window().rootView(), "Export data to file", 1);
        String homeDir = System.getProperties().getProperty("user.home");
        if (homeDir == null)
            homeDir = "";

        String filePath = homeDir;
        String fileName = "";
        String oldFilename = filename.stringValue();
        int index;
        // The current field value is split at its last separator, so the chooser opens in that
        // directory with that file name. Without a separator, it opens in the user's home
        // directory with an empty name.
        if (oldFilename != null
            && oldFilename.length() > 0
            && (index = oldFilename.lastIndexOf(File.separator)) != -1) {
            fileName = oldFilename.substring(index + 1, oldFilename.length());
            filePath = oldFilename.substring(0, index);
        }
        fc.setDirectory(filePath);
        fc.setFile(fileName);
        fc.showModally();
        if (fc.file() != null && fc.file().length() > 0) {
            // The directory and file are joined without adding a separator, and the extension is
            // then corrected for the selected format.
            String fullPath = fc.directory() + fc.file();
            filename.setStringValue(fullPath);
            validateExtension();
        }
    }

    /**
     * Returns true only when the file exists and the user declines to overwrite it, which makes
     * ok() stop and leave the panel open.
     */
    boolean checkForFileExists() {
        if (Native.pathExists(filename.stringValue())) {
            int result =
            ((OptIt)Application.application()).runAlert("Warning", "File " + filename.stringValue() + " already exists.\nDo you want to override it?", "No", "Yes", null);
            if (result == 1) // No: the file is kept
                return true;
        }
        return false;
    }

    /**
     * Ends any edit still in progress in the focused text field, so that later reads of
     * stringValue see what the user typed.
     */
    void commitEditing() {
        if (window instanceof ExternalWindow) {
            ExternalWindow xwindow = (ExternalWindow)window;
            if (xwindow.rootView().focusedView() instanceof TextField) {
                TextField tf = (TextField)(xwindow.rootView().focusedView());
                tf.completeEditing();
            }
        }
        else {
            InternalWindow iwindow = (InternalWindow)window;
            if (iwindow.focusedView() instanceof TextField) {
                TextField tf = (TextField)(iwindow.focusedView());
                tf.completeEditing();
            }
        }
    }

    /**
     * Text editing is committed before the extension is fixed, so a name typed but not yet
     * confirmed still gets the right extension.
     */
    void ok() {
        Preferences prefs = ((OptIt)Application.application()).preferences();
        commitEditing();
        validateExtension();

        // The tilde is expanded before any check, so both the sanity test and the existence test
        // see the real path.
        filename.setStringValue(OptItUtil.stringByExtandingTilde(filename.stringValue()));

        String name = filename.stringValue();
        // Keeps only the part after the last '/' or platform separator.
        name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf(File.separatorChar)) + 1);
        // An empty path, or a name that is only the extension, stops here with the panel still
        // open. With html, "/tmp/.html" is rejected, while "/tmp/x.html" passes.
        if (filename.stringValue().length() == 0
            || name.equals("." + encoders[formatChoices.selectedIndex()].fileExtension())) // not sane
            return;

        // In append mode, the existing file is written to rather than replaced, so no overwrite
        // prompt is needed.
        if (!appendButton.state()) {
            if (checkForFileExists())
                return;
        }

        // These values are read back by initValues the next time the panel is shown.
        prefs.setIntValue("exportFormat", formatChoices.selectedIndex());
        prefs.setBooleanValue("exportShouldAppend", appendButton.state());
        prefs.setStringValue("exportFilename", filename.stringValue());
        prefs.setStringValue("exportComments", comments.string());

        // The chosen data kind is stored per source class, under the key built by
        // prefStringForDataSource.
        prefs.setIntValue(prefStringForDataSource(currentSource), exportChoices.selectedIndex());

        // The panel is hidden first because startExporting blocks in the progress window's own
        // modal loop.
        window.hide();
        startExporting();
    }

    String addExtension(String path) {
        String ext = encoders[formatChoices.selectedIndex()].fileExtension();
        if (path.endsWith("." + ext)) {
            return path;
        }
        else {
            return path + "." + ext;
        }
    }

    void cancel() {
        window.hide();
    }

    public boolean windowWillShow(Window w) { return true; }
    /**
     * When the progress window appears, the first step runs right away instead of waiting for the
     * one-second timer.
     */
    public void windowDidShow(Window w) {
        if (w == activityWindow) {
            updateExporting();
        }
    }
    public boolean windowWillHide(Window w) { return true; }
    public void windowDidHide(Window w) {}
    public void windowDidBecomeMain(Window w) {}
    public void windowDidResignMain(Window w) {}

    /**
     * Keeps the window from becoming smaller than originalWindowSize by shrinking delta. With an
     * original width of 400, a current width of 420 and delta -50, the new width of 370 is raised
     * to 400, so delta becomes -20.
     */
    public void windowWillSizeBy(Window w, Size delta) {
        Rect newBounds = new Rect(w.bounds());
        newBounds.width += delta.width;
        newBounds.height += delta.height;
        if (newBounds.width < originalWindowSize.width)
            newBounds.width = originalWindowSize.width;
        if (newBounds.height < originalWindowSize.height)
            newBounds.height = originalWindowSize.height;

        Rect oldBounds = new Rect(w.bounds());
        delta.width = newBounds.width - oldBounds.width;
        delta.height = newBounds.height - oldBounds.height;
    }

    /**
     * initValues must run before showing, so that currentSource is set for validateTitle and ok.
     */
    public void show(ExportDataSource source) {
        initValues(source);
        if (window instanceof InternalWindow)
            window.center();
        window.showModally();
    }

    public String prefStringForDataSource(ExportDataSource source) {
        // A source of class a.B gets the key "a.BPreferredDataKind", so each source class
        // remembers its own choice.
        return source.getClass().getName() + "PreferredDataKind";
    }

    /**
     * Rebuilds the data-kind popup from the source, then restores format, append mode, filename,
     * title and comments from preferences.
     */
    public void initValues(ExportDataSource source) {
        Preferences prefs = ((OptIt)Application.application()).preferences();

        currentSource = source;
        exportChoices.removeAllItems();

        int dataKindCount = source.dataKindCount();
        for (int i = 0; i < dataKindCount; i++) {
            exportChoices.addItem(source.labelForDataKindAtIndex(i), "exportChoicesChanged");
        }

        int prefChoice = prefs.intValue(prefStringForDataSource(source));
        // A stored index beyond the source's kinds is clamped to the last one. With no kinds, the
        // value becomes -1 and nothing is selected.
        if (prefChoice >= dataKindCount)
            prefChoice = dataKindCount - 1;
        if (prefChoice >= 0)
            exportChoices.selectItemAt(prefChoice);

        int format = prefs.intValue("exportFormat");
        formatChoices.selectItemAt(format);

        appendButton.setState(prefs.booleanValue("exportShouldAppend", false));
        filename.setStringValue(prefs.stringValue("exportFilename"));

        // Must follow the data-kind selection, because the title comes from the selected kind.
        validateTitle();
        comments.setString(prefs.stringValue("exportComments"));
    }

    public void validateTitle() {
        // Replaces the title with the source's title for the selected data kind, which discards
        // any edit the user made to the title field.
        int selection = exportChoices.selectedIndex();
        title.setStringValue(currentSource.titleForDataKindAtIndex(selection));
    }

    /**
     * Builds a new 320 by 80 progress window on every call, with a status label and a Cancel
     * button wired to cancelExporting.
     */
    public void validateActivityWindow() {
        activityWindow = OptIt.createModalWindow();
        activityWindowSize = activityWindow.windowSizeForContentSize(320, 80);
        activityWindow.setBounds(0, 0, activityWindowSize.width, activityWindowSize.height);

        activityLabel =
        TextField.createLabel("", new Font(Font.fontNamed("Helvetica", Font.PLAIN, 12).name(), Font.BOLD, 18));
        Rect activityRect = new Rect();
        activityRect.x = 5;
        activityRect.y = 5;
        activityRect.width = 310;
        activityRect.height = 30;
        activityLabel.setBounds(activityRect);
        activityWindow.addSubview(activityLabel);

        Button button = new Button();
        button.setTitle("Cancel");
        button.setBounds(210, 50, 100, 22);
        activityWindow.addSubview(button);
        button.setTarget(this);
        button.setCommand("cancelExporting");

        activityWindow.setOwner(this);
     }

    static final int IDLE_STATE = -1;
    static final int EXTRACTING_STATE = 0;
    static final int ENCODING_STATE = 1;
    boolean canceled;

    /**
     * Sets up the encoder and extracter and opens the file, then blocks in the modal progress
     * window while timer ticks call updateExporting. If no cancel was recorded, it opens the
     * written file when the window closes.
     */
    public void startExporting() {
        validateActivityWindow();

        activityLabel.setStringValue("Collecting data...");
        currentEncoder = encoders[formatChoices.selectedIndex()];
        currentExtracter = currentSource.extracterForDataKindAtIndex(exportChoices.selectedIndex());
        // The encoder receives the path with forward slashes turned into the platform's
        // separator. The later open-document call uses the field's value unchanged.
        String adjustedPath = filename.stringValue().replace('/', File.separatorChar);
        currentEncoder.setFilename(adjustedPath);

        try {
            // The append button's state decides whether the encoder appends to the file or starts
            // it fresh.
            currentEncoder.open(appendButton.state());
        }
        catch (IOException e) {
            ((OptIt)Application.application()).runAlert("Error", "Cannot open file " + filename.stringValue(), "OK", null, null);
            // If the file cannot be opened, the references are cleared and no progress window or
            // timer is started.
            currentEncoder = null;
            currentExtracter = null;
            return;
        }

        exportingState = EXTRACTING_STATE;
        activityWindow.center();
        // The timer is created once and reused. It fires once after 1000 ms, and each call to
        // updateExporting starts it again for the next step.
        if (exportTimer == null) {
            exportTimer = new Timer(this, "updateExporting", 1000);
            exportTimer.setRepeats(false);
            exportTimer.setCoalesce(true);
        }
        exportTimer.start();
        // Returns only after finishExporting or cancelExporting has queued the hide of this
        // window.
        activityWindow.showModally();
        if (!canceled) {
            // reached once the modal activity window has been hidden
            VMProcess process = ((OptIt)Application.application()).VMProcess();
            // If the VM process is paused, it is resumed just for the open-document call and then
            // paused again.
            if (process.status() == VMProcess.STATUS_PAUSED) {
                process.resumeWithoutNotify();
            }

            String adjustedPath1 = filename.stringValue();
            if (Native.hasNativeImplementation) {
                Native.openDocument0(adjustedPath1);
            }

            if (process.status() == VMProcess.STATUS_PAUSED) {
                process.pauseWithoutNotify();
            }
        }
    }

    public void writeTitle(DataEncoder encoder) {
        try {
            encoder.appendTitle(title.stringValue(), 3);
        }
        catch (IOException e) {}
    }

    public void writeComments(DataEncoder encoder) {
        try {
            encoder.appendText(comments.string());
        }
        catch (IOException e) {}
    }

    /**
     * Does one step per timer tick. The extracting state stays until prepareData returns true, and
     * the encoding state stays until encodeData returns true.
     */
    public void updateExporting() {
        if (exportingState == EXTRACTING_STATE) {
            // Once preparation is done, the state moves to encoding and the title is written
            // first, so it comes before the data.
            if (currentExtracter.prepareData()) {
                exportingState = ENCODING_STATE;
                activityLabel.setStringValue("Exporting data...");
                writeTitle(currentEncoder);
            }
        }
        // This is not an else branch, so the tick that finishes preparation also performs the
        // first encoding step.
        if (exportingState == ENCODING_STATE) {
            boolean done = currentExtracter.encodeData(currentEncoder);
            if (done) {
                writeComments(currentEncoder);
                finishExporting();
            }
        }
        //tickle the timer
        exportTimer.start();
    }

    /**
     * An abort is only requested while encoding; during extraction, the encoder is just closed.
     */
    public void cancelExporting() {
        if (exportingState == ENCODING_STATE) {
            currentExtracter.abortEncoding(currentEncoder);
        }
        // The hide is queued rather than done directly, which ends the modal loop in
        // startExporting after this command returns.
        netscape.application.Application.application().performCommandLater(activityWindow,
                                                                         "hide", null, true);

        exportTimer.stop();
        exportingState = IDLE_STATE;
        try {
            currentEncoder.close();
        }
        catch (IOException e) {}
        // startExporting reads this flag after its modal loop ends, to skip opening the file.
        canceled = true;
    }

    /**
     * Writing ends with the comments, then the encoder is closed before the progress window is
     * hidden.
     */
    public void finishExporting() {
        try {
            currentEncoder.close();
        }
        catch (IOException e) {}
        netscape.application.Application.application().performCommandLater(activityWindow,
                                                                         "hide", null, true);
        exportTimer.stop();
        exportingState = IDLE_STATE;
        // Cleared here so that a cancel from an earlier export does not stop this one's file from
        // being opened.
        canceled = false;
    }
}
