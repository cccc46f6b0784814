// Stand-in for Netscape IFC's netscape.application.Image, written on java.awt.
package netscape.application;

/**
 * Something of a fixed size that draws itself at a point.
 */
public abstract class Image {
    Image() {
    }

    public abstract void drawAt(Graphics g, int x, int y);

    public abstract int width();

    public abstract int height();
}
