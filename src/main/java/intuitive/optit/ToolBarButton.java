/*
 * A toolbar button that supplies its help text as a tooltip and swaps among normal, active and
 * disabled images as its state changes. A static name table, created on first registration, lets
 * other code find a button by name. Each image setter and each change of enabled or active state
 * runs validateImage(), which picks the image for the current state and marks the button for
 * redraw.
 */
package intuitive.optit;

import netscape.application.Button;
import netscape.application.Image;
import netscape.application.MouseEvent;
import netscape.application.Point;
import netscape.application.Rect;
import netscape.util.Hashtable;

public class ToolBarButton extends Button implements ToolTipSource {
	String help;
	static Hashtable namedButtons = null;
	Image normalImage;
	Image activeImage;
	Image disabledImage;
	boolean isActive;

	public static void registerButton(ToolBarButton button, String name) {
		if(namedButtons == null) {
			namedButtons = new Hashtable();
		}
		// A second button registered under the same name replaces the first.
		namedButtons.put(name, button);
	}

	public static ToolBarButton buttonNamed(String name) {
		// Returns null when nothing has been registered yet or when the name is unknown.
		if(namedButtons == null) {
			return null;
		}
		return (ToolBarButton) namedButtons.get(name);
	}

	public ToolBarButton(int x, int y, int width, int height) {
		super(x, y, width, height);
	}

	/**
	* @param help help to set
	*/
	public void setHelp(String help) {
		this.help = help;
	}
	/**
	* @return help
	*/
	public String help() {
		return help;
	}

	/*************** ToolTipSource Interface Methods ***************/
	public String labelForPoint(Point point) {
		return help;
	}
	public Point toolTipLocationForPoint(Point point) {
		Rect rect = localBounds();
		Point p = new Point();
		// The tooltip is anchored at the horizontal center, 2 pixels below the bottom edge.
		p.x = rect.width / 2;
		p.y = rect.height + 2;
		return p;
	}
	/***************************************************************/

	public void setNormalImage(Image normalImage) {
		this.normalImage = normalImage;
		validateImage();
	}

	public void setActiveImage(Image activeImage) {
		this.activeImage = activeImage;
		validateImage();
	}

	public void setDisabledImage(Image disabledImage) {
		this.disabledImage = disabledImage;
		validateImage();
	}

	public void setEnabled(boolean enabled) {
		// Only actual changes act, so repeated calls do not reset the state or redraw.
		if(enabled != isEnabled()) {
			// For buttons whose type() is 2, disabling also clears a true state before the
			// superclass call.
			if(type() == 2 && !enabled) {
				if(state()) {
					setState(false);
				}
			}
			super.setEnabled(enabled);
			validateImage();
		}
	}

	public void setActive(boolean flag) {
		if(flag != isActive) {
			isActive = flag;
			validateImage();
		}
	}

	public boolean isActive() {
		return isActive;
	}

	void validateImage() {
		// The active image wins when it is set; an enabled button otherwise shows the normal
		// image, and a disabled one shows the disabled image, or the normal image when none is
		// set.
		if(isActive && activeImage != null) {
			setImage(activeImage);
		} else if(isEnabled()) {
			setImage(normalImage);
		} else if(disabledImage != null) {
			setImage(disabledImage);
		} else {
			setImage(normalImage);
		}
		setDirty(true);
	}

	public boolean mouseDown(MouseEvent event) {
		// Don't respond to a mouse down if the button is on
		if(type() == 2 && state()) {
			// Returning false without calling Button's handler leaves the state unchanged by the
			// press.
			return false;
		}
		return super.mouseDown(event);
	}

}
