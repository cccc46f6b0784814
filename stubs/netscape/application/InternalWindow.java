// Stand-in for Netscape IFC's netscape.application.InternalWindow, written on java.awt.
package netscape.application;

import java.awt.SecondaryLoop;
import java.awt.Toolkit;

/**
 * A window drawn inside a root view, above the root view's other subviews: shown, it is a
 * subview of the root view given with setRootView, and its bounds are in that root view's
 * coordinates. Views added to it go into its content view, which fills it. Every type is drawn
 * without a frame (the project uses type 0, blank).
 */
public class InternalWindow extends View implements Window {
    RootView root;
    View contentView;
    WindowOwner owner;
    String title;
    int type;
    boolean resizable;
    boolean containsDocument;
    SecondaryLoop modalLoop;

    InternalWindow() {
        this(0, 0, 0, 0, 0);
    }

    public InternalWindow(int type, int x, int y, int width, int height) {
        super(x, y, width, height);
        this.type = type;
        contentView = new View(0, 0, width, height);
        contentView.setHorizResizeInstruction(WIDTH_CAN_CHANGE);
        contentView.setVertResizeInstruction(HEIGHT_CAN_CHANGE);
        setAutoResizeSubviews(true);
        insertSubview(contentView);
    }

    public View contentView() {
        return contentView;
    }

    /** Adds the view to the content view. */
    public void addSubview(View aView) {
        contentView.addSubview(aView);
    }

    /** The root view's focused view when it is inside this window, else null. */
    public View focusedView() {
        View focused = root == null ? null : root.focusedView();
        return focused != null && focused.isDescendantOf(this) ? focused : null;
    }

    /** The root view the window shows in. */
    public void setRootView(RootView rootView) {
        if (rootView == root) {
            return;
        }
        boolean visible = isVisible();
        if (visible) {
            removeFromSuperview();
        }
        root = rootView;
        if (visible && root != null) {
            root.addSubview(this);
        }
    }

    public void drawView(Graphics g) {
        g.setColor(Color.lightGray);
        g.fillRect(g.clipRect());
    }

    public void show() {
        if (root == null) {
            return;
        }
        if (isVisible()) {
            return;
        }
        if (owner != null && !owner.windowWillShow(this)) {
            return;
        }
        root.addSubview(this);
        if (owner != null) {
            owner.windowDidShow(this);
        }
    }

    /** Shows the window and returns when it is hidden; meanwhile views outside it ignore input. */
    public void showModally() {
        show();
        if (!isVisible()) {
            return;
        }
        Application app = Application.application();
        SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
        modalLoop = loop;
        if (app != null) {
            app.pushModal(this);
        }
        try {
            if (isVisible() && modalLoop == loop) {
                loop.enter();
            }
        } finally {
            if (app != null) {
                app.popModal(this);
            }
        }
    }

    public void hide() {
        if (!isVisible()) {
            return;
        }
        if (owner != null && !owner.windowWillHide(this)) {
            return;
        }
        removeFromSuperview();
        SecondaryLoop loop = modalLoop;
        modalLoop = null;
        if (loop != null) {
            loop.exit();
        }
        if (owner != null) {
            owner.windowDidHide(this);
        }
    }

    public boolean isVisible() {
        return superview != null;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setOwner(WindowOwner owner) {
        this.owner = owner;
    }

    public void setResizable(boolean flag) {
        resizable = flag;
    }

    public void setContainsDocument(boolean containsDocument) {
        this.containsDocument = containsDocument;
    }

    public Size windowSizeForContentSize(int width, int height) {
        return new Size(width, height);
    }

    /** Centres the window in its root view. */
    public void center() {
        if (root != null) {
            moveTo((root.width() - width) / 2, (root.height() - height) / 2);
        }
    }

    /** "show" and "hide" show and hide the window. */
    public void performCommand(String command, Object data) {
        if ("show".equals(command)) {
            show();
        } else if ("hide".equals(command)) {
            hide();
        }
    }
}
