// Stand-in for Netscape IFC's netscape.application.ExternalWindow, written on java.awt.
package netscape.application;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * A java.awt.Frame whose content is a root view. Type 1 (the default) is titled, type 0 has no
 * decorations. Bounds are the frame's, in screen coordinates; the root view fills the frame's
 * insets. Closing the frame asks the owner's windowWillHide.
 */
public class ExternalWindow implements Window {
    final Frame frame = new Frame();
    final RootView rootView = new RootView();
    int type;
    WindowOwner owner;
    MenuView menuView;
    boolean closeable = true;
    boolean containsDocument;
    SecondaryLoop modalLoop;
    Insets insets;

    public ExternalWindow() {
        this(1);
    }

    public ExternalWindow(int type) {
        this.type = type;
        rootView.window = this;
        if (type == 0) {
            frame.setUndecorated(true);
        }
        frame.setLayout(new BorderLayout());
        frame.add(rootView.host, BorderLayout.CENTER);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                Application.deliver(new Event(), new Runnable() {
                    public void run() {
                        Application app = Application.application();
                        if (closeable && (app == null || !app.isBlocked(rootView, rootView))) {
                            hide();
                        }
                    }
                });
            }

            public void windowActivated(WindowEvent e) {
                Application app = Application.application();
                if (app != null) {
                    app.windowBecameMain(ExternalWindow.this, containsDocument);
                }
                if (owner != null) {
                    owner.windowDidBecomeMain(ExternalWindow.this);
                }
            }

            public void windowDeactivated(WindowEvent e) {
                if (owner != null) {
                    owner.windowDidResignMain(ExternalWindow.this);
                }
            }
        });
        // Makes the frame displayable, so that its insets are known.
        frame.addNotify();
        Size size = windowSizeForContentSize(400, 300);
        setBounds(0, 0, size.width, size.height);
        Application.addWindow(this);
    }

    public RootView rootView() {
        return rootView;
    }

    java.awt.Frame awtFrame() {
        return frame;
    }

    public void addSubview(View aView) {
        rootView.addSubview(aView);
    }

    /** The menu of the window's menu view, null without one. */
    public Menu menu() {
        return menuView == null ? null : menuView.menu();
    }

    public MenuView menuView() {
        return menuView;
    }

    /** Puts the menu view at the top of the root view, as wide as it. */
    public void setMenuView(MenuView menuView) {
        if (this.menuView != null) {
            this.menuView.removeFromSuperview();
        }
        this.menuView = menuView;
        if (menuView != null) {
            menuView.setBounds(0, 0, rootView.width(), menuView.height());
            menuView.setHorizResizeInstruction(View.WIDTH_CAN_CHANGE);
            rootView.addSubview(menuView);
        }
    }

    public void setTitle(String title) {
        frame.setTitle(title == null ? "" : title);
    }

    public void setOwner(WindowOwner owner) {
        this.owner = owner;
    }

    public void setResizable(boolean flag) {
        frame.setResizable(flag);
    }

    /** With false, closing the frame does nothing. */
    public void setCloseable(boolean flag) {
        closeable = flag;
    }

    public void setContainsDocument(boolean containsDocument) {
        this.containsDocument = containsDocument;
    }

    /** The window size whose content (the root view) has the given size. */
    public Size windowSizeForContentSize(int width, int height) {
        Insets in = frame.getInsets();
        return new Size(width + in.left + in.right, height + in.top + in.bottom);
    }

    public void setBounds(int x, int y, int width, int height) {
        frame.setBounds(x, y, width, height);
        Insets in = frame.getInsets();
        insets = in;
        rootView.setBounds(0, 0, width - in.left - in.right, height - in.top - in.bottom);
        frame.validate();
    }

    public void setBounds(Rect rect) {
        setBounds(rect.x, rect.y, rect.width, rect.height);
    }

    public void sizeTo(int width, int height) {
        setBounds(frame.getX(), frame.getY(), width, height);
    }

    public Rect bounds() {
        return new Rect(frame.getX(), frame.getY(), frame.getWidth(), frame.getHeight());
    }

    /** Centres the window on the screen. */
    public void center() {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        setBounds((screen.width - frame.getWidth()) / 2, (screen.height - frame.getHeight()) / 2,
                  frame.getWidth(), frame.getHeight());
    }

    /** The frame's content was resized (by the user): the owner may change the delta. */
    void contentResized(int width, int height) {
        Insets in = frame.getInsets();
        if (!in.equals(insets)) {
            // The decorations changed (known once the frame is shown): keep the content size.
            insets = in;
            frame.setSize(rootView.width() + in.left + in.right, rootView.height() + in.top + in.bottom);
            return;
        }
        int dw = width - rootView.width();
        int dh = height - rootView.height();
        if (dw == 0 && dh == 0) {
            return;
        }
        if (owner != null) {
            Size delta = new Size(dw, dh);
            owner.windowWillSizeBy(this, delta);
            if (delta.width != dw || delta.height != dh) {
                frame.setSize(frame.getWidth() + delta.width - dw, frame.getHeight() + delta.height - dh);
                dw = delta.width;
                dh = delta.height;
            }
        }
        rootView.setBounds(0, 0, rootView.width() + dw, rootView.height() + dh);
    }

    public void show() {
        if (frame.isVisible()) {
            frame.toFront();
            return;
        }
        if (owner != null && !owner.windowWillShow(this)) {
            return;
        }
        frame.setVisible(true);
        frame.toFront();
        rootView.host.requestFocus();
        rootView.setDirty(true);
        if (owner != null) {
            owner.windowDidShow(this);
        }
    }

    /** Shows the window and returns when it is hidden; meanwhile other windows ignore input. */
    public void showModally() {
        show();
        if (!frame.isVisible()) {
            return;
        }
        Application app = Application.application();
        SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
        modalLoop = loop;
        if (app != null) {
            app.pushModal(rootView);
        }
        try {
            if (frame.isVisible() && modalLoop == loop) {
                loop.enter();
            }
        } finally {
            if (app != null) {
                app.popModal(rootView);
            }
        }
    }

    /** Hides the window unless the owner's windowWillHide refuses. */
    public void hide() {
        if (!frame.isVisible()) {
            return;
        }
        if (owner != null && !owner.windowWillHide(this)) {
            return;
        }
        frame.setVisible(false);
        SecondaryLoop loop = modalLoop;
        modalLoop = null;
        if (loop != null) {
            loop.exit();
        }
        Application app = Application.application();
        if (app != null) {
            app.windowHidden(this);
        }
        if (owner != null) {
            owner.windowDidHide(this);
        }
    }

    public boolean isVisible() {
        return frame.isVisible();
    }

    public void moveToFront() {
        frame.toFront();
    }

    public void moveToBack() {
        frame.toBack();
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
