// Stand-in for Netscape IFC's netscape.application.View, written on java.awt.
package netscape.application;

import netscape.util.Vector;

/**
 * A rectangle in a tree of views. The bounds are in the superview's coordinates. A view draws
 * itself in drawView, then its subviews in drawSubviews; repainting goes through the root view's
 * AWT component.
 *
 * Resize instructions (what changes when the superview is resized by dw, dh):
 * horizontal 0 the view keeps its x and width, 1 the x changes, 2 (WIDTH_CAN_CHANGE) the width
 * changes, 32 the view stays centred; vertical 4 the view keeps its y and height, 8 the y changes,
 * 16 (HEIGHT_CAN_CHANGE) the height changes, 64 the view stays centred. Subviews follow these only
 * when the superview has setAutoResizeSubviews(true).
 */
public class View {
    public static final int WIDTH_CAN_CHANGE = 2;
    public static final int HEIGHT_CAN_CHANGE = 16;
    static final int RIGHT_MARGIN_CAN_CHANGE = 0, LEFT_MARGIN_CAN_CHANGE = 1, CENTER_HORIZ = 32;
    static final int BOTTOM_MARGIN_CAN_CHANGE = 4, TOP_MARGIN_CAN_CHANGE = 8, CENTER_VERT = 64;

    View superview;
    Vector subviews = new Vector();
    int x, y, width, height;
    int horizResizeInstruction = RIGHT_MARGIN_CAN_CHANGE;
    int vertResizeInstruction = BOTTOM_MARGIN_CAN_CHANGE;
    boolean autoResizeSubviews;

    public View() {
    }

