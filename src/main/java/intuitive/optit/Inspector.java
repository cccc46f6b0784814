/*
 * Keeps one external window that shows an inspector panel for the browser's current view. As a
 * browser observer, it tracks the current view. validateInspector asks that view for an inspector
 * class name, falls back to the default inspector, and creates and caches panels by class name
 * through reflection. It swaps the panel when the name changes and reinitialises the panel with
 * the view. The window's position is restored from preferences at construction and saved when the
 * application stops.
 */
package intuitive.optit;

import java.awt.Dimension;
import java.awt.Toolkit;

import netscape.application.Application;
import netscape.application.ApplicationObserver;
import netscape.application.Color;
import netscape.application.ExternalWindow;
import netscape.application.Rect;
import netscape.application.Size;
import netscape.application.View;
import netscape.application.Window;
import netscape.application.WindowOwner;
import netscape.util.Hashtable;

public class Inspector implements BrowserObserver, WindowOwner, ApplicationObserver {

    ExternalWindow window;
    BrowserView currentView;
    InspectorView inspectorView;
    /**
     * Panels already created, keyed by class name, so each class is instantiated once and then
     * reused.
     */
    Hashtable inspectors;

    public Inspector(Browser browser) {
        super();
        this.window = new ExternalWindow(1);
        this.window.setResizable(false);
        Size size = this.window.windowSizeForContentSize(200, 200);
        this.window.setBounds(0, 0, size.width, size.height);
        browser.addObserver(this);
        this.currentView = browser.currentView();
        this.inspectors = new Hashtable();
        this.window.rootView().setColor(Color.lightGray);
        this.window.setOwner(this);
        this.window.rootView().setBuffered(true);
        // Returns at once here because the new window is not yet visible, so the first panel is
        // created by show().
        this.validateInspector();
        boolean centerInspector = false;
        Rect frame = ((OptIt)Application.application()).preferences().
                                                   rectValue("InspectorWindowBounds");
        // Zero width or height means no bounds were saved. Only the saved origin is reused, since
        // the size is replaced below.
        if (frame.width == 0 || frame.height == 0) {
            centerInspector = true;
        }
        frame.width = size.width;
        frame.height = size.height;
        this.window.setBounds(frame);
        // The window is also re-placed when the saved frame no longer meets the screen rect.
        if (centerInspector ||
            !((OptIt)Application.application()).screenRect().intersects(frame)) {
            this.placeInspector();
        }
        Application.application().addObserver(this);
    }

    /**
     * Tries beside the main window with the top edges aligned, first to the right and then to the
     * left, and centers only if neither fits the AWT screen size. Example: a main window at x 100
     * that is 600 wide puts the inspector at x 700.
     */
    public void placeInspector() {
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Dimension screenSize = toolkit.getScreenSize();
        Rect info = ((OptIt)Application.application()).window().bounds();
        Rect frame = new Rect();
        Rect rect = this.window.bounds();
        Rect screenRect = new Rect(0, 0, screenSize.width, screenSize.height);
        // Try to place the inspector on the right of the main window
        frame.setBounds(info.x+info.width, info.y, rect.width, rect.height);
        if (screenRect.contains(frame)) {
            // Done !
            this.window.setBounds(frame);
            return;
        }
        // Not enough space on the right, so try on the left
        frame.setBounds(info.x-rect.width, info.y, rect.width, rect.height);
        if (screenRect.contains(frame)) {
            // Done !
            this.window.setBounds(frame);
            return;
        }
        // Not enough space on the left either
        this.window.center();
    }

    public InspectorView inspectorView() {
        return this.inspectorView;
    }

    /**
     * Reflection failures give null, which is not cached, so a failing name is tried again on each
     * call. newInstance needs an accessible no-argument constructor.
     */
    public InspectorView instantiateInspector(String inspectorName) {
        Class aClass;
        InspectorView answer = null;

        if ((answer = (InspectorView)this.
                       inspectors.get(inspectorName)) == null) {
            try {
                aClass = Class.forName(inspectorName);
                if (aClass != null) {
                    answer = (InspectorView)aClass.newInstance();
                }
            } catch (InstantiationException e) {
                answer = null;
            } catch (IllegalAccessException e) {
                answer = null;
            } catch (ClassNotFoundException e) {
                answer = null;
            }
            if (answer != null) {
                this.inspectors.put(inspectorName, answer);
            }
        }
        return answer;
    }

