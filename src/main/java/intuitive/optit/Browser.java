/*
 * Shows one BrowserView page at a time, filling its bounds. Pages are created by class name
 * through reflection and cached one per class, so returning to a page reuses its instance. A
 * switch notifies observers, swaps the view, reloads both toolbars and moves the page into the
 * application target chain. The page class and state travel in a Hashtable under
 * PAGE_CLASS_NAME_KEY and PAGE_STATE_KEY.
 */
package intuitive.optit;

import netscape.application.Application;
import netscape.application.Rect;
import netscape.application.TargetChain;
import netscape.application.View;
import netscape.util.Enumeration;
import netscape.util.Hashtable;
import netscape.util.Vector;

public class Browser extends View {
BrowserView currentView;
/**
 * Maps a page class name to its single cached instance.
 */
Hashtable uniqueInstances;

Vector observers;

public final static String PAGE_CLASS_NAME_KEY = "PageClassName";
public final static String PAGE_STATE_KEY = "PageState";

public Browser(Rect newBounds) {
	this(newBounds.x, newBounds.y, newBounds.width, newBounds.height);
}
public Browser(int x, int y, int width, int height) {
	super(x,y,width,height);
	uniqueInstances = new Hashtable();
	observers = new Vector();
}

/**
 * Observers hear of the old page before it hides, and it leaves both the view tree and the target
 * chain. The new page then fills the bounds and gets its state only when a table is given. Each
 * toolbar is loaded from its named table or cleared. The page joins the target chain before it and
 * the observers are told it is visible.
 */
public void showBrowserView(BrowserView nextView, Hashtable state) {
	OptIt app = (OptIt)Application.application();
	
	if (currentView != null) {
		browserWillHideCurrentView(currentView);
		currentView.willBecomeHidden();
		currentView.removeFromSuperview();
		TargetChain.applicationChain().removeTarget(currentView);
	}
	
	currentView = nextView;
	currentView.setBounds(currentViewRect());
	this.addSubview(currentView);
	
	if (state != null) {
		currentView.initWithState(state.get(PAGE_STATE_KEY));
	}

	if (currentView.toolBar() != null) {
		Hashtable toolbarProperties = OptIt.tableNamed(currentView.toolBar());
		app.optionalToolbar().setProperties(toolbarProperties);
	} else {
		app.optionalToolbar().clear();
	}
	if (currentView.secondaryToolBar() != null) {
		Hashtable toolbarProperties = OptIt.tableNamed(currentView.secondaryToolBar());
		app.secondaryToolbar().setProperties(toolbarProperties);
	} else {
		app.secondaryToolbar().clear();
	}
	app.layoutToolbars();
	
	TargetChain.applicationChain().addTarget(currentView, true);
	
	currentView.didBecomeVisible();
	browserDidShowCurrentView(currentView);
	setDirty(true);
}

public void showPage(Hashtable state) {
	String toPageClassName;
	BrowserView nextView;

	// If the class cannot be instantiated, nextView is null and the current page stays shown.
	toPageClassName = (String)state.get(PAGE_CLASS_NAME_KEY);
	nextView = instantiateBrowserView(toPageClassName);
	if (nextView == null) return;

	showBrowserView(nextView, state);
}

/**
 * A null state leaves PAGE_STATE_KEY out, so the page's initWithState receives null.
 */
public void showPageWithClass(String className, Object state) {
	Hashtable s = new Hashtable();
	s.put(PAGE_CLASS_NAME_KEY, className);
	if (state != null) {
		s.put(PAGE_STATE_KEY, state);
	}
	
	showPage(s);
}

Rect currentViewRect() {
	return this.localBounds();
}

/**
 * Looks only in the cache and never creates a page.
 */
public BrowserView pageWithClass(String className) {
	return (BrowserView)uniqueInstances.get(className);
}
/**
 * The cache entry is removed before dispose, so a later request creates a new instance.
 */
public void disposePage(BrowserView page) {
	String className = page.getClass().getName();
	
	// Remove the hashtable reference to it
	uniqueInstances.remove(className);
	// And signal the page that its time to dispose itself
	page.dispose();
}

/**
 * The current page is hidden first, so nothing disposed stays on screen. Every cached page is then
 * disposed and the cache emptied, leaving no current view.
 */
public void clearPageCache() {
	Enumeration keys = uniqueInstances.keys();
	
	if (currentView != null) {
		browserWillHideCurrentView(currentView);
		currentView.willBecomeHidden();
		currentView.removeFromSuperview();
		TargetChain.applicationChain().removeTarget(currentView);
		currentView = null;
	}

	while (keys.hasMoreElements()) {
		Object key = keys.nextElement();
		BrowserView page = (BrowserView)uniqueInstances.get(key);
		page.dispose();
	}
	uniqueInstances.clear();
}



/**
 * A cached instance is returned first. Otherwise the class must have a public no-argument
 * constructor. Load and instantiation errors go to standard error and give null.
 */
public BrowserView instantiateBrowserView(String viewClassName) {
	BrowserView revisedView = null;
	Class viewClass = null;

	revisedView = (BrowserView)uniqueInstances.get(viewClassName);
	if (revisedView != null) return revisedView;
	
	try {
		viewClass = Class.forName(viewClassName);

		if (viewClass != null) {
			revisedView = (BrowserView)viewClass.newInstance();
		}
	} catch (ClassNotFoundException e) {
		System.err.println("BrowserView class " + viewClassName + " not found");
	} catch (InstantiationException e) {
		System.err.println("BrowserView class " + viewClassName + " instantiation exception");
	} catch (IllegalAccessException e) {
		System.err.println("BrowserView class " + viewClassName + " illegalAccess");
	}
	
	if (viewClassName != null && revisedView != null) {
		uniqueInstances.put(viewClassName, revisedView);
	}

	return revisedView;
}

/**
 * Keeps the current page sized to the full bounds after a resize.
 */
public void didSizeBy(int deltaWidth, int deltaHeight) {
	super.didSizeBy(deltaWidth, deltaHeight);
	if (currentView != null) {
		currentView.setBounds(currentViewRect());
	}
}

public BrowserView currentView() {
	return currentView;
}

public void addObserver(BrowserObserver o) {
	observers.addElement(o);
}
public void removeObserver(BrowserObserver o) {
	observers.removeElement(o);
}

/**
 * Observers are called in the order they were added.
 */
public void browserWillHideCurrentView(BrowserView v) {
	int i, c;
	
	c = observers.count();
	for (i = 0; i < c; i++) {
		((BrowserObserver)observers.elementAt(i)).browserWillHideCurrentView(this, v);
	}
	
}
public void browserDidShowCurrentView(BrowserView v) {
	int i, c;

	c = observers.count();
	for (i = 0; i < c; i++) {
		((BrowserObserver)observers.elementAt(i)).browserDidShowCurrentView(this, v);
	}
}

public void viewContentsDidChange(BrowserView v) {
	int i, c;
	
	c = observers.count();
	for (i = 0; i < c; i++) {
		((BrowserObserver)observers.elementAt(i)).browserContentsDidChange(this, v);
	}
}

}
