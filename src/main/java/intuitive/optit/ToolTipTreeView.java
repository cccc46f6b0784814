/*
 * Tree view that can act as a tool tip source. A label is produced only when a source object is
 * set and the point lies inside a line's drawn rectangle; the text then comes from that source for
 * the path at the point. The tip is placed at the bottom right corner of that line's drawn
 * rectangle, and this location is cached per line index.
 */
package intuitive.optit;

import intuitive.table.TreeView;

import netscape.application.Point;
import netscape.application.Range;
import netscape.application.Rect;

public class ToolTipTreeView
extends TreeView
implements ToolTipSource
{

    ToolTipTreeViewSource	source;
    Point			lastPoint;
    int				lastIndex;

    public
    ToolTipTreeView ()
    {
	// -1 marks that no line's tip location has been computed yet.
	lastIndex = -1;
    }

    public void
    setToolTipTreeViewSource (ToolTipTreeViewSource newSource)
    {
	source = newSource;
    }

    public ToolTipTreeViewSource
    toolTipTreeViewSource ()
    {
	return source;
    }

    public String labelForPoint (Point p)
    {
	String	toRet;
	Range	lineRange;

	toRet = null;

	if (source != null) {
	    lineRange = lineRangeForRect(new Rect(p.x, p.y, 1, 1));
	    if (lineRange.index >= 0 && lineRange.index < lineCount()) {
		// Make sure the point is inside the drawn line,
		// not just next to it.
		if (drawnRectForLine(lineRange.index).contains(p)) {
		    toRet = source.toolTipLabelForPath(this, pathForPoint(p));
		}
	    }
	}

	return toRet;
    }

    public Point toolTipLocationForPoint (Point p)
    {
	Range	lineRange;
	Rect	r;

	lineRange = lineRangeForRect(new Rect(p.x, p.y, 1, 1));
	// The corner is recomputed only when the point moves onto another line; otherwise the same
	// cached Point object is returned again.
	if (lineRange.index != lastIndex) {
	    lastIndex = lineRange.index;
	    r = drawnRectForLine(lineRange.index);
	    lastPoint = new Point(r.x + r.width, r.y + r.height);
	}

	return lastPoint;
    }

}

// end of ToolTipTreeView.java