    public View(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    // --- hierarchy ---

    public void addSubview(View aView) {
        insertSubview(aView);
    }

    void insertSubview(View aView) {
        if (aView == null || aView == this) {
            return;
        }
        if (aView.superview != null) {
            aView.removeFromSuperview();
        }
        subviews.insertElementAt(aView, indexForNewSubview(aView));
        aView.superview = this;
        if (isInViewHierarchy()) {
            aView.notifyAdded(aView);
        }
        aView.setDirty(true);
    }

    /** Where a new subview goes in the subview list (drawn in order, last on top). */
    int indexForNewSubview(View aView) {
        return subviews.count();
    }

    void notifyAdded(View addedView) {
        ancestorWasAddedToViewHierarchy(addedView);
        for (int i = 0; i < subviews.count(); i++) {
            ((View)subviews.elementAt(i)).notifyAdded(addedView);
        }
    }

    public void removeFromSuperview() {
        View sv = superview;
        if (sv == null) {
            return;
        }
        if (isInViewHierarchy()) {
            sv.addDirtyRect(bounds());
            rootView().viewWillBeRemoved(this);
        }
        int index = sv.subviews.indexOfIdentical(this);
        if (index >= 0) {
            sv.subviews.removeElementAt(index);
        }
        superview = null;
    }

    public View superview() {
        return superview;
    }

    /** The subviews, bottom first (the list itself: clone it before changing the hierarchy). */
    public Vector subviews() {
        return subviews;
    }

    /**
     * The root view above this view; for the content of an internal window that is not shown,
     * the root view given to the window.
     */
    public RootView rootView() {
        View top = this;
        while (top.superview != null) {
            top = top.superview;
        }
        if (top instanceof RootView) {
            return (RootView)top;
        }
        if (top instanceof InternalWindow) {
            return ((InternalWindow)top).root;
        }
        return null;
    }

    /** True when the view is under the root view of a window. */
    public boolean isInViewHierarchy() {
        View top = this;
        while (top.superview != null) {
            top = top.superview;
        }
        return top instanceof RootView;
    }

    boolean isDescendantOf(View view) {
        for (View v = this; v != null; v = v.superview) {
            if (v == view) {
                return true;
            }
        }
        return false;
    }

    /** Called on every view of a subtree added to a view that is in a window. */
    protected void ancestorWasAddedToViewHierarchy(View addedView) {
    }

    // --- geometry ---

    public Rect bounds() {
        return new Rect(x, y, width, height);
    }

    public Rect localBounds() {
        return new Rect(0, 0, width, height);
    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /** Moves and sizes the view; a new size calls didSizeBy, a new origin the superview's subviewDidMove. */
    public void setBounds(int x, int y, int width, int height) {
        int dw = width - this.width;
        int dh = height - this.height;
        boolean moved = x != this.x || y != this.y;
        if (!moved && dw == 0 && dh == 0) {
            return;
        }
        if (superview != null) {
            superview.addDirtyRect(bounds());
        }
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        if (dw != 0 || dh != 0) {
            didSizeBy(dw, dh);
        }
        if (moved && superview != null) {
            superview.subviewDidMove(this);
        }
        setDirty(true);
    }

    public void setBounds(Rect rect) {
        setBounds(rect.x, rect.y, rect.width, rect.height);
    }

    public void moveTo(int x, int y) {
        setBounds(x, y, width, height);
    }

    public void sizeTo(int width, int height) {
        setBounds(x, y, width, height);
    }

    /** The smallest size the view wants; by default its current size. */
    public Size minSize() {
        return new Size(width, height);
    }

    public void sizeToMinSize() {
        Size size = minSize();
        if (size != null) {
            sizeTo(size.width, size.height);
        }
    }

    /** Called after the view's size changed; lays out the subviews with layoutView. */
    public void didSizeBy(int deltaWidth, int deltaHeight) {
        layoutView(deltaWidth, deltaHeight);
    }

    /** Resizes the subviews by their resize instructions when setAutoResizeSubviews(true). */
    public void layoutView(int deltaWidth, int deltaHeight) {
        if (!autoResizeSubviews || (deltaWidth == 0 && deltaHeight == 0)) {
            return;
        }
        Object[] list = new Object[subviews.count()];
        subviews.copyInto(list);
        for (int i = 0; i < list.length; i++) {
            ((View)list[i]).superviewSizedBy(deltaWidth, deltaHeight);
        }
    }

    void superviewSizedBy(int dw, int dh) {
        int nx = x, ny = y, nw = width, nh = height;
        switch (horizResizeInstruction) {
            case LEFT_MARGIN_CAN_CHANGE: nx += dw; break;
            case WIDTH_CAN_CHANGE: nw += dw; break;
            case CENTER_HORIZ: nx = x + dw / 2; break;
            default: break;
        }
        switch (vertResizeInstruction) {
            case TOP_MARGIN_CAN_CHANGE: ny += dh; break;
            case HEIGHT_CAN_CHANGE: nh += dh; break;
            case CENTER_VERT: ny = y + dh / 2; break;
            default: break;
        }
        setBounds(nx, ny, nw, nh);
    }

    /** Called when a subview's origin changed. */
    public void subviewDidMove(View aView) {
    }

    public void setAutoResizeSubviews(boolean flag) {
        autoResizeSubviews = flag;
    }

    public void setHorizResizeInstruction(int instruction) {
        horizResizeInstruction = instruction;
    }

    public void setVertResizeInstruction(int instruction) {
        vertResizeInstruction = instruction;
    }

    // --- coordinates ---

    /** The view's origin in the coordinates of its top view (the root view when in a window). */
    Point absoluteOrigin() {
        Point p = new Point();
        for (View v = this; v != null; v = v.superview) {
            p.x += v.x;
            p.y += v.y;
        }
        return p;
    }

    /** Converts a point to otherView's coordinates (the root view's when otherView is null). */
    public void convertPointToView(View otherView, Point sourcePoint, Point destPoint) {
        Point from = absoluteOrigin();
        Point to = otherView == null ? new Point() : otherView.absoluteOrigin();
        destPoint.x = sourcePoint.x + from.x - to.x;
        destPoint.y = sourcePoint.y + from.y - to.y;
    }

    public Point convertPointToView(View otherView, Point sourcePoint) {
        Point p = new Point();
        convertPointToView(otherView, sourcePoint, p);
        return p;
    }

    public void convertRectToView(View otherView, Rect sourceRect, Rect destRect) {
        Point p = convertPointToView(otherView, new Point(sourceRect.x, sourceRect.y));
        destRect.setBounds(p.x, p.y, sourceRect.width, sourceRect.height);
    }

    /** The part of the view's local bounds that its superviews do not clip away. */
    public void computeVisibleRect(Rect visibleRect) {
        Rect visible = localBounds();
        int ox = 0, oy = 0;
        for (View v = this; v.superview != null; v = v.superview) {
            ox -= v.x;
            oy -= v.y;
            visible.intersectWith(new Rect(ox, oy, v.superview.width, v.superview.height));
        }
        visibleRect.setBounds(visible);
    }

    public boolean containsPointInVisibleRect(int x, int y) {
        Rect visible = new Rect();
        computeVisibleRect(visible);
        return visible.contains(x, y);
    }

    /** Hands the rect, in the superview's coordinates, up to the superview (a scroll view scrolls). */
    public void scrollRectToVisible(Rect aRect) {
        if (superview != null && aRect != null) {
            superview.scrollRectToVisible(new Rect(aRect.x + x, aRect.y + y, aRect.width, aRect.height));
        }
    }

    // --- drawing ---

    /** Does nothing: the root view's component is double-buffered. */
    public void setBuffered(boolean flag) {
    }

    public boolean isTransparent() {
        return false;
    }

    /** With true, the whole view is repainted soon. */
    public void setDirty(boolean flag) {
        if (flag) {
            addDirtyRect(null);
        }
    }

    /** Repaints soon the rect (in the view's coordinates; null for all of it). Any thread. */
    public void addDirtyRect(Rect rect) {
        Rect r = visibleRootRect(rect);
        if (r != null) {
            rootView().repaintRect(r);
        }
    }

    /** Repaints the view now when on the UI thread, else soon. */
    public void draw() {
        Rect r = visibleRootRect(null);
        if (r != null) {
            rootView().paintRect(r);
        }
    }

    /** The visible part of the rect in root view coordinates; null when nothing shows. */
    Rect visibleRootRect(Rect rect) {
        if (!isInViewHierarchy()) {
            return null;
        }
        Rect r = new Rect();
        computeVisibleRect(r);
        if (rect != null) {
            r.intersectWith(rect);
        }
        if (r.isEmpty()) {
            return null;
        }
        convertRectToView(null, r, r);
        return r;
    }

    /** Draws the view itself; g is translated to the view and clipped to what needs drawing. */
    public void drawView(Graphics g) {
    }

    /** Draws each subview in turn whose bounds meet the clip. */
    public void drawSubviews(Graphics g) {
        Rect clip = g.clipRect();
        Object[] list = new Object[subviews.count()];
        subviews.copyInto(list);
        for (int i = 0; i < list.length; i++) {
            View v = (View)list[i];
            if (v.width > 0 && v.height > 0 && clip.intersects(v.bounds())) {
                Graphics child = g.createChild(v.x, v.y, v.width, v.height);
                try {
                    v.paintTree(child);
                } finally {
                    child.dispose();
                }
            }
        }
    }

    void paintTree(Graphics g) {
        drawView(g);
        drawSubviews(g);
    }

    // --- events ---

    /** The deepest view at the point (in this view's coordinates), null if outside. */
    public View viewForMouse(int x, int y) {
        for (int i = subviews.count() - 1; i >= 0; i--) {
            View v = (View)subviews.elementAt(i);
            if (v.bounds().contains(x, y)) {
                View hit = v.viewForMouse(x - v.x, y - v.y);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return localBounds().contains(x, y) ? this : null;
    }

    /** Returning true makes this view receive the mouseDragged events and the mouseUp. */
    public boolean mouseDown(MouseEvent event) {
        return false;
    }

    public void mouseDragged(MouseEvent event) {
    }

    public void mouseUp(MouseEvent event) {
    }

    public void mouseEntered(MouseEvent event) {
    }

    public void mouseMoved(MouseEvent event) {
    }

    public void mouseExited(MouseEvent event) {
    }

    /** The cursor over the point: java.awt.Cursor types (0 arrow, 3 wait, 8 and 11 resize, 12 hand). */
    public int cursorForPoint(int x, int y) {
        return 0;
    }

    /** True to receive mouseDragged events repeatedly while the mouse is dragged outside. */
    public boolean wantsAutoscrollEvents() {
        return false;
    }

    /** Makes this view the focused view of its root view. */
    public void setFocusedView() {
        RootView root = rootView();
        if (root != null) {
            root.setFocusedView(this);
        }
    }

    /** A key typed while this view has the focus. */
    void keyDown(KeyEvent event) {
    }

    void startFocus() {
    }

    void stopFocus() {
    }
}