    /**
     * Uses integer halves of the spare space, so an odd difference leaves the extra pixel on the
     * right or bottom.
     */
    public void centerInspectorView() {
        if (this.inspectorView != null) {
            Rect container = this.window.rootView().localBounds();
            Rect inspector = ((View)this.inspectorView).bounds();
            ((View)this.inspectorView).moveTo(
                (int)(container.width-inspector.width)/2,
                (int)(container.height-inspector.height)/2);
        }
    }

    public void validateInspector() {
        if (!this.window.isVisible()) {
            return;
        }
        String inspectorName = null;
        if (this.currentView != null) {
            inspectorName = this.currentView.inspectorClassName();
        } else {
            inspectorName = "intuitive.optit.DefaultInspector";
        }
        // Also falls back when the current view names no inspector class.
        if (inspectorName == null) {
            inspectorName = "intuitive.optit.DefaultInspector";
        }
        String name = null;
        if (this.inspectorView != null) {
            name = this.inspectorView.getClass().getName();
        }
        // Compares fully qualified class names, so the panel is replaced only when the needed
        // class changes. The old panel stops editing before it leaves the window.
        if (name == null || !name.equals(inspectorName)) {
            if (this.inspectorView != null) {
                this.inspectorView.abortEditing();
                ((View)this.inspectorView).removeFromSuperview();
            }
            this.inspectorView = this.instantiateInspector(inspectorName);
            if (this.inspectorView != null) {
                this.window.rootView().addSubview((View)this.inspectorView);
                this.centerInspectorView();
                this.window.setTitle(this.inspectorView.title());
            }
        }
        // Runs even when the panel was kept, so the panel always reflects the current view, which
        // may be null.
        if (this.inspectorView != null) {
            this.inspectorView.initWithBrowserView(this.currentView);
        } else {
            System.err.println("Null inspector");
        }
        this.window.rootView().setDirty(true);
    }

    public void show() {
        if (this.window.isVisible()) {
            this.window.hide();
        }
        this.window.show();
        // Validated after showing, because validateInspector does nothing while the window is
        // hidden.
        this.validateInspector();

    }

    public void hide() {
        this.window.hide();
    }

    public void browserWillHideCurrentView(Browser b, BrowserView aView) {}

    public void browserDidShowCurrentView(Browser b, BrowserView aView) {
        this.currentView = aView;
        this.validateInspector();
    }

    public void browserContentsDidChange(Browser b, BrowserView aView) {
        // No inspector exists until the window has been shown
        if (this.inspectorView != null) {
            this.inspectorView.initWithBrowserView(aView);
        }
    }

    public boolean windowWillShow(Window window) {return true;}

    public void windowDidShow(Window window) {}

    public boolean windowWillHide(Window window) {return true;}

    public void windowDidHide(Window window) {}

    public void windowDidBecomeMain(Window window) {}

    public void windowDidResignMain(Window window) {}

    public void windowWillSizeBy(Window window, Size amount) {
        this.centerInspectorView();
    }

    /**
     * Saves the window's origin with a fixed 250 by 200 size. The size only has to be nonzero,
     * because the constructor replaces it, so the next start reuses the position.
     */
    public void applicationDidStop(Application app) {
        Rect rect = this.window.bounds();
        rect.sizeTo(250, 200);
        ((OptIt)app).preferences().setRectValue("InspectorWindowBounds", rect);
        ((OptIt)app).preferences().flush();
    }

    public void applicationDidStart(Application application) {}

    public void focusDidChange(Application app, View oldFocus) {}

    public void currentDocumentDidChange(Application app, Window oldDoc) {}

    public void applicationDidPause(Application application) {}

    public void applicationDidResume(Application application) {}

}
