// Stand-in for Netscape IFC's netscape.application.LineBorder, written on java.awt.
package netscape.application;

/**
 * A one-pixel line around the rect.
 */
public class LineBorder extends Border {
    private static final LineBorder black = new LineBorder(Color.black);

    private final Color color;

    private LineBorder(Color color) {
        this.color = color;
    }

    public static Border blackLine() {
        return black;
    }

    public int leftMargin() {
        return 1;
    }

    public int rightMargin() {
        return 1;
    }

    public int topMargin() {
        return 1;
    }

    public int bottomMargin() {
        return 1;
    }

    public void drawInRect(Graphics g, int x, int y, int width, int height) {
        g.setColor(color);
        g.fillRect(x, y, width, 1);
        g.fillRect(x, y + height - 1, width, 1);
        g.fillRect(x, y, 1, height);
        g.fillRect(x + width - 1, y, 1, height);
    }
}
