/*
 * Runs a modal dialog for editing an ordered list of paths. The user picks a file or directory in
 * a directory browser, or types one into a text field, and transfers it into a list display whose
 * rows are read from the path vector through the data source methods. Callers load the list with
 * setPath, call show, and read the edited list back with path(). show returns true only when OK
 * closed the window. Subclasses can override the title strings, the file filter and the rewriting
 * of a proposed path before it is inserted.
 */
package intuitive.optit;

import java.io.File;
import java.io.IOException;

import netscape.application.Application;
import netscape.application.Button;
import netscape.application.ExternalWindow;
import netscape.application.Image;
import netscape.application.InternalWindow;
import netscape.application.Rect;
import netscape.application.RootView;
import netscape.application.Size;
import netscape.application.Target;
import netscape.application.TextField;
import netscape.application.View;
import netscape.application.Window;
import netscape.application.WindowOwner;
import netscape.constructor.Plan;
import netscape.util.Vector;

public class PathChooser implements Target, WindowOwner, ListDisplayDataSource, DirectoryBrowserFilter {
    
    /**
     * May be an ExternalWindow or an InternalWindow, so every access to its root or content view
     * checks the type first.
     */
    Window window = OptIt.createModalWindow();
    DirectoryBrowser directoryBrowser;
    ListDisplay pathDisplay;
    Button moveUp, moveDown, delete, ok, cancel;
    ToolBarButton transfert;
    /**
     * Ordered list of path strings; it is the only model behind pathDisplay, and its element order
     * is the order path() joins.
     */
    Vector path;
    /**
     * Window size right after construction, used by windowWillSizeBy as the smallest size the user
     * may resize to.
     */
    Size originalWindowSize;
    /**
     * Set by ok and cancel, and returned by show once the modal window is hidden.
     */
    boolean showResult;
    TextField title;
    /**
     * Optional root view that show attaches an internal window to before displaying it.
     */
    RootView rootView;
    TextField selectedPath;
    
    protected String windowTitle() {
        return "Some title";
    }
    
    protected String pathDisplayTitle() {
        return "some title";
    }
    
    /**
     * Hook applied by transfert to the browser selection before canonicalisation; this version
     * returns its argument unchanged.
     */
    protected String pathForProposedPath(String proposedPath) {
	return proposedPath;
    }
    
    public void setRootView(RootView theRootView) {
        rootView = theRootView;
    }
    

    public PathChooser() {
        window.setTitle(windowTitle());
        window.setResizable(true);
        // Converts the wanted 397 by 380 content area into full window dimensions including the
        // frame.
        Size contentSize = window.windowSizeForContentSize(397, 380);
        window.setBounds(0, 0, contentSize.width, contentSize.height);
        window.setOwner(this);
        window.center();
        window.setContainsDocument(true);
	
	// Improve rendering...
	if (window instanceof ExternalWindow) {
	    ((ExternalWindow)window).rootView().setBuffered(true);
	} else {
	    ((InternalWindow)window).contentView().setBuffered(true);
	}

        // Captured after the bounds are set, so the minimum enforced on resize is the initial
        // window size.
        originalWindowSize = new Size(window.bounds().width, window.bounds().height);
        path = new Vector();

        // Must run after the window is configured, because setupUI adds the plan's contents to the
        // window's view.
        setupUI();
    }
    
    /**
     * Setup the static portions of the interface.
     */

