package intuitive.optit;

import netscape.application.Point;

/**
 * Implementors must be View subclasses, because ToolTipManager casts every source to View.
 */
public interface ToolTipSource  {

    /**
        Returns the label to use for a tool tip
	originating in the receiver at the given point.  The point is
	relative to the receiver's origin.
    */
    public String labelForPoint (Point p);

    /**
        Returns the position of the upper left corner of the
	proposed tool tip location in the receiver's coordinates
    */
    public Point toolTipLocationForPoint (Point p);

}
