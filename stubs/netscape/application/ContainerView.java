// Stand-in for Netscape IFC's netscape.application.ContainerView, written on java.awt.
package netscape.application;

/**
 * A light gray box with a border (a lowered bezel unless changed), an optional title drawn over
 * the top of the border and an optional image centred inside. interiorRect() is the part inside
 * the border and below the title, where the project lays out its subviews.
 */
public class ContainerView extends View {
    Border border = BezelBorder.loweredBezel();
    String title;
    Font titleFont = Font.fontNamed("Helvetica", Font.PLAIN, 12);
    Image image;
    Color backgroundColor = Color.lightGray;

    public ContainerView() {
        super();
    }

    public ContainerView(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    public void setBorder(Border border) {
        this.border = border;
        setDirty(true);
    }

    public void setTitle(String title) {
        this.title = title;
        setDirty(true);
    }

    public void setImage(Image image) {
        this.image = image;
        setDirty(true);
    }

    void setBackgroundColor(Color color) {
        backgroundColor = color;
        setDirty(true);
    }

    boolean hasTitle() {
        return title != null && title.length() > 0;
    }

    /** Where the border is drawn: lowered to the middle of the title when there is one. */
    Rect borderRect() {
        Rect r = localBounds();
        if (hasTitle()) {
            int shift = titleFont.fontMetrics().stringHeight() / 2;
            r.y += shift;
            r.height -= shift;
        }
        return r;
    }

    public Rect interiorRect() {
        Rect r = borderRect();
        if (border != null) {
            border.computeInteriorRect(r, r);
        }
        if (hasTitle()) {
            int bottom = titleFont.fontMetrics().stringHeight() + 2;
            if (r.y < bottom) {
                r.height -= bottom - r.y;
                r.y = bottom;
            }
        }
        return r;
    }

    public void drawView(Graphics g) {
        if (backgroundColor != null) {
            g.setColor(backgroundColor);
            g.fillRect(0, 0, width(), height());
        }
        Rect b = borderRect();
        if (border != null) {
            border.drawInRect(g, b);
        }
        if (image != null) {
            Rect r = interiorRect();
            image.drawAt(g, r.x + (r.width - image.width()) / 2, r.y + (r.height - image.height()) / 2);
        }
        if (hasTitle()) {
            FontMetrics fm = titleFont.fontMetrics();
            int x = 8, w = fm.stringWidth(title);
            g.setColor(backgroundColor == null ? Color.lightGray : backgroundColor);
            g.fillRect(x - 2, 0, w + 4, fm.stringHeight());
            g.setFont(titleFont);
            g.setColor(Color.black);
            g.drawString(title, x, fm.ascent());
        }
    }
}