    public void setupUI() {
	// Plan views that only mark position and size; each is replaced in its superview by a
	// component built in code.
	View directoryPlaceholder = null, classpathPlaceholder = null, transfertButton = null;
	try {
	    // Loads the "PathChooser" plan and adds its contents to the root view or content view,
	    // depending on the window type.
	    Plan plan = ((OptIt)Application.application()).loadInterface("PathChooser", this);
	    plan.unarchiveObjects(this);
	    
	    if (window instanceof ExternalWindow) {
		plan.addContentsToView(((ExternalWindow)window).rootView());
	    } else {
		plan.addContentsToView(((InternalWindow)window).contentView());
	    }

	    // Components are looked up by name, so these strings must match the names in the plan.
	    title = (TextField)plan.componentNamed("title");

	    moveUp = (Button)plan.componentNamed("moveUpButton");
	    moveDown = (Button)plan.componentNamed("moveDownButton");
	    transfertButton = (View)plan.componentNamed("transfertButton");
	    delete = (Button)plan.componentNamed("deleteButton");

	    ok = (Button)plan.componentNamed("okButton");
	    cancel = (Button)plan.componentNamed("cancel");

	    selectedPath = (TextField)plan.componentNamed("selectedPath");

	    directoryPlaceholder = (View)plan.componentNamed("directoryPlaceholder");
	    classpathPlaceholder = (View)plan.componentNamed("classpathPlaceholder");

	} catch (IOException e) { System.out.println(String.valueOf(e)); }

	selectedPath.setHorizResizeInstruction(2);
	selectedPath.setVertResizeInstruction(8);
	
	// The transfer button takes the placeholder's bounds and superview, and its "transfert"
	// command is routed back through performCommand.
	transfert = new ToolBarButton(transfertButton.x(), transfertButton.y(), transfertButton.width(), transfertButton.height());
	transfert.setImage(OptIt.loadBitmap("oidown"));
	transfert.setHorizResizeInstruction(32);
	transfert.setVertResizeInstruction(8);
	transfert.setTarget(this);
	transfert.setCommand("transfert");
	transfert.setHelp("Add current selection to path list");
	transfertButton.superview().addSubview(transfert);
	transfertButton.removeFromSuperview();

	// The chooser itself is passed in as the DirectoryBrowserFilter, so shouldDisplayFile and
	// imageForFile decide what the browser shows.
	directoryBrowser = new DirectoryBrowser(this);
	directoryBrowser.setBounds(directoryPlaceholder.x(),
				   directoryPlaceholder.y(),
				   directoryPlaceholder.width(),
				   directoryPlaceholder.height());
	directoryBrowser.setHorizResizeInstruction(2);
	directoryBrowser.setVertResizeInstruction(16);
	directoryBrowser.setTarget(this);
	directoryBrowser.setCommand("selectionChanged");
	directoryPlaceholder.superview().addSubview(directoryBrowser);
	directoryPlaceholder.removeFromSuperview();
	
	// With this chooser as data source, the list pulls its rows through stringCount and
	// stringAtIndex and only re-reads them after dataChanged.
	pathDisplay = new ListDisplay();
	pathDisplay.setTitle(pathDisplayTitle());
	pathDisplay.setDataSource(this);
	pathDisplay.setBounds(classpathPlaceholder.x(),
			      classpathPlaceholder.y(),
			      classpathPlaceholder.width(),
			      classpathPlaceholder.height());

	pathDisplay.setHorizResizeInstruction(2);
	pathDisplay.setVertResizeInstruction(8);
	classpathPlaceholder.superview().addSubview(pathDisplay);
	classpathPlaceholder.removeFromSuperview();
    }
    
    /**
     * Target implementation.
     */
    
    public void performCommand(String name, Object object) {
	// Dispatches on the command string; unknown names are ignored.
	if (name.equals("moveUp")) { moveUp(); return; }
	if (name.equals("moveDown")) { moveDown(); return; }
	// A typed path is pushed into the browser first, because transfert reads the browser's
	// selection and not the text field.
	if (name.equals("transfert")) { selectedPathChanged();  transfert(); return; }
	if (name.equals("delete")) { delete(); return; }
	if (name.equals("ok")) { ok(); return; }
	if (name.equals("cancel")) { cancel(); return; }
	if (name.equals("selectedPathChanged")) { selectedPathChanged(); return; }
	if (name.equals("selectionChanged")) { selectionChanged(); return; }
    }	


    /**
     * Action for the selected path text field.
     */
    
    public void selectedPathChanged() {
	// Expands a leading tilde and canonicalises the typed path, moves the browser to it, then
	// rewrites the field from the browser's actual selection.
	String aPath = selectedPath.stringValue();
	aPath = OptItUtil.stringByExtandingTilde(aPath);
	aPath = Native.makePathCanonical(aPath);
	setSelectedPath(aPath, false);
	setSelectedPath(aPath, true);
    }

    
    /**
     * An action called when the selection changes in the directory browser.
     * Updates the selected path text field with the selected path.
     * If the browser has no selection we pass an empty string.
     */
    
