// Stand-in for Netscape IFC's netscape.application.ScrollGroup, written on java.awt.
package netscape.application;

/**
 * A scroll view holding a content view, with a vertical scroll bar at the right and a horizontal
 * one at the bottom, each shown never (0), always (1) or as needed (2, the default). The border
 * (a lowered bezel unless changed) surrounds the scroll view; the bars sit outside it and span the
 * group's height (width) less the other bar. The layout is done by layoutView, again whenever the
 * border, a display option or the content view's size changes.
 */
public class ScrollGroup extends View {
    static final int BAR = ScrollBar.SIZE;

    protected ScrollBar vertScrollBar;
    ScrollBar horizScrollBar;
    ScrollView scrollView;
    Border border = BezelBorder.loweredBezel();
    int vertDisplay = 2;
    int horizDisplay = 2;
    int knownWidth = -1, knownHeight = -1;

    public ScrollGroup() {
        this(0, 0, 0, 0);
    }

    public ScrollGroup(int x, int y, int width, int height) {
        super(x, y, width, height);
        scrollView = new ScrollView(this);
        vertScrollBar = new ScrollBar(scrollView, true);
        horizScrollBar = new ScrollBar(scrollView, false);
        addSubview(scrollView);
        layoutBars();
    }

    public ScrollView scrollView() {
        return scrollView;
    }

    public View contentView() {
        return scrollView.contentView;
    }

    public void setContentView(View aView) {
        scrollView.setContentView(aView);
        relayout();
    }

    public ScrollBar vertScrollBar() {
        return vertScrollBar;
    }

    /** 0 never, 1 always, 2 when the content is taller than the scroll view. */
    public void setVertScrollBarDisplay(int displayOption) {
        vertDisplay = displayOption;
        relayout();
    }

    /** 0 never, 1 always, 2 when the content is wider than the scroll view. */
    public void setHorizScrollBarDisplay(int displayOption) {
        horizDisplay = displayOption;
        relayout();
    }

    public void setBorder(Border border) {
        this.border = border;
        relayout();
    }

    /** The color shown where the content view does not cover the scroll view. */
    public void setBackgroundColor(Color color) {
        scrollView.setBackgroundColor(color);
    }

    public void layoutView(int deltaWidth, int deltaHeight) {
        super.layoutView(deltaWidth, deltaHeight);
        layoutBars();
    }

    /** Lays out again (through layoutView, so subclasses follow) until the content size holds still. */
    void relayout() {
        for (int i = 0; i < 3; i++) {
            layoutView(0, 0);
            if (contentSizeKnown()) {
                break;
            }
        }
        setDirty(true);
    }

    boolean contentSizeKnown() {
        View c = scrollView.contentView;
        return (c == null ? -1 : c.width()) == knownWidth && (c == null ? -1 : c.height()) == knownHeight;
    }

    void layoutBars() {
        View c = scrollView.contentView;
        knownWidth = c == null ? -1 : c.width();
        knownHeight = c == null ? -1 : c.height();
        int w = width(), h = height();
        int cw = Math.max(0, knownWidth), ch = Math.max(0, knownHeight);
        int mw = 0, mh = 0;
        if (border != null) {
            mw = border.leftMargin() + border.rightMargin();
            mh = border.topMargin() + border.bottomMargin();
        }
        boolean v = vertDisplay == 1, hz = horizDisplay == 1;
        for (int pass = 0; pass < 3; pass++) {
            int availW = w - mw - (v ? BAR : 0);
            int availH = h - mh - (hz ? BAR : 0);
            if (vertDisplay == 2) {
                v = ch > availH;
            }
            if (horizDisplay == 2) {
                hz = cw > availW;
            }
        }
        Rect area = new Rect(0, 0, Math.max(0, w - (v ? BAR : 0)), Math.max(0, h - (hz ? BAR : 0)));
        Rect inside = new Rect(area);
        if (border != null) {
            border.computeInteriorRect(area, inside);
        }
        scrollView.setBounds(inside.x, inside.y, Math.max(0, inside.width), Math.max(0, inside.height));
        vertScrollBar.setBounds(w - BAR, 0, BAR, Math.max(0, h - (hz ? BAR : 0)));
        horizScrollBar.setBounds(0, h - BAR, Math.max(0, w - (v ? BAR : 0)), BAR);
        show(vertScrollBar, v);
        show(horizScrollBar, hz);
        if (c != null) {
            scrollView.scrollTo(c.x(), c.y());
        }
        vertScrollBar.setDirty(true);
        horizScrollBar.setDirty(true);
    }

    void show(ScrollBar bar, boolean flag) {
        if (flag && bar.superview() != this) {
            addSubview(bar);
        } else if (!flag && bar.superview() == this) {
            bar.removeFromSuperview();
        }
    }

    /** The content view moved in the scroll view: subclasses hear it through subviewDidMove. */
    void contentDidMove() {
        vertScrollBar.setDirty(true);
        horizScrollBar.setDirty(true);
        subviewDidMove(scrollView.contentView);
    }

    public void drawView(Graphics g) {
        if (!contentSizeKnown()) {
            relayout();
        }
        g.setColor(Color.lightGray);
        g.fillRect(g.clipRect());
        if (border != null) {
            int w = width() - (vertScrollBar.superview() == this ? BAR : 0);
            int h = height() - (horizScrollBar.superview() == this ? BAR : 0);
            border.drawInRect(g, 0, 0, w, h);
        }
    }
}
