/*
 * Draws a thread's activity across the profile as a row of 4×4 squares, one square per 5-pixel
 * column. Green marks mostly active samples, red mostly idle and gray samples with no data. The
 * usage pattern is read as triples of state, start sample and sample count, and sampleCount from
 * setSampleCount sets how many samples span the row. Group rows draw nothing, except the "system"
 * group shown in a tree view, whose row holds the legend and the profile duration instead.
 */
package intuitive.optit.profiler;

import intuitive.optit.TreeCombo;
import intuitive.table.Renderer;
import intuitive.table.TreeView;

import netscape.application.Color;
import netscape.application.Font;
import netscape.application.FontMetrics;
import netscape.application.Graphics;
import netscape.application.Rect;
import netscape.application.View;

class ThreadActivityRenderer implements Renderer
{
int sampleCount;
int samplePeriod;
int profileDuration;
static final Color busyColor = new Color(12, 206, 6);
static final Color idleColor = new Color(206, 11, 4);
static final Color ghostColor = Color.lightGray;
static Color selectionColor = new Color(0, 0, 128);
Font smallFont = new Font(Font.fontNamed("Helvetica", 0, 12).name(), 0, 10);
FontMetrics smallFontMetrics = smallFont.fontMetrics();
/**
 * Text height is measured once and used to centre every legend string vertically in the row.
 */
int smallFontHeight = smallFontMetrics.stringSize("made OptimizeIt").height;

public ThreadActivityRenderer()
{
	super();
}

public void setSampleCount(int count)
{
	sampleCount = count;
}

public void setSamplePeriod(int p)
{
	samplePeriod = p;
}

public void setProfileDuration(int duration)
{
	profileDuration = duration;
}

public void renderObject(Graphics g, Object value, Rect r, View view, boolean selected)
{
	// Special case for the "system" group: draw the legend here.
	ThreadInfo ti = (ThreadInfo) value;
	
	if (ti.isGroup() == true) {
		if ((ti.strippedName().equals("system")) && (view instanceof TreeView)) {
			Rect rr = new Rect(r);
			// The background fill is inset by one pixel at the top and the bottom of the row.
			rr.y++;
			rr.height = rr.height - 2;
			// Purge the row background
			if (selected == true) {
				g.setColor(selectionColor);
			} else if ((view instanceof TreeCombo) && (((TreeCombo) view).isEnabled() == false)) {
				g.setColor(Color.lightGray);
			} else {
				g.setColor(Color.white);
			}
			g.fillRect(rr);
			
			// Draw the legend
			rr.y = r.y + r.height - 5 - 5;
			rr.height = 4;
			if (selected == true) {
				g.setColor(Color.white);
			} else {
				g.setColor(Color.black);
			}
			rr.x = r.x;
			g.setFont(smallFont);
			// Baseline is the row bottom minus half the spare height minus the descent. For
			// example, r.y 0, height 20 and text height 12 give 20 - 4 - descent.
			g.drawString("0", rr.x, r.y + r.height - (r.height - smallFontHeight) / 2 - smallFontMetrics.descent());
			rr.x += 50;
			// Draw the label
			g.drawString("idle thread:",
				rr.x,
				r.y + r.height - (r.height - smallFontHeight) / 2 - smallFontMetrics.descent());
			rr.x += smallFontMetrics.stringWidth("idle thread:") + 4;
			// Draw a little square
			rr.height = 4;
			rr.width = 4;
			rr.y = r.y + (r.height - 4) / 2 + 1;
			g.setColor(idleColor);
			g.fillRect(rr);
			rr.x += 10;
			
			// Draw the label
			if (selected == true) {
				g.setColor(Color.white);
			} else {
				g.setColor(Color.black);
			}
			g.drawString("active thread:",
				rr.x,
				r.y + r.height - (r.height - smallFontHeight) / 2 - smallFontMetrics.descent());
			rr.x += smallFontMetrics.stringWidth("active thread:") + 4;
			// Draw a little square
			rr.height = 4;
			rr.width = 4;
			rr.y = r.y + (r.height - 4) / 2 + 1;
			g.setColor(busyColor);
			g.fillRect(rr);
			rr.x += 10;
			if (selected == true) {
				g.setColor(Color.white);
			} else {
				g.setColor(Color.black);
			}
				String	durStr = String.valueOf(profileDuration) + " ms";
				// The duration is right-aligned, 2 pixels in from the row's right edge.
				rr.x = r.x + r.width - smallFontMetrics.stringWidth(durStr) - 2;
				g.drawString(	durStr,
							rr.x,
							r.y + r.height - (r.height - smallFontHeight) / 2 - smallFontMetrics.descent());
			return;
		}
		// Group rows other than "system" draw nothing at all, not even a background.
		return;
	}
	
	Rect rr = new Rect(r);
	Rect clipR = new Rect();
	
	// Purge the row background
	rr.y++;
	rr.height = rr.height - 2;
	if (selected == true) {
		g.setColor(selectionColor);
	} else if ((view instanceof TreeCombo) && (((TreeCombo) view).isEnabled() == false)) {
		g.setColor(Color.lightGray);
	} else {
		g.setColor(Color.white);
	}
	g.fillRect(rr);
	
	// Render the pattern
	int[] usagePattern = ti.usagePattern();
	
	// A thread with no pattern shows only its background.
	if (usagePattern == null)
		return;
	
	// The range scan position carries over from one sample to the next
	int rangeIndex = 0;
	int columnWidth = 5;	// One column every five pixels
	int columnCount = rr.width / columnWidth;
	// For example, a 200-pixel row gives 40 columns; with 1000 samples each column covers 25
	// samples.
	double rIncrement = ((double) sampleCount) / columnCount;

	// Squares are 4 pixels high and centred vertically in the row.
	clipR.y = r.y + (r.height - 4) / 2;
	clipR.height = 4;
	clipR.width = 4;
	for (int columni = 0, lastColumnStatus = -2;
		columni < columnCount;
		columni++) {
		int	columnStatus,
			iStart,
			iEnd,
			iBusy,
			iIdle,
			iGhost;
		
		iStart = (int) Math.rint(columni * rIncrement);
		// A column spans rounded start to rounded start plus the increment, inclusive, so
		// neighbouring columns share their boundary sample (column 1 covers 25 to 50).
		iEnd = (int) Math.rint(iStart + rIncrement);
		for (iBusy = 0, iIdle = 0, iGhost = 0;
			iStart <= iEnd;
			iStart++) {
			int	stateIndex = -1;
			
			// Skips triples that start at or before the sample. It breaks on the range that
			// contains the sample, leaving rangeIndex there for the next sample. A sample in a gap
			// between ranges, or past the last range, keeps state -1.
			for (;
				(rangeIndex <= usagePattern.length - 3) &&
					(iStart >= usagePattern[rangeIndex + 1]);
				rangeIndex += 3) {
				if ((iStart >= usagePattern[rangeIndex + 1]) &&
					(iStart < usagePattern[rangeIndex + 1] +
							usagePattern[rangeIndex + 2])) {
					stateIndex = usagePattern[rangeIndex];
					break;
				}
			}
			// State 0 counts as busy, any other state as idle, and no matching range counts as
			// ghost.
			if (stateIndex == -1) {
				iGhost++;
			} else if (stateIndex == 0) {
				iBusy++;
			} else {
				iIdle++;
			}
		}
		
		// Smooths against the previous column. After a ghost column, any real sample drops the
		// ghost count; after an idle column, any busy sample drops the idle count; after a busy
		// column nothing changes.
		switch (lastColumnStatus) {
			case -2:	// First time
				break;
			case -1:	// Last was ghost
				if ((iIdle > 0) || (iBusy > 0))
					iGhost = 0;
				break;
			case 0:
				break;
			default:
				if (iBusy > 0)
					iIdle = 0;
				break;
		}
		
		// Ghost wins only when its count is strictly above both others. Busy wins when it is
		// nonzero and at least idle, so busy 3, idle 3, ghost 2 draws green; anything else is
		// idle.
		if (iGhost > iBusy) {
			if (iGhost > iIdle)
				columnStatus = -1;
			else
				columnStatus = 2;
		} else if ((iBusy > 0) && (iBusy >= iIdle))
			columnStatus = 0;
		else
			columnStatus = 2;
		
		clipR.x = r.x + columni * columnWidth;
		
		switch (columnStatus) {
			case -1:
				g.setColor(ghostColor);
				break;
			case 0:
				g.setColor(busyColor);
				break;
			default:
				g.setColor(idleColor);
			break;
		}
		g.fillRect(clipR.x,
			clipR.y,
			clipR.width,
			clipR.height);
		
		lastColumnStatus = columnStatus;
	}
}

public boolean isOpaque()
{
	return true;
}
}
