// Stand-in for Netscape IFC's netscape.application.RootView, written on java.awt.
package netscape.application;

import java.awt.Canvas;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;

/**
 * The top view of a window, hosted by a double-buffered AWT component that fills the window. It
 * paints its color, turns AWT input into mouse and key events (handed through the application's
 * willProcessEvent/didProcessEvent) and keeps the focused view and the cursor. Internal windows
 * shown in it stay above its other subviews.
 */
public class RootView extends View {
    ExternalWindow window;
    final Host host = new Host();
    Color color = Color.lightGray;
    View focusedView;
    View mouseView;
    View hoverView;
    boolean buttonDown;
    int viewCursor;
    int overrideCursor = -1;
    MouseEvent lastDrag;
    javax.swing.Timer autoscrollTimer;

    RootView() {
    }

    public ExternalWindow externalWindow() {
        return window;
    }

    public boolean isVisible() {
        return window != null && window.isVisible();
    }

    /** The background color. */
    public void setColor(Color color) {
        this.color = color;
        setDirty(true);
    }

    public View focusedView() {
        return focusedView;
    }

    void setFocusedView(View view) {
        if (view == focusedView) {
            return;
        }
        View old = focusedView;
        focusedView = view;
        if (old != null) {
            old.stopFocus();
        }
        if (view != null) {
            view.startFocus();
        }
        if (Application.application() != null) {
            Application.application().focusChanged(view);
        }
    }

    /** The view that receives the mouseDragged events and mouseUp of the current click. */
    public void setMouseView(View aView) {
        mouseView = aView;
    }

    /** The cursor shown now (java.awt.Cursor types). */
    public int cursor() {
        return overrideCursor >= 0 ? overrideCursor : viewCursor;
    }

    /** Shows the cursor over the whole root view until removeOverrideCursor. Any thread. */
    public void setOverrideCursor(int cursor) {
        overrideCursor = cursor;
        applyCursor();
    }

    public void removeOverrideCursor() {
        overrideCursor = -1;
        applyCursor();
    }

    void applyCursor() {
        int c = cursor();
        if (c < Cursor.DEFAULT_CURSOR || c > Cursor.MOVE_CURSOR) {
            c = Cursor.DEFAULT_CURSOR;
        }
        if (host.getCursor().getType() != c) {
            host.setCursor(Cursor.getPredefinedCursor(c));
        }
    }

    java.awt.Component awtComponent() {
        return host;
    }

    public void drawView(Graphics g) {
        g.setColor(color);
        g.fillRect(g.clipRect());
    }

    /** Internal windows stay above the other subviews. */
    int indexForNewSubview(View aView) {
        if (aView instanceof InternalWindow) {
            return subviews.count();
        }
        int i = 0;
        while (i < subviews.count() && !(subviews.elementAt(i) instanceof InternalWindow)) {
            i++;
        }
        return i;
    }

    /** Forgets the focused, mouse and hovered views that are in the removed subtree. */
    void viewWillBeRemoved(View view) {
        if (focusedView != null && focusedView.isDescendantOf(view)) {
            setFocusedView(null);
        }
        if (mouseView != null && mouseView.isDescendantOf(view)) {
            mouseView = null;
        }
        if (hoverView != null && hoverView.isDescendantOf(view)) {
            hoverView = null;
        }
    }

    // --- painting ---

    void repaintRect(Rect r) {
        host.repaint(r.x, r.y, r.width, r.height);
    }

    void paintRect(Rect r) {
        if (!EventQueue.isDispatchThread() || !host.isShowing()) {
            repaintRect(r);
            return;
        }
        java.awt.Graphics g = host.getGraphics();
        if (g != null) {
            g.clipRect(r.x, r.y, r.width, r.height);
            host.paint(g);
            g.dispose();
        }
    }

    // --- input ---

    static int modifiers(InputEvent e) {
        int m = e.getModifiersEx();
        int result = 0;
        if ((m & InputEvent.SHIFT_DOWN_MASK) != 0) {
            result |= MouseEvent.SHIFT_MASK;
        }
        if ((m & InputEvent.CTRL_DOWN_MASK) != 0) {
            result |= MouseEvent.CONTROL_MASK;
        }
        if ((m & (InputEvent.META_DOWN_MASK | InputEvent.BUTTON3_DOWN_MASK)) != 0) {
            result |= MouseEvent.META_MASK;
        }
        if ((m & (InputEvent.ALT_DOWN_MASK | InputEvent.BUTTON2_DOWN_MASK)) != 0) {
            result |= MouseEvent.ALT_MASK;
        }
        return result;
    }

