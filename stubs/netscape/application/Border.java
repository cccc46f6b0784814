// Stand-in for Netscape IFC's netscape.application.Border, written on java.awt.
package netscape.application;

/**
 * A frame drawn around a rect, with the margins it takes on each side.
 */
public abstract class Border {
    public Border() {
    }

    public abstract int leftMargin();

    public abstract int rightMargin();

    public abstract int topMargin();

    public abstract int bottomMargin();

    public abstract void drawInRect(Graphics g, int x, int y, int width, int height);

    public void drawInRect(Graphics g, Rect rect) {
        drawInRect(g, rect.x, rect.y, rect.width, rect.height);
    }

    /** Sets interiorRect to rect less the margins; both may be the same Rect. */
    public void computeInteriorRect(Rect rect, Rect interiorRect) {
        int left = leftMargin();
        int top = topMargin();

        interiorRect.setBounds(rect.x + left, rect.y + top,
            rect.width - left - rightMargin(), rect.height - top - bottomMargin());
    }
}
