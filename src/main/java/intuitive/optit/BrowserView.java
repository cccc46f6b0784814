package intuitive.optit;

import netscape.application.ExtendedTarget;
import netscape.application.Rect;
import netscape.application.View;

/**
 * Pages shown by Browser. Browser creates them by class name, so concrete subclasses need a public
 * no-argument constructor.
 */
public abstract class BrowserView extends View implements ExtendedTarget {

public BrowserView(Rect bounds) {
	super(bounds.x, bounds.y, bounds.width, bounds.height);
}

public BrowserView(int x, int y, int width, int height) {
	super(x, y, width, height);
}

public abstract void initWithState(Object state);

public void didBecomeVisible() {
}

public void willBecomeHidden() {
}

/**
 * "reload" is offered only for pages that are not real-time.
 */
public boolean  canPerformCommand(String command) {
	if (command.equals("reload")) {
		if (!isRealTime()) {
			return true;
		}
	}
	
	return false;
}

public void performCommand(String command, Object source) {
	if (command.equals("reload")) {
		reload();
	}
}

/**
 * Returning null makes Browser clear the matching toolbar. The same applies to secondaryToolBar.
 */
public String toolBar() {
	return null;
}

public String secondaryToolBar() {
	return null;
}

public String inspectorClassName() {
	return null;
}

public void viewContentsDidChange() {
	// Assumes the superview is a Browser; any other superview makes the cast fail.
	if (superview() != null) {
		((Browser)superview()).viewContentsDidChange(this);
	}
}

public abstract boolean isRealTime();

// Called when the "reload" command is performed
public void reload() {
}

// Called to release resources right before the BrowserView will be destroyed
public void dispose() {
}

// Called to find the help file to display for this page
public String helpFile() {
	return "DocumentationTOC.html";
}

}