    MouseEvent mouseEvent(java.awt.event.MouseEvent ae, int type) {
        MouseEvent e = new MouseEvent(ae.getWhen(), type, ae.getX(), ae.getY(), modifiers(ae));
        e.setClickCount(Math.max(1, ae.getClickCount()));
        e.setRootView(this);
        return e;
    }

    /** The event in the view's coordinates. */
    MouseEvent eventFor(MouseEvent e, View view) {
        Point o = view.absoluteOrigin();
        return e.copyAt(e.x - o.x, e.y - o.y);
    }

    boolean blocked(View view) {
        Application app = Application.application();
        return app != null && app.isBlocked(this, view);
    }

    void pressed(final MouseEvent e) {
        buttonDown = true;
        stopAutoscroll();
        Application.deliver(e, new Runnable() {
            public void run() {
                View target = viewForMouse(e.x, e.y);
                if (blocked(target)) {
                    Application.application().showModalWindow();
                    return;
                }
                if (target == null) {
                    return;
                }
                mouseView = null;
                boolean tracks = target.mouseDown(eventFor(e, target));
                if (tracks && buttonDown && mouseView == null) {
                    mouseView = target;
                }
            }
        });
    }

    void dragged(final MouseEvent e) {
        lastDrag = e;
        Application.deliver(e, new Runnable() {
            public void run() {
                View view = mouseView;
                if (view == null || view.rootView() != RootView.this) {
                    return;
                }
                view.mouseDragged(eventFor(e, view));
                // The view may have scrolled: where the pointer is now, in its coordinates.
                MouseEvent ve = eventFor(e, view);
                updateCursor(view, ve.x, ve.y);
                if (view == mouseView && view.wantsAutoscrollEvents() && !view.containsPointInVisibleRect(ve.x, ve.y)) {
                    startAutoscroll();
                } else {
                    stopAutoscroll();
                }
            }
        });
    }

    void released(final MouseEvent e) {
        buttonDown = false;
        stopAutoscroll();
        Application.deliver(e, new Runnable() {
            public void run() {
                View view = mouseView;
                mouseView = null;
                if (view != null && view.rootView() == RootView.this) {
                    view.mouseUp(eventFor(e, view));
                }
                hover(e);
            }
        });
    }

    void moved(final MouseEvent e) {
        Application.deliver(e, new Runnable() {
            public void run() {
                hover(e);
            }
        });
    }

    void exited(final MouseEvent e) {
        if (buttonDown) {
            return;
        }
        Application.deliver(e, new Runnable() {
            public void run() {
                if (hoverView != null) {
                    View old = hoverView;
                    hoverView = null;
                    old.mouseExited(eventFor(e, old));
                }
            }
        });
    }

    /** Tells the views under the pointer (entered, exited, moved) and sets their cursor. */
    void hover(MouseEvent e) {
        View target = viewForMouse(e.x, e.y);
        if (target != null && blocked(target)) {
            target = null;
        }
        if (target != hoverView) {
            View old = hoverView;
            hoverView = target;
            if (old != null && old.rootView() == this) {
                MouseEvent exit = eventFor(e, old);
                exit.type = MouseEvent.MOUSE_EXITED;
                old.mouseExited(exit);
            }
            if (target != null) {
                MouseEvent enter = eventFor(e, target);
                enter.type = MouseEvent.MOUSE_ENTERED;
                target.mouseEntered(enter);
            }
        }
        if (target != null) {
            MouseEvent ve = eventFor(e, target);
            ve.type = MouseEvent.MOUSE_MOVED;
            target.mouseMoved(ve);
            updateCursor(target, ve.x, ve.y);
        } else {
            updateCursor(null, 0, 0);
        }
    }

    void updateCursor(View view, int x, int y) {
        viewCursor = view == null ? 0 : view.cursorForPoint(x, y);
        applyCursor();
    }

