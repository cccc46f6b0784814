/*
 * A buffered MenuView that moves each item rectangle reported by rectForItemAt 10 pixels to the
 * right.
 */
package intuitive.optit;

import netscape.application.Menu;
import netscape.application.MenuView;
import netscape.application.Rect;

public class OffsetedMenuView extends MenuView
{
	public OffsetedMenuView(int x, int y, int width, int height, Menu menu)
	{
		super(x, y, width, height, menu);
		setBuffered(true);
	}

	public Rect rectForItemAt(int index)
	{
		Rect rect = super.rectForItemAt(index);
		rect.x += 10;
		return rect;
	}
}
