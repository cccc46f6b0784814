/*
 * Runs a modal dialog in which the user types a single pattern string. The constructor sizes and
 * buffers a window obtained from OptIt, and setupUI fills it from the "PatternEditor" plan,
 * keeping the title and pattern text fields. createNewPattern and editPattern reset those fields,
 * set actionCanceled to true and block in showModally. The window is hidden by ok or cancel,
 * reached through performCommand, or by ok when Return ends editing of the pattern field.
 * Afterwards the caller gets a result chosen from actionCanceled.
 */
package intuitive.optit;

import java.io.IOException;

import netscape.application.Application;
import netscape.application.ExternalWindow;
import netscape.application.InternalWindow;
import netscape.application.RootView;
import netscape.application.Size;
import netscape.application.Target;
import netscape.application.TextField;
import netscape.application.TextFieldOwner;
import netscape.application.Window;
import netscape.constructor.Plan;

public class PatternEditor implements Target,
                                      TextFieldOwner {
    /**
     * The window may be external or internal, so the constructor and setupUI branch on its type to
     * reach the view that holds content.
     */
    Window window = OptIt.createModalWindow();
    TextField title;
    TextField pattern;
    /**
     * Set to true before each modal show; only ok() clears it, so the dialog counts as canceled
     * unless it is accepted.
     */
    boolean actionCanceled;

    /**
     * Optional root view given to an internal window before it is shown; while null, the window
     * keeps its current root.
     */
    RootView rootView;
    
    public void setRootView(RootView rootView) {
        this.rootView = rootView;
    }

    public PatternEditor() {
        window.setTitle("Pattern editor");
        window.setResizable(false);
        
        // Converts the 300 by 200 content area into the outer window size, including the frame.
        Size size = window.windowSizeForContentSize(300, 200);
        window.setBounds(0, 0, size.width, size.height);
        window.center();
        window.setContainsDocument(true);

        if (window instanceof ExternalWindow) {
            ((ExternalWindow) window).rootView().setBuffered(true);
        } else {
            ((InternalWindow) window).contentView().setBuffered(true);
        }

        new Size(window.bounds().width, window.bounds().height);

        setupUI();
    }

    void setupUI() {
        try {
            // The plan's contents go into the same view that the constructor buffered, and then
            // the two text fields are looked up by name.
            Plan plan = ((OptIt) Application.application()).loadInterface("PatternEditor", this);

            plan.unarchiveObjects(this);

            if (window instanceof ExternalWindow) {
                plan.addContentsToView(((ExternalWindow) window).rootView());
            } else {
                plan.addContentsToView(((InternalWindow) window).contentView());
            }

            title = (TextField) plan.componentNamed("title");
            pattern  = (TextField) plan.componentNamed("pattern");
            // Owning the pattern field routes textEditingDidEnd here, so pressing Return accepts
            // the dialog.
            pattern.setOwner(this);            
        } catch (IOException e) {
            // On an I/O failure the error is only printed, and title and pattern stay null.
            System.out.println(e + "");
        }
    }

    public String createNewPattern() {
        title.setStringValue("New pattern");
        pattern.setStringValue("");
        pattern.selectText();
        pattern.setFocusedView();

        if (window instanceof InternalWindow) {
            if (rootView != null) {
                ((InternalWindow) window).setRootView(rootView);
            }
            window.center();
        }
        
        // showModally returns only after ok or cancel hides the window, so the flag is read
        // afterwards.
        actionCanceled = true;
        window.showModally();
        
        // Null on cancel lets the caller tell a canceled dialog apart from an accepted empty
        // pattern.
        if (actionCanceled) {
            return null;
        } else {
            return pattern.stringValue();
        }
    }

    public String editPattern(String initialPattern) {
        title.setStringValue("Edit pattern");
        pattern.setStringValue("");
        pattern.setStringValue(initialPattern);
        pattern.selectText();
        pattern.setFocusedView();
        if (window instanceof InternalWindow) {
            if (rootView != null) {
                ((InternalWindow) window).setRootView(rootView);
            }
            window.center();
        }
        
        actionCanceled = true;
        window.showModally();
        
        if (actionCanceled) {
            // On cancel the caller gets back the pattern it passed in, unchanged.
            return initialPattern;
        } else {
            return pattern.stringValue();
        }
    }
    
    //---TARGET---
    public void ok() {
        actionCanceled = false;
        window.hide();        
    }

    public void cancel() {
        actionCanceled = true;
        window.hide();
    }

    public void performCommand(String commandString,
                               Object commandArg) {
        // Any other command string is ignored and leaves the window open.
        if (commandString.equals("ok")) {
            ok();
        } else if (commandString.equals("cancel")) {
            cancel();
        }
    }

    //---TEXTFIELD OWNER---
    public void textEditingDidBegin(TextField field){
    }

    public void textWasModified(TextField field) {
    }

    public boolean textEditingWillEnd(TextField field,
                                      int movement,
                                      boolean endedByReturn) {
        // Editing is always allowed to end, with no check on the text.
        return true;
    }

    public void textEditingDidEnd(TextField field,
                                  int movement,
                                  boolean endedByReturn) {
        if (movement == 2) { // return
            ok();
        }
    }
}
