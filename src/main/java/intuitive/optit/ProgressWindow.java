/*
 * Modal progress dialog holding a message field and a ProgressView loaded from the
 * "ProgressWindow" plan. The window reports to this object as its owner, and shouldBeVisible gates
 * hiding: showModally sets it, and windowWillHide refuses any hide while it is set. hide clears
 * the flag and queues a "reallyHide" command, whose window.hide then succeeds because the veto is
 * off.
 */
package intuitive.optit;

import java.io.IOException;

import netscape.application.Application;
import netscape.application.ExternalWindow;
import netscape.application.InternalWindow;
import netscape.application.Size;
import netscape.application.Target;
import netscape.application.TextField;
import netscape.application.View;
import netscape.application.Window;
import netscape.application.WindowOwner;
import netscape.constructor.Plan;

public class ProgressWindow implements Target, WindowOwner {
    Window window;
    TextField message;
    ProgressView progressView;
    /**
     * True from showModally until hide; while true, windowWillHide blocks every attempt to close
     * the window.
     */
    boolean shouldBeVisible = false;

    public ProgressWindow() {
        window = OptIt.createModalWindow();
        window.setTitle("Progress");
        window.setResizable(false);
        Size size = window.windowSizeForContentSize(300, 80);
        window.setBounds(0, 0, size.width, size.height);
        window.center();
        window.setContainsDocument(true);
        window.setOwner(this);

        setupUI();
    }

    void setupUI() {
        // External windows take the plan's view on their root view, internal ones on their content
        // view.
        View parent;
        if (window instanceof ExternalWindow)
            parent = ((ExternalWindow) window).rootView();
        else
            parent = ((InternalWindow) window).contentView();

        try {
            Plan plan = ((OptIt) Application.application()).loadInterface("ProgressWindow", this);
            plan.unarchiveObjects(this);

            View view = plan.viewWithContents();
            view.setAutoResizeSubviews(false);
            view.moveTo(0,0);
            parent.addSubview(view);

            message = (TextField) plan.componentNamed("message");
            progressView = (ProgressView) plan.componentNamed("progressView");
        }
        catch (IOException e) {
        }
    }

    public void performCommand(String command, Object arg) {
        if (command.equals("reallyHide"))
            window.hide();
    }

    public void showModally() {
        shouldBeVisible = true;
        window.center();
        window.showModally();
    }

    public void hide() {
        shouldBeVisible = false;
        // The real hide runs later from the application's command queue, arriving back through
        // performCommand, by which time shouldBeVisible is already false.
        Application.application().performCommandLater(this, "reallyHide", null, true);
    }

    public void setTitle(String title) {
        // The window title is cleared; the text goes into the message field
        window.setTitle("");
        message.setStringValue(title);
    }

    public void setProgress(int percentage) {
        progressView.setProgress(percentage);
    }

    // -------------------------------------------------------------------
    // WindowOwner Interface
    public boolean windowWillShow(Window sender) {
        return true;
    }

    public void windowDidShow(Window sender) {
    }

    public boolean windowWillHide(Window sender) { // return false to prevent hide
        if (shouldBeVisible)
            return false;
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
