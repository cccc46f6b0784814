/*
 * Draws a check bitmap centered in any cell whose value is a positive Integer, using a second
 * bitmap variant when highlighted, and draws nothing for other values.
 */
package intuitive.table;

import intuitive.optit.OptIt;

import netscape.application.Application;
import netscape.application.Bitmap;
import netscape.application.Graphics;
import netscape.application.Rect;
import netscape.application.View;

public class CheckBoxRenderer implements Renderer{

	Bitmap checkBitmap;
	Bitmap checkBitmapH;
	
	/**
	 * Both bitmaps load once here through the running application cast to OptIt.
	 */
	public CheckBoxRenderer() {
		// Load bitmaps
		checkBitmap = ((OptIt)Application.application()).loadBitmap("TableCheckBox");
		checkBitmapH = ((OptIt)Application.application()).loadBitmap("TableCheckBoxH");
		}

	@Override
	public void renderObject(Graphics g, Object obj, Rect bounds, View view, boolean isHighlighted) {
		if ((obj instanceof Integer) && (((Integer)obj).intValue() > 0)) {
			// Both branches center using checkBitmap's size; for example, bounds x 10 and width 20
			// with a 12-wide bitmap draw at x 14.
			if (isHighlighted) {
				// Draw checkBitmapH in specified rect
				checkBitmapH.drawAt(g,
							bounds.x + ((bounds.width - checkBitmap.width()) / 2),
							bounds.y + ((bounds.height - checkBitmap.height()) / 2));
				}
			else {
				// Draw checkBitmap in specified rect
				checkBitmap.drawAt(g,
							bounds.x + ((bounds.width - checkBitmap.width()) / 2),
							bounds.y + ((bounds.height - checkBitmap.height()) / 2));
				}
			}
		}

	@Override
	public boolean isOpaque() {
		return false;
		}

}
