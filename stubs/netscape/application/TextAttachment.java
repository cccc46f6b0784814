// Stand-in for Netscape IFC's netscape.application.TextAttachment, written on java.awt.
package netscape.application;

/**
 * An object placed in a TextView's text as one character. The text view reserves width() x
 * height() for it on the line, calls drawInRect when it draws that area, and tells it when it
 * gets a place in the laid-out text (willBecomeVisibleWithBounds), when that place moves
 * (boundsDidChange) and when it leaves the text (willBecomeInvisible). Rects are in the text
 * view's coordinates.
 */
public class TextAttachment {
    private int width;
    private int height;
    private TextView owner;

    public TextAttachment() {
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public TextView owner() {
        return owner;
    }

    public void setOwner(TextView owner) {
        this.owner = owner;
    }

    public void drawInRect(Graphics g, Rect boundsRect) {
    }

    public void willBecomeVisibleWithBounds(Rect bounds) {
    }

    public void boundsDidChange(Rect bounds) {
    }

    public void willBecomeInvisible() {
    }
}
