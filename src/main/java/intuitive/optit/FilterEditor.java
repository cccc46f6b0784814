/*
 * Modal dialog for creating, editing or only viewing a filter Condition, made of a name, a
 * match-any or match-all operation and a list of text patterns. Each entry point copies the
 * condition into the widgets and a private working list, shows the window modally, and copies the
 * results back only when the user pressed OK. The patterns appear through the ListDisplay
 * data-source methods, and single patterns are added or changed through a shared PatternEditor
 * created on first use.
 */
package intuitive.optit;

import intuitive.filter.Condition;

import java.io.IOException;

import netscape.application.Application;
import netscape.application.Button;
import netscape.application.Color;
import netscape.application.ExternalWindow;
import netscape.application.InternalWindow;
import netscape.application.RootView;
import netscape.application.Size;
import netscape.application.Target;
import netscape.application.TextField;
import netscape.application.View;
import netscape.application.Window;
import netscape.application.WindowOwner;
import netscape.constructor.Plan;
import netscape.util.Vector;

public class FilterEditor implements Target, WindowOwner, ListDisplayDataSource {
    Window window;

    TextField title;
    TextField filterName;
    Button matchAny;
    Button matchAll;
    ListDisplay patterns;
    Button addButton;
    Button editButton;
    Button deleteButton;

    /**
     * Set to true before each modal show, and cleared only by ok(), so closing the window in any
     * other way counts as a cancel.
     */
    boolean actionCanceled;
    /**
     * Working copy of the patterns. It is edited freely and written into the condition only by
     * updateModelFromUI.
     */
    Vector patternList;
    /**
     * When set, it is given to the window and to the pattern editor for internal windows.
     */
    RootView rootView;
    
    public void setRootView(RootView rootView) {
        this.rootView = rootView;
    }

    public FilterEditor() {
        window = OptIt.createModalWindow();
        window.setTitle("Filter editor");
        window.setResizable(false);
        // The content size of 397 by 380 is turned into a fixed window size, since the window is
        // not resizable.
        Size winSize = window.windowSizeForContentSize(397, 380);
        window.setBounds(0, 0, winSize.width, winSize.height);
        window.setOwner(this);
        window.center();
        window.setContainsDocument(true);
        if (window instanceof ExternalWindow) {
            ((ExternalWindow) window).rootView().setBuffered(true);
        }
        else {
            ((InternalWindow) window).contentView().setBuffered(true);
        }
        Size originalSize = new Size(window.bounds().width, window.bounds().height);

        patternList = new Vector();
        setupUI();
    }

    Button OKButton;
    Button cancelButton;
    PatternEditor patternEditor;

    void setupUI() {
        try {
            OptIt optIt = (OptIt) Application.application();
            // The interface is unarchived with this editor as target, so its buttons send their
            // commands to performCommand.
            Plan topPlan = optIt.loadInterface("FilterEditor", this);
            topPlan.unarchiveObjects(this);

            if (window instanceof ExternalWindow) {
                topPlan.addContentsToView(((ExternalWindow) window).rootView());
            }
            else {
                topPlan.addContentsToView(((InternalWindow) window).contentView());
            }
            
            title = (TextField) topPlan.componentNamed("title");

            filterName = (TextField) topPlan.componentNamed("filterName");

            matchAny = (Button) topPlan.componentNamed("matchAny");
            matchAll = (Button) topPlan.componentNamed("matchAll");

            // A ListDisplay takes the place of the "patternList" component from the interface, at
            // the same bounds and in the same superview.
            patterns = new ListDisplay();
            patterns.setTitleEnabled(false);
            patterns.setDataSource(this);
            patterns.setTarget(this);
            patterns.setCommand("selectionChanged");
            patterns.setDoubleClickCommand("editPattern");

            // This local variable is the placeholder view from the interface and hides the pattern
            // list field only inside this block.
            View patternList = (View) topPlan.componentNamed("patternList");
            patterns.setBounds(patternList.x(), patternList.y(), patternList.width(), patternList.height());
            patternList.superview().addSubview(patterns);
            patternList.removeFromSuperview();

            addButton = (Button) topPlan.componentNamed("addButton");
            editButton = (Button) topPlan.componentNamed("editButton");
            deleteButton = (Button) topPlan.componentNamed("deleteButton");
            
            OKButton = (Button) topPlan.componentNamed("OKButton");

            cancelButton = (Button) topPlan.componentNamed("cancelButton");
        }
        catch (IOException e) {
            System.out.println("" + e);
        }
    }

