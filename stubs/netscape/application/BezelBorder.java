// Stand-in for Netscape IFC's netscape.application.BezelBorder, written on java.awt.
package netscape.application;

/**
 * A 3-D bevel two pixels wide in grays: lowered (a sunken field: dark top and left, light bottom
 * and right) or raised (a button: light top and left, dark bottom and right).
 */
public class BezelBorder extends Border {
    private static final BezelBorder lowered = new BezelBorder(false);
    private static final BezelBorder raised = new BezelBorder(true);

    private final boolean isRaised;

    private BezelBorder(boolean isRaised) {
        this.isRaised = isRaised;
    }

    public static Border loweredBezel() {
        return lowered;
    }

    public static Border raisedButtonBezel() {
        return raised;
    }

    /** The bevel of a pushed-in button: black and gray at top and left, white at bottom and right. */
    public static void drawLoweredButtonBezel(Graphics g, int x, int y, int width, int height) {
        drawBevel(g, x, y, width, height, Color.black, Color.gray, Color.lightGray, Color.white);
    }

    public int leftMargin() {
        return 2;
    }

    public int rightMargin() {
        return 2;
    }

    public int topMargin() {
        return 2;
    }

    public int bottomMargin() {
        return 2;
    }

    public void drawInRect(Graphics g, int x, int y, int width, int height) {
        if (isRaised) {
            drawBevel(g, x, y, width, height, Color.white, Color.lightGray, Color.gray, Color.black);
        } else {
            drawBevel(g, x, y, width, height, Color.gray, Color.black, Color.lightGray, Color.white);
        }
    }

    /** Outer and inner lines at top and left, then inner and outer lines at bottom and right. */
    private static void drawBevel(Graphics g, int x, int y, int width, int height,
                                  Color outerTopLeft, Color innerTopLeft,
                                  Color innerBottomRight, Color outerBottomRight) {
        g.setColor(outerTopLeft);
        g.fillRect(x, y, width - 1, 1);
        g.fillRect(x, y, 1, height - 1);
        g.setColor(innerTopLeft);
        g.fillRect(x + 1, y + 1, width - 3, 1);
        g.fillRect(x + 1, y + 1, 1, height - 3);
        g.setColor(innerBottomRight);
        g.fillRect(x + 1, y + height - 2, width - 2, 1);
        g.fillRect(x + width - 2, y + 1, 1, height - 2);
        g.setColor(outerBottomRight);
        g.fillRect(x, y + height - 1, width, 1);
        g.fillRect(x + width - 1, y, 1, height);
    }
}