    public void selectionChanged() {
	// The browser root entry and an empty selection both become an empty string in the field.
	String aPath = directoryBrowser.selectedPath();
	if (aPath == "My computer" || aPath == null) { aPath = ""; }
	setSelectedPath(aPath, true);
    }
    
    
    /**
     * Only moves the browser; the text field is not written here.
     */
    public void setSelectedPath(String aPath) {
	aPath = Native.makePathCanonical(aPath);
	setSelectedPath(aPath, false);  // set the directory browser path
    }

    
    
    /**
     * Generic method to set the selected path and optionnaly select it in the directory browser.
     */
    
    public void setSelectedPath(String aPath, boolean directoryBrowserModified) {
	// True means the browser is the source and its selection is copied into the field; false means
	// aPath is the source and is pushed into the browser.
	if (directoryBrowserModified) {
	    String dbPath = directoryBrowser.selectedPath();
	    if (dbPath == "My computer") { dbPath = ""; }
	    selectedPath.setStringValue(dbPath);
	} else {
	    // Explicitely set the selected path in the directory browser.
	    
	    directoryBrowser.setSelectedPath(aPath);
	}
    }
    
    
    /**
     * Returns the text field's contents, which may differ from the browser selection until the
     * field's action has run.
     */
    public String selectedPath() {
	return selectedPath.stringValue();
    }
 
    
    /**
     * Moves the selected entry up one place and keeps it selected; for [a,b,c] with row 2
     * selected, c is removed and reinserted at 1, giving [a,c,b] with row 1 selected.
     */
    void moveUp() {
        int currentRow = pathDisplay.selectedRow();
        if (currentRow == -1 || currentRow <= 0) { return; }
	
        String rowValue = (String) path.elementAt(currentRow);
	path.removeElementAt(currentRow);
        path.insertElementAt(rowValue, currentRow - 1);
        pathDisplay.selectRow(currentRow - 1);
	pathDisplay.dataChanged();
    }
    
    /**
     * Mirror of moveUp; the last row, or no selection, does nothing, and for [a,b,c] with row 0
     * selected the result is [b,a,c] with row 1 selected.
     */
    void moveDown() {
        int currentRow = pathDisplay.selectedRow();
        if (currentRow == -1 || currentRow >= path.count() - 1) { return; }
	
        String rowValue = (String) path.elementAt(currentRow);
	path.removeElementAt(currentRow);
        path.insertElementAt(rowValue, currentRow + 1);
        pathDisplay.selectRow(currentRow + 1);
	pathDisplay.dataChanged();
    }
    
    /**
     * Adds the browser selection to the list: the root entry and null are skipped, and the path is
     * rewritten by pathForProposedPath and canonicalised.
     */
    void transfert() {
	String aPath = directoryBrowser.selectedPath();
	
	if (aPath == null || aPath == "My computer") { return; }
	
	// Perform some cleanup on the path.
	
	aPath = Native.makePathCanonical(pathForProposedPath(aPath)); 
	
	// If the selected file (directory) is allready in the path list, then simply return.
	
	if (path.indexOf(aPath) != -1) { return; }
	
	// Insert the new entry and update the UI. Adding to the end unless there is a selection in the list. If
	// so, we insert after the selected row.

        int row = pathDisplay.selectedRow();
        // For [a,b] with row 0 selected, a new c is inserted at 1, giving [a,c,b]; with no
        // selection it is appended.
        if (row == -1) {
	    path.addElement(aPath);
        } else {
	    if (path.count() > 0) {
		path.insertElementAt(aPath, row + 1);
	    } else {
		path.addElement(aPath);
	    }
	}
        pathDisplay.setDirty(true);
	pathDisplay.dataChanged();
	// The new entry is found again by value so that it becomes the selected row.
	int pathIndex = path.indexOf(aPath);
	pathDisplay.selectRow(pathIndex);
	
    }
    
