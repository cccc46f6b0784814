// Stand-in for Netscape IFC's netscape.application.MouseEvent, written on java.awt.
package netscape.application;

/**
 * A mouse event. x and y are in the coordinates of the view that receives it (the root view's in
 * Application.willProcessEvent/didProcessEvent).
 */
public class MouseEvent extends Event {
    public static final int MOUSE_DOWN = -1, MOUSE_DRAGGED = -2, MOUSE_UP = -3,
        MOUSE_ENTERED = -4, MOUSE_MOVED = -5, MOUSE_EXITED = -6;
    public static final int SHIFT_MASK = 1, CONTROL_MASK = 2, META_MASK = 4, ALT_MASK = 8;

    public int x;
    public int y;
    int modifiers;
    int clickCount = 1;
    RootView rootView;

    MouseEvent() {
    }

    public MouseEvent(long timeStamp, int type, int x, int y, int modifiers) {
        super(timeStamp);
        this.type = type;
        this.x = x;
        this.y = y;
        this.modifiers = modifiers;
    }

    public int clickCount() {
        return clickCount;
    }

    public int modifiers() {
        return modifiers;
    }

    public RootView rootView() {
        return rootView;
    }

    void setClickCount(int count) {
        clickCount = count;
    }

    void setRootView(RootView rootView) {
        this.rootView = rootView;
    }

    /** The same event at another point (for a view's coordinates). */
    MouseEvent copyAt(int x, int y) {
        MouseEvent e = new MouseEvent(timeStamp, type, x, y, modifiers);
        e.clickCount = clickCount;
        e.rootView = rootView;
        return e;
    }
}
