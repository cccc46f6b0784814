// Stand-in for Netscape IFC's netscape.application.DrawingSequenceOwner, written on java.awt.
package netscape.application;

/**
 * Told on the UI thread when a drawing sequence shows another frame or has played to its end.
 */
public interface DrawingSequenceOwner {
    public abstract void drawingSequenceFrameChanged(DrawingSequence aSequence);

    public abstract void drawingSequenceCompleted(DrawingSequence aSequence);
}