    /**
     * Removes the selected entry; the selection index is kept, so it falls on the next entry, and
     * it is cleared when the last row was removed ([a,b,c] with row 2 selected leaves two rows,
     * and 2 >= 2 clears it).
     */
    void delete() {
        int currentRow = pathDisplay.selectedRow();
        if (currentRow == -1) { return; }
        path.removeElementAt(currentRow);
	pathDisplay.dataChanged();
        if (currentRow >= path.count()) { pathDisplay.selectRow(-1); }
    }
    
    /**
     * Hiding the window ends the modal loop started in show.
     */
    void ok() {
        showResult = true;
        window.hide();
    }
    
    void cancel() {
        showResult = false;
        window.hide();
    }
    

    /**
     * Public facilities for path management.
     */

    public void setPath(String thePath) {
	// Splits on the platform path separator (';' on Windows, ':' on Unix), replaces the whole
	// model and clears the list selection.
	path = OptItUtil.componentsSeparatedBy(thePath, File.pathSeparatorChar);
	pathDisplay.dataChanged();
        pathDisplay.selectRow(-1);
    }
    
    public String path() {
	// Joins the entries with the same separator, so setPath followed by path() gives back the
	// entries in order.
	return OptItUtil.componentsUnionBy(path, File.pathSeparatorChar);
    }
    
    public boolean show() {
	// Reset first, so any hide that does not go through ok makes show return false.
	showResult = false;
	if (window instanceof InternalWindow) {
	    if (rootView != null) {
		((InternalWindow)window).setRootView(rootView);
	    }
	    window.center();
	}
	window.showModally();
        return showResult;
    }    
    
    public boolean windowWillShow(Window window) {
	return true;
    }
    
    public void windowDidShow(Window window) {
    }
    
    public boolean windowWillHide(Window window) {
	return true;
    }
    
    public void windowDidHide(Window window) {
    }
    
    public void windowDidBecomeMain(Window window) {
    }
    
    public void windowDidResignMain(Window window) {
    }
    
    /**
     * Clamps the proposed resize so the window never shrinks below originalWindowSize; from
     * 450x420 with a delta of (-80,-10) against a 400x400 minimum, the delta becomes (-50,-10).
     */
    public void windowWillSizeBy(Window window, Size size) {
        Rect currentWindowSize = new Rect(window.bounds());
        currentWindowSize.width += size.width;
        currentWindowSize.height += size.height;
        if (currentWindowSize.width < originalWindowSize.width) { currentWindowSize.width = originalWindowSize.width; }
        if (currentWindowSize.height < originalWindowSize.height) { currentWindowSize.height = originalWindowSize.height; }
        Rect originalFrame = new Rect(window.bounds());
        size.width = currentWindowSize.width - originalFrame.width;
        size.height = currentWindowSize.height - originalFrame.height;
	
	// Keep the directory browser ending just above the selected path field.
	
	Rect browserBounds = directoryBrowser.bounds();
	// Sets the browser height to end 5 pixels above the top of the text field, using their bounds
	// at the moment of the call.
	browserBounds.height = selectedPath.bounds().y - browserBounds.y - 5;
	directoryBrowser.setBounds(browserBounds);
    }

    
    /**
     * The ListDisplayDataSource implementation.
     */
    
    public int stringCount(ListDisplay listDisplay) {
        // The list has one row per path entry, and row numbers are indexes into the vector.
        return path.count();
    }
    
    public String stringAtIndex(ListDisplay listDisplay, int row) {
        return (String) path.elementAt(row);
    }
    
    /**
     * Sets the text field named "title" in the plan, not the window title.
     */
    public void setTitle(String theTitle) {
        title.setStringValue(theTitle);
    }
    
    public String title() {
        return title.stringValue();
    }
    
    /**
     * Method defined by the DirectoryBrowserFilter interface.
     * This version does not offer filtering. Subclasses may override this method
     * to prevent some files or directories to be visible in the directory browser.
     *
     * @param path The path of the file to test.
     */
    
    public boolean shouldDisplayFile(String path) {
	return true;
    }
    
    public Image imageForFile(String path, boolean isLeaf) {
	// Returns null for every file.
	return null;
    }
}
