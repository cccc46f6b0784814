/*
 * Modal dialog in which the user picks a directory, either in a DirectoryBrowser tree or by typing
 * into a text field. The layout comes from the "DirectoryChooser" plan, and a browser replaces its
 * placeholder view. Commands arrive through performCommand. OK and cancel hide the window and set
 * the result that show() returns. Selecting in the tree copies the path into the field, typing a
 * path selects it in the tree, and the window cannot be resized below its initial size.
 */
package intuitive.optit;

import java.io.IOException;

import netscape.application.Application;
import netscape.application.Button;
import netscape.application.ExternalWindow;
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

public class DirectoryChooser implements Target, WindowOwner {
    RootView rootView;
    Window window;
    DirectoryBrowser directoryBrowser;
    Button ok, cancel;
    TextField title, selectedDirectory;
    Size originalWindowSize;
    boolean showResult;

    /**
     * One chooser per application, created on the first call and held by the OptIt application
     * object.
     */
    public static DirectoryChooser sharedInstance() {
        OptIt optIt = (OptIt)Application.application();
        if (optIt.sharedDirectoryChooser == null)
            optIt.sharedDirectoryChooser = new DirectoryChooser();
        return optIt.sharedDirectoryChooser;
    }

    public void setRootView(RootView rootView) {
        this.rootView = rootView;
    }

    public DirectoryChooser() {
        window = OptIt.createModalWindow();
        window.setTitle("Directory chooser");
        window.setResizable(true);
        Size size = window.windowSizeForContentSize(420,320);
        window.setBounds(0,0,size.width,size.height);
        window.setOwner(this);
        window.center();
        window.setContainsDocument(true);
        // Initial outer size, used by windowWillSizeBy as the minimum size.
        originalWindowSize = new Size(window.bounds().width,window.bounds().height);
        setupUI();
    }

    public void setupUI() {
        Plan plan;
        View placeholder = null;
        try {
            plan = ((OptIt)Application.application()).loadInterface("DirectoryChooser", this);
            plan.unarchiveObjects(this);
            // An external window takes the plan contents into its root view, an internal one into
            // its content view.
            if (window instanceof ExternalWindow) {
                plan.addContentsToView(((ExternalWindow)window).rootView());
                ((ExternalWindow)window).rootView().setBuffered(true);
            } else {
                plan.addContentsToView(((InternalWindow)window).contentView());
            }
            title = (TextField)plan.componentNamed("title");
            selectedDirectory = (TextField)plan.componentNamed("selectedDirectory");
            placeholder = (View)plan.componentNamed("placeholder");
        } catch (IOException e) {
            System.out.println(""+e);
        }

        // The browser takes the placeholder's bounds and superview before the placeholder is
        // removed. Its selection changes come back here as "selectionChanged".
        directoryBrowser = new DirectoryBrowser();
        directoryBrowser.setBounds(placeholder.x(), placeholder.y(), placeholder.width(), placeholder.height());
        directoryBrowser.setHorizResizeInstruction(2);
        directoryBrowser.setVertResizeInstruction(16);
        directoryBrowser.setTarget(this);
        directoryBrowser.setCommand("selectionChanged");
        placeholder.superview().addSubview(directoryBrowser);
        placeholder.removeFromSuperview();
    }

    public void performCommand(String command, Object argument) {
        if (command.equals("OK"))
            OK();
        else if (command.equals("cancel"))
            cancel();
        else if (command.equals("selectedDirectoryChanged"))
            selectedDirectoryChanged();
        else if (command.equals("selectionChanged"))
            selectionChanged();
    }

    void OK() {
        showResult = true;
        window.hide();
    }

    void cancel() {
        showResult = false;
        window.hide();
    }

    /**
     * Returns true only if OK hid the window, because showResult is reset here and only OK sets it
     * to true. Internal windows are attached to the root view given by setRootView, if any, and
     * recentered on each call.
     */
    public boolean show() {
        showResult = false;
        if (window instanceof InternalWindow) {
            if (rootView != null)
                ((InternalWindow)window).setRootView(rootView);
            window.center();
        }
        window.showModally();
        return showResult;
    }

    /**
     * First selects the typed path in the tree, then rewrites the field from the tree's selection.
     * The field ends up showing the path the browser actually selected.
     */
    public void selectedDirectoryChanged() {
        String newPath = Native.makePathCanonical(selectedDirectory.stringValue());
        setSelectedDirectory(newPath, false);
        setSelectedDirectory(newPath,true);
    }

    public void selectionChanged() {
        String selectedPath = directoryBrowser.selectedPath();
        // selectedPath returns the ALL_DRIVES constant itself, so the identity test matches the
        // drive-list root, which is shown as an empty field.
        if (selectedPath == DirectoryBrowser.ALL_DRIVES)
            selectedPath = "";
        if (selectedPath == null)
            selectedPath = "";
        setSelectedDirectory(selectedPath,true);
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
     * Clamps the new size to originalWindowSize and rewrites deltaSize to the allowed change. With
     * an original width of 430 and a current width of 450, a delta of -40 gives 410, which is
     * raised to 430, so the delta becomes -20. The browser height is then set so the browser ends
     * 5 pixels above the selected-directory field.
     */
    public void windowWillSizeBy(Window window, Size deltaSize) {
        Rect newWindowBounds = new Rect(window.bounds());
        newWindowBounds.width += deltaSize.width;
        newWindowBounds.height += deltaSize.height;
        if (newWindowBounds.width < originalWindowSize.width)
            newWindowBounds.width = originalWindowSize.width;
        if (newWindowBounds.height < originalWindowSize.height)
            newWindowBounds.height = originalWindowSize.height;
        Rect oldWindowBounds = new Rect(window.bounds());
        deltaSize.width = newWindowBounds.width - oldWindowBounds.width;
        deltaSize.height = newWindowBounds.height - oldWindowBounds.height;
        Rect browserBounds = directoryBrowser.bounds();
        browserBounds.height = selectedDirectory.bounds().y - browserBounds.y - 5;
        directoryBrowser.setBounds(browserBounds);
    }

    public void setTitle(String title) {
        this.title.setStringValue(title);
    }

    public String title() {
        return title.stringValue();
    }

    /**
     * Canonicalizes the path and selects it in the tree, leaving the text field unchanged.
     */
    public void setSelectedDirectory(String selectedDirectory) {
        setSelectedDirectory(Native.makePathCanonical(selectedDirectory),false);
    }

    /**
     * With updateTextField true, the field is refilled from the browser's current selection and
     * the argument is not used. With false, the argument is selected in the browser.
     */
    public void setSelectedDirectory(String selectedDirectory, boolean updateTextField) {
        if (updateTextField) {
            String selectedPath = directoryBrowser.selectedPath();
            if (selectedPath == DirectoryBrowser.ALL_DRIVES)
                selectedPath = "";
            this.selectedDirectory.setStringValue(selectedPath);
        } else {
            directoryBrowser.setSelectedPath(selectedDirectory);
        }
    }

    public String selectedDirectory() {
        return selectedDirectory.stringValue();
    }
}
