// Stand-in for Netscape IFC's netscape.application.EmptyBorder, written on java.awt.
package netscape.application;

/**
 * A border with no margins that draws nothing.
 */
public class EmptyBorder extends Border {
    public EmptyBorder() {
    }

    public int leftMargin() {
        return 0;
    }

    public int rightMargin() {
        return 0;
    }

    public int topMargin() {
        return 0;
    }

    public int bottomMargin() {
        return 0;
    }

    public void drawInRect(Graphics g, int x, int y, int width, int height) {
    }
}
