// Stand-in for Netscape IFC's netscape.application.ScrollView, written on java.awt.
package netscape.application;

/**
 * The visible part of a ScrollGroup: it holds the content view and shows the part of it that the
 * content view's (zero or negative) origin brings inside. The area the content does not cover is
 * filled with the background color. The content view follows its resize instructions when the
 * scroll view is resized; a ListView content keeps the scroll view's width (at least).
 */
public class ScrollView extends View {
    ScrollGroup group;
    View contentView;
    Color backgroundColor = Color.white;

    ScrollView() {
        super();
        autoResizeSubviews = true;
    }

    ScrollView(ScrollGroup group) {
        this();
        this.group = group;
    }

    public Color backgroundColor() {
        return backgroundColor;
    }

    void setBackgroundColor(Color color) {
        backgroundColor = color;
        setDirty(true);
    }

    void setContentView(View view) {
        if (contentView != null && contentView.superview() == this) {
            contentView.removeFromSuperview();
        }
        contentView = view;
        if (view != null) {
            addSubview(view);
            scrollTo(view.x(), view.y());
        }
        setDirty(true);
    }

    /**
     * Moves the content view's origin to x, y (0 or negative: x = -100 shows the content from its
     * column 100), kept within the range that leaves no gap at the right or bottom.
     */
    public void scrollTo(int x, int y) {
        if (contentView == null) {
            return;
        }
        int minX = Math.min(0, width() - contentView.width());
        int minY = Math.min(0, height() - contentView.height());
        x = Math.max(minX, Math.min(0, x));
        y = Math.max(minY, Math.min(0, y));
        if (x != contentView.x() || y != contentView.y()) {
            contentView.moveTo(x, y);
            setDirty(true);
        }
    }

    /** aRect is in this view's coordinates: scrolls the content the least to bring it inside. */
    public void scrollRectToVisible(Rect aRect) {
        if (contentView == null || aRect == null) {
            return;
        }
        int dx = 0, dy = 0;
        if (aRect.x + aRect.width > width()) {
            dx = width() - (aRect.x + aRect.width);
        }
        if (aRect.x + dx < 0) {
            dx = -aRect.x;
        }
        if (aRect.y + aRect.height > height()) {
            dy = height() - (aRect.y + aRect.height);
        }
        if (aRect.y + dy < 0) {
            dy = -aRect.y;
        }
        if (dx != 0 || dy != 0) {
            scrollTo(contentView.x() + dx, contentView.y() + dy);
        }
    }

    /** The content view moved: the group and its scroll bars follow. */
    public void subviewDidMove(View aView) {
        super.subviewDidMove(aView);
        if (aView == contentView && group != null) {
            group.contentDidMove();
        }
    }

    public void didSizeBy(int deltaWidth, int deltaHeight) {
        super.didSizeBy(deltaWidth, deltaHeight);
        if (contentView instanceof ListView) {
            ((ListView) contentView).fitWidth();
        }
        if (contentView != null) {
            scrollTo(contentView.x(), contentView.y());
        }
    }

    public void drawView(Graphics g) {
        g.setColor(backgroundColor);
        g.fillRect(g.clipRect());
    }
}