    /**
     * In enabled mode, every control can be used and the OK button is put back if a view-only call
     * removed it. In disabled mode, the controls are greyed out and the only button left closes
     * the window.
     */
    void prepareUI(String titleText, boolean enable) {
        title.setStringValue(titleText);

        if (enable) {
            filterName.setEditable(true);
            filterName.setSelectable(true);
            filterName.setBackgroundColor(Color.white);

            addButton.setEnabled(true);
            editButton.setEnabled(true);
            deleteButton.setEnabled(true);

            matchAny.setEnabled(true);
            matchAll.setEnabled(true);

            patterns.setEnabled(true);
            patterns.setBackgroundColor(Color.white);

            // The OK button is re-added to the Cancel button's superview, which assumes both share
            // one parent.
            if (OKButton.superview() == null) {
                cancelButton.superview().addSubview(OKButton);
            }
            cancelButton.setTitle("Cancel");
        }
        else {
            filterName.setEditable(false);
            filterName.setSelectable(false);
            filterName.setBackgroundColor(Color.lightGray);

            addButton.setEnabled(false);
            editButton.setEnabled(false);
            deleteButton.setEnabled(false);

            matchAny.setEnabled(false);
            matchAll.setEnabled(false);

            // With OK removed and Cancel retitled "OK", closing a view-only dialog always goes
            // through cancel().
            OKButton.removeFromSuperview();
            cancelButton.setTitle("OK");
            
            patterns.setEnabled(false);
            patterns.setBackgroundColor(Color.lightGray);
        }
        
        // Internal windows are attached to the configured root view, if there is one, and centered
        // each time they are shown.
        if (window instanceof InternalWindow) {
            if (rootView != null) {
                ((InternalWindow) window).setRootView(rootView);
            }
            window.center();
        }
    }

    /**
     * Returns null when the user cancels. Otherwise it returns a new condition named from the
     * dialog, with its ID taken from the current time in milliseconds as a decimal string.
     */
    public Condition createNewCondition() {
        prepareUI("New filter", true);

        Condition condition = new Condition("Untitled", false, null, 0);
        updateUIFromModel(condition);

        filterName.selectText();
        // The default name "Untitled" is selected and focused, so typing replaces it at once.
        filterName.setFocusedView();

        actionCanceled = true;
        window.showModally();
        if (actionCanceled)
            return null;

        updateModelFromUI(condition);
        condition.setID("" + System.currentTimeMillis());
        return condition;
    }

    /**
     * Changes the given condition in place, and only when the user confirms; on cancel, it is left
     * untouched.
     */
    public void editCondition(Condition condition) {
        prepareUI("Edit filter", true);

        updateUIFromModel(condition);

        actionCanceled = true;
        window.showModally();
        if (actionCanceled)
            return;

        updateModelFromUI(condition);
    }

    /**
     * Shows the condition read-only. actionCanceled is set, but nothing is written back whatever
     * the user does.
     */
    public void viewCondition(Condition condition) {
        prepareUI("View filter", false);

        updateUIFromModel(condition);
        actionCanceled = true;
        window.showModally();
    }

    public void ok() {
        actionCanceled = false;
        window.hide();
    }

    public void cancel() {
        actionCanceled = true;
        window.hide();
    }

    public void performCommand(String command, Object data) {
        if (command.equals("ok")) {
            ok();
        }
        else if (command.equals("cancel")) {
            cancel();
        }
        else if (command.equals("addPattern")) {
            addPattern();
        }
        else if (command.equals("editPattern")) {
            editPattern();
        }
        else if (command.equals("deletePattern")) {
            deletePattern();
        }
        else if (command.equals("selectionChanged")) {
            selectionChanged();
        }
    }

