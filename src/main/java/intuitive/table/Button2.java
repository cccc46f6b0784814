package intuitive.table;

import netscape.application.Button;
import netscape.application.MouseEvent;
import netscape.application.Point;

// A Button subclass that relays mouse events to its superview. A mouse-down
// near the left or right edge of the button goes only to the superview
// (for column resizing) instead of the button itself.

public class Button2 extends Button {

	boolean isResizing;

	/**
	 * Rewrites the event's coordinates in place from this button's space into the superview's, so
	 * the caller's event is changed.
	 */
	MouseEvent postToSuperview(MouseEvent me) {
		Point p = convertPointToView(superview(), new Point(me.x, me.y));
		me.x = p.x;
		me.y = p.y;
		return me;
		}

	public boolean mouseDown(MouseEvent me) {
		// Mouse-downs within 3 pixels of either edge go only to the superview and set isResizing,
		// so the button itself never sees this press.
		if ((me.x <= 3) || (me.x >= (width() - 3))) {
			isResizing = true;
			return superview().mouseDown(postToSuperview(me));
			}
		else
			return super.mouseDown(me);
		}

	public void mouseDragged(MouseEvent me) {
		superview().mouseDragged(postToSuperview(me));
		}

	public void mouseEntered(MouseEvent me) {
		superview().mouseEntered(postToSuperview(me));
		}

	public void mouseExited(MouseEvent me) {
		isResizing = false;
		superview().mouseExited(postToSuperview(me));
		}

	public void mouseMoved(MouseEvent me) {
		superview().mouseMoved(postToSuperview(me));
		}

	/**
	 * After an edge press the button never received mouseDown, so its own mouseUp is skipped; the
	 * superview always gets the release.
	 */
	public void mouseUp(MouseEvent me) {
		if (!isResizing)
			super.mouseUp(me);
		isResizing = false;
		superview().mouseUp(postToSuperview(me));
		}
}
