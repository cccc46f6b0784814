/*
 * Paints a single-color border of a set thickness along a cell's top and right edges, with an
 * optional bottom edge; the margins reserve thickness only at top and right.
 */
package intuitive.table;

import netscape.application.Border;
import netscape.application.Color;
import netscape.application.Graphics;
import netscape.application.Rect;

public class TableCellBorder extends Border {

	int thickness;
	Color color;

	public TableCellBorder(int w, Color c) {
		thickness = w;
		color = c;
		}

	public int leftMargin() {
		return 0;
		}

	public int rightMargin() {
		return thickness;
		}

	public int topMargin() {
		return thickness;
		}

	public int bottomMargin() {
		return 0;
		}

	public void drawInRect(Graphics g, int x, int y, int w, int h) {
		drawInRect(g, x, y, w, h, false);
		}
		
	public void drawInRect(Graphics g, int x, int y, int w, int h, boolean drawBottom) {
		if (thickness == 0)
			return;
		Rect r = new Rect();
		
		// top
		r.setBounds(x, y, w, thickness);
		// Each edge is clipped to the graphics clip rect before filling; for thickness 1 and a
		// cell at x 10, width 50, the right edge fills x 59.
		r.intersectWith(g.clipRect());
		if ((r.width > 0) || (r.height > 0)) {
			g.setColor(color);
			g.fillRect(r.x, r.y, r.width, r.height);
			}
		
		// right
		r.setBounds(x + w - thickness, y, thickness, h);
		r.intersectWith(g.clipRect());
		if ((r.width > 0) || (r.height > 0)) {
			g.setColor(color);
			g.fillRect(r.x, r.y, r.width, r.height);
			}
		
		// bottom
		if (drawBottom) {
			// The bottom edge starts at y + h, just below the given height rather than inside it.
			r.setBounds(x, y + h, w, thickness);
			r.intersectWith(g.clipRect());
			if ((r.width > 0) || (r.height > 0)) {
				g.setColor(color);
				g.fillRect(r.x, r.y, r.width, r.height);
				}
			}
		}

	}