    void startAutoscroll() {
        if (autoscrollTimer == null) {
            autoscrollTimer = new javax.swing.Timer(60, new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent a) {
                    if (buttonDown && lastDrag != null && mouseView != null) {
                        MouseEvent e = lastDrag.copyAt(lastDrag.x, lastDrag.y);
                        e.timeStamp = System.currentTimeMillis();
                        dragged(e);
                    } else {
                        stopAutoscroll();
                    }
                }
            });
        }
        if (!autoscrollTimer.isRunning()) {
            autoscrollTimer.start();
        }
    }

    void stopAutoscroll() {
        if (autoscrollTimer != null) {
            autoscrollTimer.stop();
        }
    }

    /** Scrolls the scroll view around the view under the pointer (through scrollRectToVisible). */
    void mouseWheelMoved(MouseWheelEvent ae) {
        View target = viewForMouse(ae.getX(), ae.getY());
        if (target == null || target == this || blocked(target)) {
            return;
        }
        Rect visible = new Rect();
        target.computeVisibleRect(visible);
        if (visible.isEmpty()) {
            return;
        }
        int amount = ae.getUnitsToScroll() * 16;
        if (ae.isShiftDown()) {
            visible.x += amount;
        } else {
            visible.y += amount;
        }
        target.scrollRectToVisible(visible);
    }

    static int specialKey(int code) {
        switch (code) {
            case java.awt.event.KeyEvent.VK_ENTER: return 10;
            case java.awt.event.KeyEvent.VK_BACK_SPACE: return 8;
            case java.awt.event.KeyEvent.VK_TAB: return 9;
            case java.awt.event.KeyEvent.VK_ESCAPE: return 27;
            case java.awt.event.KeyEvent.VK_DELETE: return 127;
            case java.awt.event.KeyEvent.VK_LEFT: return KeyEvent.LEFT_ARROW_KEY;
            case java.awt.event.KeyEvent.VK_UP: return KeyEvent.UP_ARROW_KEY;
            case java.awt.event.KeyEvent.VK_RIGHT: return KeyEvent.RIGHT_ARROW_KEY;
            case java.awt.event.KeyEvent.VK_DOWN: return KeyEvent.DOWN_ARROW_KEY;
            case java.awt.event.KeyEvent.VK_HOME: return KeyEvent.HOME_KEY;
            case java.awt.event.KeyEvent.VK_END: return KeyEvent.END_KEY;
            case java.awt.event.KeyEvent.VK_PAGE_UP: return KeyEvent.PAGE_UP_KEY;
            case java.awt.event.KeyEvent.VK_PAGE_DOWN: return KeyEvent.PAGE_DOWN_KEY;
            default: return 0;
        }
    }

    void keyPressed(java.awt.event.KeyEvent ae) {
        int mods = modifiers(ae);
        int code = ae.getKeyCode();
        boolean command = (mods & (MouseEvent.CONTROL_MASK | MouseEvent.META_MASK)) != 0
            && (mods & MouseEvent.ALT_MASK) == 0;
        if (command && ((code >= '0' && code <= '9') || (code >= 'A' && code <= 'Z'))) {
            ae.consume();
            final KeyEvent e = new KeyEvent(ae.getWhen(), KeyEvent.KEY_DOWN, Character.toLowerCase((char)code), mods);
            Application.deliver(e, new Runnable() {
                public void run() {
                    if (!blocked(focusedView) && !performKeyEquivalent((char)e.key)) {
                        sendKey(e);
                    }
                }
            });
            return;
        }
        int key = specialKey(code);
        if (key != 0) {
            ae.consume();
            deliverKey(new KeyEvent(ae.getWhen(), KeyEvent.KEY_DOWN, key, mods));
        }
    }

    void keyTyped(java.awt.event.KeyEvent ae) {
        char c = ae.getKeyChar();
        int mods = modifiers(ae);
        boolean command = (mods & (MouseEvent.CONTROL_MASK | MouseEvent.META_MASK)) != 0
            && (mods & MouseEvent.ALT_MASK) == 0;
        if (c >= 32 && c != 127 && c != java.awt.event.KeyEvent.CHAR_UNDEFINED && !command) {
            deliverKey(new KeyEvent(ae.getWhen(), KeyEvent.KEY_DOWN, c, mods));
        }
    }

    void deliverKey(final KeyEvent e) {
        Application.deliver(e, new Runnable() {
            public void run() {
                sendKey(e);
            }
        });
    }

    void sendKey(KeyEvent e) {
        View view = focusedView;
        if (view != null && view.rootView() == this && !blocked(view)) {
            view.keyDown(e);
        }
    }

    /** Sends the command of the enabled menu item with this key (this window's menu, else the main one). */
    boolean performKeyEquivalent(char key) {
        MenuView menuView = window == null ? null : window.menuView();
        Application app = Application.application();
        if (menuView == null && app != null && app.mainRootView() != null
            && app.mainRootView().window != null && app.modalView() == null) {
            menuView = app.mainRootView().window.menuView();
        }
        MenuItem item = menuView == null || menuView.menu() == null ? null : menuView.menu().itemForKey(key);
        if (item == null) {
            return false;
        }
        item.sendCommand();
        return true;
    }

    /** The AWT component hosting the root view: double-buffered, it paints the view tree. */
    final class Host extends Canvas implements MouseListener, MouseMotionListener, MouseWheelListener, KeyListener {
        BufferedImage buffer;

        Host() {
            setFocusable(true);
            setFocusTraversalKeysEnabled(false);
            addMouseListener(this);
            addMouseMotionListener(this);
            addMouseWheelListener(this);
            addKeyListener(this);
            addComponentListener(new ComponentAdapter() {
                public void componentResized(ComponentEvent e) {
                    hostResized(getWidth(), getHeight());
                }
            });
        }

        public void update(java.awt.Graphics g) {
            paint(g);
        }

        public void paint(java.awt.Graphics g) {
            int w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) {
                return;
            }
            Rectangle clip = g.getClipBounds();
            if (clip == null) {
                clip = new Rectangle(0, 0, w, h);
            }
            clip = clip.intersection(new Rectangle(0, 0, w, h));
            if (clip.isEmpty()) {
                return;
            }
            if (buffer == null || buffer.getWidth() < w || buffer.getHeight() < h) {
                buffer = new BufferedImage(Math.max(w, buffer == null ? 0 : buffer.getWidth()),
                    Math.max(h, buffer == null ? 0 : buffer.getHeight()), BufferedImage.TYPE_INT_RGB);
            }
            Graphics2D bg = buffer.createGraphics();
            bg.setClip(clip.x, clip.y, clip.width, clip.height);
            Graphics graphics = new Graphics(bg);
            Font font = Font.fontNamed("Helvetica", Font.PLAIN, 12);
            if (font != null) {
                graphics.setFont(font);
            }
            try {
                paintTree(graphics);
            } finally {
                bg.dispose();
                g.drawImage(buffer, clip.x, clip.y, clip.x + clip.width, clip.y + clip.height,
                    clip.x, clip.y, clip.x + clip.width, clip.y + clip.height, null);
            }
        }

        public void mousePressed(java.awt.event.MouseEvent e) {
            requestFocusInWindow();
            pressed(mouseEvent(e, MouseEvent.MOUSE_DOWN));
        }

        public void mouseReleased(java.awt.event.MouseEvent e) {
            released(mouseEvent(e, MouseEvent.MOUSE_UP));
        }

        public void mouseDragged(java.awt.event.MouseEvent e) {
            dragged(mouseEvent(e, MouseEvent.MOUSE_DRAGGED));
        }

        public void mouseMoved(java.awt.event.MouseEvent e) {
            moved(mouseEvent(e, MouseEvent.MOUSE_MOVED));
        }

        public void mouseEntered(java.awt.event.MouseEvent e) {
            if (!buttonDown) {
                moved(mouseEvent(e, MouseEvent.MOUSE_MOVED));
            }
        }

        public void mouseExited(java.awt.event.MouseEvent e) {
            exited(mouseEvent(e, MouseEvent.MOUSE_EXITED));
        }

        public void mouseClicked(java.awt.event.MouseEvent e) {
        }

        public void mouseWheelMoved(MouseWheelEvent e) {
            RootView.this.mouseWheelMoved(e);
        }

        public void keyPressed(java.awt.event.KeyEvent e) {
            RootView.this.keyPressed(e);
        }

        public void keyTyped(java.awt.event.KeyEvent e) {
            RootView.this.keyTyped(e);
        }

        public void keyReleased(java.awt.event.KeyEvent e) {
        }
    }

    void hostResized(int w, int h) {
        if (window != null) {
            window.contentResized(w, h);
        } else {
            setBounds(0, 0, w, h);
        }
    }
}
