/*
 * Renders a thread tree row as its stripped name, in bold for groups and in plain text for
 * threads. A selected row is drawn over a selection-colored band.
 */
package intuitive.optit.profiler;

import intuitive.optit.StringRenderer;

import netscape.application.Color;
import netscape.application.Font;
import netscape.application.Graphics;
import netscape.application.Rect;
import netscape.application.View;

class ThreadRenderer extends StringRenderer
{
static Color selectionColor = new Color(0, 0, 128);
Font font = new Font("Helvetica", 0, 12);
Font boldFont = new Font("Helvetica", 1, 12);

public ThreadRenderer()
{
	super();
}

public String stringForObject(Object value)
{
	return ((ThreadInfo) value).strippedName();
}

public void renderObject(Graphics g, Object value, Rect r, View v, boolean selected)
{
	if (((ThreadInfo) value).isGroup() == true) {
		setFont(boldFont);
	} else {
		setFont(font);
	}
	// Purge the row background
	if (selected == true) {
		Rect clipR = new Rect(r);

		clipR.y++;
		clipR.height = clipR.height - 2;
		// The band starts at the cell's left edge and is as wide as the whole view.
		clipR.width = v.width();
		g.setColor(selectionColor);
		g.fillRect(clipR);
	}
	// The font is chosen before delegating, so StringRenderer draws the name with it.
	super.renderObject(g, value, r, v, selected);
}

public boolean isOpaque()
{
	return true;
}
}
