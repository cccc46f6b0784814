/*
 * Draws one table cell for a class's instance count: the count as text in the left 60 pixels, then
 * a bar across the rest whose length is the count divided by scale, shaded from a red ramp by how
 * full it is, plus a 2-pixel black tick at the marked count. The constructor builds the ramp once,
 * setScaleToMatchValue moves the full-bar value, and renderObject reads that value on every paint.
 */
package intuitive.optit.profiler;

import intuitive.optit.OptIt;
import intuitive.table.Renderer;

import netscape.application.Color;
import netscape.application.Font;
import netscape.application.FontMetrics;
import netscape.application.Graphics;
import netscape.application.Rect;
import netscape.application.View;

public class InstanceCountRenderer implements Renderer
{
	/**
	 * Instance count that maps to a bar spanning the full width right of the text column.
	 */
	int	scale = 100;
	int stringHeight;

	Font font = Font.fontNamed("Helvetica", 0, 12);
	FontMetrics fm = font.fontMetrics();
	/**
	 * Measured once from a sample string and used to centre the count text vertically.
	 */
	int fontHeight = fm.stringSize("Hi Dana").height;
	Color reds[];
	int redCount;

	public InstanceCountRenderer()
	{
		if(!OptIt.isRunningOn8BitPseudo())
		{
			// Eleven shades from 55 to 255 in steps of 20; 8-bit pseudo-colour displays get five
			// fixed shades instead.
			redCount = 11;
			reds = new Color[redCount];

			for(int i=0; i<redCount; i++)
			{
				reds[i] = new Color(55+i*20, 0, 0);
			}
		}
		else
		{
			redCount = 5;

			reds = new Color[5];

			reds[0] = new Color(0x33, 0x00, 0x00);
			reds[1] = new Color(0x66, 0x00, 0x00);
			reds[2] = new Color(0x99, 0x00, 0x00);
			reds[3] = new Color(0xcc, 0x00, 0x00);
			reds[4] = new Color(0xff, 0x00, 0x00);
		}
	}

	public boolean setScaleToMatchValue(int value)
	{
		int newScale;

		// Rounds up to the next multiple of 100 above value, e.g. 250 gives 300 and 300 gives 400.
		// The current scale is kept while it lies between newScale and 125% of it, so small swings
		// don't rescale; true means the scale changed.
		newScale = ((int)Math.floor(value/100.0)+1) * 100;

		if(!(scale <= (int)Math.floor(newScale*1.25) && scale>=newScale))
		{
			scale = newScale;
			
			return true;
		}

		return false;
	}

	public int scale()
	{
		return(scale);
	}

	public void renderObject(Graphics g, Object obj, Rect r, View dataSource, boolean selected)
	{
		InstanceCountInfo ii = (InstanceCountInfo)obj;
		int maxIndex = redCount-1;
		double fillRatio = ii.instanceCount()/(double)scale;
		// The +1 gives any positive count at least one pixel; counts of zero or less are set to
		// width 0 just below.
		Rect bar = new Rect(r.x+60, r.y+3, (int)Math.rint( (r.width-60) * fillRatio )+1, r.height-6);
		int colorIndex;

		if(ii.instanceCount()<=0)
		{
			bar.width = 0;
		}

		bar.intersectWith(g.clipRect());
	
		if(!bar.isEmpty())
		{
			// With 11 shades and a ratio of 0.5, rint(10*0.5) picks shade 5; counts above scale
			// give ratios over 1 and are clamped to the last shade.
			colorIndex = (int)Math.rint(maxIndex * fillRatio);

			if(colorIndex<0)
			{
				colorIndex = 0;
			}
			else if(colorIndex>maxIndex)
			{
				colorIndex = maxIndex;
			}

			g.setColor(reds[colorIndex]);
			g.fillRect(bar);
		}

		fillRatio = ii.instanceCountMark()/(double)scale;

		bar.setBounds(r.x+60 + (int)(Math.rint(r.width-60.0)*fillRatio)+1, r.y+3, 2, r.height-6);
		bar.intersectWith(g.clipRect());

		if(!bar.isEmpty()	)
		{
			g.setColor(Color.black);
			g.fillRect(bar);
		}


		bar.setBounds(r.x, r.y, 60, r.height);

		if(bar.intersects(g.clipRect()))
		{
			String s = String.valueOf(ii.instanceCount());
			int x, y;

			g.setFont(font);
			
			if(selected)
			{
				g.setColor(Color.white);
			}
			else
			{
				g.setColor(Color.black);
			}
			
			x = bar.x;
			// Centres the baseline: with a 20-pixel cell, a 14-pixel font height and descent 3,
			// the text sits 14 pixels below the cell top.
			y = bar.y + bar.height - (bar.height-fontHeight)/2 - fm.descent();
	
			g.drawString(s, x, y);
		}

	}

	public boolean isOpaque()
	{
		return(false);
	}
}
