/*
 * Draws an object within bounds, selected or not, and reports opacity.
 */
package intuitive.table;

import netscape.application.Graphics;
import netscape.application.Rect;
import netscape.application.View;

public interface Renderer {
	void renderObject(Graphics g, Object obj, Rect bounds, View c, boolean isSelected);
	boolean isOpaque();
	}
