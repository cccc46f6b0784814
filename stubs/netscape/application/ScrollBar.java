// Stand-in for Netscape IFC's netscape.application.ScrollBar, written on java.awt.
package netscape.application;

/**
 * A vertical or horizontal scroll bar of a ScrollGroup: an arrow at each end (one line per click,
 * repeated while held), a track (one page per click) and a knob sized to the visible part, which
 * can be dragged. It reads the content view's size and position each time it is drawn or used.
 */
public class ScrollBar extends View {
    static final int SIZE = 16;
    static final int LINE = 16;
    static final java.awt.Color TRACK = new java.awt.Color(170, 170, 170);

    final ScrollView scrollView;
    final boolean vertical;
    int part;
    int grabOffset;
    int lastPoint;
    javax.swing.Timer repeat;

    ScrollBar(ScrollView scrollView, boolean vertical) {
        super(0, 0, SIZE, SIZE);
        this.scrollView = scrollView;
        this.vertical = vertical;
    }

    int length() {
        return vertical ? height() : width();
    }

    int contentLength() {
        View c = scrollView.contentView;
        return c == null ? 0 : vertical ? c.height() : c.width();
    }

    int visibleLength() {
        return vertical ? scrollView.height() : scrollView.width();
    }

    int position() {
        View c = scrollView.contentView;
        return c == null ? 0 : -(vertical ? c.y() : c.x());
    }

    int maxPosition() {
        return Math.max(0, contentLength() - visibleLength());
    }

    int trackLength() {
        return Math.max(0, length() - 2 * SIZE);
    }

    int knobLength() {
        int track = trackLength();
        int content = contentLength();
        if (content <= 0 || maxPosition() == 0) {
            return track;
        }
        return Math.min(track, Math.max(10, (int) ((long) track * visibleLength() / content)));
    }

    int knobStart() {
        int max = maxPosition();
        return SIZE + (max == 0 ? 0 : (int) ((long) (trackLength() - knobLength()) * position() / max));
    }

    void scrollToPosition(int position) {
        View c = scrollView.contentView;
        if (c != null) {
            if (vertical) {
                scrollView.scrollTo(c.x(), -position);
            } else {
                scrollView.scrollTo(-position, c.y());
            }
        }
        setDirty(true);
    }

    /** One step of the part held down: a line or a page, pages stopping when the knob reaches the mouse. */
    void step() {
        int page = Math.max(LINE, visibleLength() - LINE);
        switch (part) {
            case 1: scrollToPosition(position() - LINE); break;
            case 2: scrollToPosition(position() + LINE); break;
            case 3:
                if (lastPoint < knobStart()) {
                    scrollToPosition(position() - page);
                }
                break;
            case 4:
                if (lastPoint >= knobStart() + knobLength()) {
                    scrollToPosition(position() + page);
                }
                break;
            default: break;
        }
    }

    public boolean mouseDown(MouseEvent event) {
        if (maxPosition() == 0) {
            return false;
        }
        int p = vertical ? event.y : event.x;
        lastPoint = p;
        if (p < SIZE) {
            part = 1;
        } else if (p >= length() - SIZE) {
            part = 2;
        } else if (p < knobStart()) {
            part = 3;
        } else if (p >= knobStart() + knobLength()) {
            part = 4;
        } else {
            part = 5;
            grabOffset = p - knobStart();
            return true;
        }
        step();
        if (repeat == null) {
            repeat = new javax.swing.Timer(50, new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    step();
                }
            });
            repeat.setInitialDelay(300);
        }
        repeat.restart();
        setDirty(true);
        return true;
    }

    public void mouseDragged(MouseEvent event) {
        lastPoint = vertical ? event.y : event.x;
        if (part == 5) {
            int room = trackLength() - knobLength();
            if (room > 0) {
                scrollToPosition((int) ((long) (lastPoint - grabOffset - SIZE) * maxPosition() / room));
            }
        }
    }

    public void mouseUp(MouseEvent event) {
        if (repeat != null) {
            repeat.stop();
        }
        part = 0;
        setDirty(true);
    }

    /** The mouse wheel over the bar scrolls by the rect's offset along the bar. */
    public void scrollRectToVisible(Rect aRect) {
        int d = vertical ? aRect.y : (aRect.x != 0 ? aRect.x : aRect.y);
        if (d != 0) {
            scrollToPosition(position() + d);
        }
    }

    public void drawView(Graphics g) {
        int w = width(), h = height();
        java.awt.Graphics2D a = g.awt();
        a.setColor(TRACK);
        a.fillRect(0, 0, w, h);
        boolean active = maxPosition() > 0;
        drawArrow(g, 0, 0, vertical ? 0 : 2, part == 1, active);
        drawArrow(g, vertical ? 0 : w - SIZE, vertical ? h - SIZE : 0, vertical ? 1 : 3, part == 2, active);
        if (active && trackLength() > 0) {
            int k = knobStart(), kl = knobLength();
            int x = vertical ? 0 : k, y = vertical ? k : 0;
            int kw = vertical ? SIZE : kl, kh = vertical ? kl : SIZE;
            g.setColor(Color.lightGray);
            g.fillRect(x, y, kw, kh);
            BezelBorder.raisedButtonBezel().drawInRect(g, x, y, kw, kh);
        }
    }

    /** An arrow button; direction 0 up, 1 down, 2 left, 3 right. */
    void drawArrow(Graphics g, int x, int y, int direction, boolean down, boolean active) {
        g.setColor(Color.lightGray);
        g.fillRect(x, y, SIZE, SIZE);
        if (down) {
            BezelBorder.drawLoweredButtonBezel(g, x, y, SIZE, SIZE);
        } else {
            BezelBorder.raisedButtonBezel().drawInRect(g, x, y, SIZE, SIZE);
        }
        int cx = x + SIZE / 2, cy = y + SIZE / 2;
        int[] xs, ys;
        if (direction == 0) {
            xs = new int[] {cx - 4, cx + 4, cx};
            ys = new int[] {cy + 2, cy + 2, cy - 3};
        } else if (direction == 1) {
            xs = new int[] {cx - 4, cx + 4, cx};
            ys = new int[] {cy - 2, cy - 2, cy + 3};
        } else if (direction == 2) {
            xs = new int[] {cx + 2, cx + 2, cx - 3};
            ys = new int[] {cy - 4, cy + 4, cy};
        } else {
            xs = new int[] {cx - 2, cx - 2, cx + 3};
            ys = new int[] {cy - 4, cy + 4, cy};
        }
        java.awt.Graphics2D a = g.awt();
        a.setColor(active ? java.awt.Color.black : java.awt.Color.gray);
        a.fillPolygon(xs, ys, 3);
    }
}