    /**
     * Edit and Delete are enabled only while a row that exists in the working list is selected.
     */
    void selectionChanged() {
        int row = patterns.selectedRow();
        if (row != -1 && row < patternList.count()) {
            editButton.setEnabled(true);
            deleteButton.setEnabled(true);
        }
        else {
            editButton.setEnabled(false);
            deleteButton.setEnabled(false);
        }
    }

    /**
     * One PatternEditor is made on first use and reused, and it gets this editor's root view at
     * that moment.
     */
    void validatePatternEditor() {
        if (patternEditor == null) {
            patternEditor = new PatternEditor();
            patternEditor.setRootView(rootView);
        }
    }

    /**
     * A new pattern is appended and then selected, and selectionChanged enables Edit and Delete
     * for it.
     */
    void addPattern() {
        validatePatternEditor();

        String pattern = patternEditor.createNewPattern();
        if (pattern != null) {
            patternList.addElement(pattern);
            patterns.dataChanged();
            patterns.selectRow(patternList.count() - 1);
            selectionChanged();
        }
    }

    void editPattern() {
        validatePatternEditor();

        int row = patterns.selectedRow();
        if (row != -1 && row < patternList.count()) {
            String pattern = 
            patternEditor.editPattern((String) patternList.elementAt(row));
            // The list is only changed and redrawn when the edited text differs from the old
            // pattern.
            if (!pattern.equals((String) patternList.elementAt(row))) {
                patternList.replaceElementAt(row, pattern);
                patterns.dataChanged();
            }
        }
    }

    /**
     * After removal, selectionChanged re-checks the selection, which may now point past the end of
     * the shorter list.
     */
    void deletePattern() {
        int row = patterns.selectedRow();
        if (row != -1 && row < patternList.count()) {
            patternList.removeElementAt(row);
            patterns.dataChanged();
            selectionChanged();
        }
    }

    // ListDisplayDataSource protocol
    public int stringCount(ListDisplay listDisplay) {
        // Both methods read the working list, so the display shows unsaved edits; dataChanged must
        // be called after each change for them to appear.
        return patternList.count();
    }
    public String stringAtIndex(ListDisplay listDisplay, int index) {
        return (String)patternList.elementAt(index);
    }

    /**
     * Operation 0 sets match-any; any other value sets match-all.
     */
    void updateUIFromModel(Condition condition) {
        filterName.setStringValue("");
        filterName.setStringValue(condition.name());
        if (condition.operation() == 0) {
            matchAny.setState(true);
            matchAll.setState(false);
        }
        else {
            matchAll.setState(true);
            matchAny.setState(false);
        }

        // The working list is cleared first, so patterns from an earlier use of this editor do not
        // carry over.
        patternList.removeAllElements();
        int count = condition.patternCount();
        for (int i = 0; i < count; i++) {
            patternList.addElement(condition.patternAtIndex(i));
        }
        patterns.dataChanged();
    }

    /**
     * Writes the name, operation (0 for match-any, 1 otherwise) and patterns back into the
     * condition, in the order they appear in the working list.
     */
    void updateModelFromUI(Condition condition) {
        condition.setName(filterName.stringValue());
        if (matchAny.state()) {
            condition.setOperation(0);
        }
        else {
            condition.setOperation(1);
        }
        String[] patterns = new String[patternList.count()];
        int count = patternList.count();
        for (int i = 0; i < count; i++) {
            patterns[i] = (String)patternList.elementAt(i);
        }
        condition.setPatterns(patterns);
    }

    public boolean windowWillShow(Window w) { return true; }
    public void windowDidShow(Window w) {}
    public boolean windowWillHide(Window w) { return true; }
    public void windowDidHide(Window w) {}
    public void windowDidBecomeMain(Window w) {}
    public void windowDidResignMain(Window w) {}
    /**
     * No size constraint is applied, because the window is created non-resizable.
     */
    public void windowWillSizeBy(Window w, Size delta) {}
}
