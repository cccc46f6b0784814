// Stand-in for Netscape IFC's netscape.application.DrawingSequence, written on java.awt.
package netscape.application;

/**
 * An image that changes over time and reports to its owner. ImageSequence does the work; this
 * base draws nothing.
 */
public class DrawingSequence extends Image {
    DrawingSequenceOwner owner;

    DrawingSequence(DrawingSequenceOwner owner) {
        this.owner = owner;
    }

    public void drawAt(Graphics g, int x, int y) {
    }

    public int width() {
        return 0;
    }

    public int height() {
        return 0;
    }
}
