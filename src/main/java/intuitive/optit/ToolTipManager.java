package intuitive.optit;

import netscape.application.Color;
import netscape.application.Font;
import netscape.application.FontMetrics;
import netscape.application.InternalWindow;
import netscape.application.LineBorder;
import netscape.application.MouseEvent;
import netscape.application.Point;
import netscape.application.Rect;
import netscape.application.RootView;
import netscape.application.Size;
import netscape.application.Target;
import netscape.application.TextField;
import netscape.application.Timer;
import netscape.application.View;

/**
 * Shows one tool tip at a time, driven by three timers. While "cold", a tip appears only after the
 * fire timer runs out over the same source. After a tip is shown the manager is "hot", and moving
 * to another source shows its tip at once. Hiding starts the cold timer, which returns the manager
 * to cold.
 */
public
class
ToolTipManager
    implements Target
{
    /**
     * These are read only when the constructor creates the timers, so later changes do not affect
     * an existing manager.
     */
    public static int FIRE_DELAY = 1000;
    public static int TIMEOUT_DELAY = 6000;
    public static int HOT_TO_COLD_DELAY = 500;

    InternalWindow	window;
    TextField		labelField;
    Timer		fireTimer;
    Timer		timeoutTimer;
    Timer		coldTimer;
    ToolTipSource	candidate;
    ToolTipSource	current;
    Point		lastMouseLocation;
    Point		windowTargetLocation;
    boolean		isCold;

    public
    ToolTipManager ()
    {
	windowTargetLocation = new Point();
	isCold = true;

	// Create the window for displaying tool tips.
	window = new InternalWindow(0, 0, 0, 100, 20);

	// Create the label view inside the tooltip window.
	labelField = TextField.createLabel(
	    "Some text", Font.fontNamed("Helvetica", 0, 12));
	labelField.setBackgroundColor(new Color(0xf1, 0xf1, 0x0a));
	labelField.setBorder(LineBorder.blackLine());
	labelField.setJustification(1);
	labelField.setTransparent(false);

	window.addSubview(labelField);

	// Create a timer for making a tool tip visible
	fireTimer = new Timer(this, "showToolTip", FIRE_DELAY);

	// Create a timer for timing out the tool tip visibility
	timeoutTimer = new Timer(this, "hideToolTip", TIMEOUT_DELAY);

	// Create a timer for timing out the hot state
	coldTimer = new Timer(this, "becomeCold", HOT_TO_COLD_DELAY);

	lastMouseLocation = new Point();
    }

    /**
     * Any event other than mouse-moved resets everything: the tip is hidden, the pending candidate
     * is dropped and the manager goes cold, so the next tip waits the full fire delay.
     */
    public void
    processMouseEvent (MouseEvent e)
    {
	// -5 is the mouse-moved event type
	if (e instanceof MouseEvent && e.type() == -5) {
	    _processMouseEvent(e);
	} else {
	    // reset the world
	    hideToolTip();
	    if (candidate != null) {
	        candidate = null;
	    }
	    if (fireTimer.isRunning()) {
	        fireTimer.stop();
	    }
	    if (coldTimer.isRunning()) {
		coldTimer.stop();
	    }
	    isCold = true;
	}
    }

    void
    _processMouseEvent (MouseEvent e)
    {
	ToolTipSource	s;

	s = toolTipSourceForMouse(e.rootView(), e.x, e.y);

	// Cache the last mouse position for use in the tool tip.
	lastMouseLocation.x = e.x;
	lastMouseLocation.y = e.y;

	if (null != s) {
	    // we are over a tooltip source.
	    // If there's a tooltip currently displayed, ...
	    if (current != null) {
		if (current != s) {
		    showToolTipForSource(s);
		} else {
		    // we are still inside the current tooltip source
		    // so extend its lifetime.
		    timeoutTimer.stop();
		    timeoutTimer.start();
		    updateToolTipForSource(s);
		}
	    } else {
		if (isCold) {
		    // we need to add a delay before we start making 
		    // the tip visible.
		    if (candidate != s) {
			// Restart rather than keep running, so the delay counts from entry into the newest
			// source.
			if (fireTimer.isRunning()) {
			    fireTimer.stop();
			}
			candidate = s;
			fireTimer.start();
		    }
		} else {
		    // we're in "hot" mode already, so immediately
		    // move to the new source
		    showToolTipForSource(s);
		}
	    }
	} else { // s == null
	    if (current != null) {
		// hide the currently displayed tooltip.
		hideToolTip();
	    }
	    if (candidate != null) {
		candidate = null;
		fireTimer.stop();
	    }
	}
    }

    public void
    showToolTipForSource (ToolTipSource s)
    {
	FontMetrics	fm;
	String		label;
	Size		ts;
	Rect		r;
	Rect		r2;
	Point		p;

	// Get a font metrics
	fm = labelField.font().fontMetrics();

	// hide the window if it's visible.
	if (window.isVisible()) {
	    window.hide();
	}

	if (timeoutTimer.isRunning()) {
	    timeoutTimer.stop();
	}

	// A null label leaves the window hidden and the timers stopped.
	label = s.labelForPoint(lastMouseLocation((View) s));
	if (label == null) {
	    return;
	}

	// Compute enough space to hold the tooltip
	ts = fm.stringSize(label);
	ts.width += 8; ts.height += 4;
	window.setBounds(0, 0, ts.width, ts.height);
	labelField.setBounds(0, 0, ts.width, ts.height);
	labelField.setStringValue(label);

	// Find out where to put the tooltip
	r = new Rect();
	p = s.toolTipLocationForPoint(lastMouseLocation((View) s));
	r.x = p.x; r.y = p.y;
	r.width = ts.width;
	r.height = ts.height;

	// Convert the tooltip rect to root coordinates
	((View) s).convertRectToView(null, r, r);

	// Recorded before the edge clamp below, because updateToolTipForSource compares against the
	// source's unclamped location.
	windowTargetLocation.x = r.x; windowTargetLocation.y = r.y;

	// make sure the tooltip is visible
	r2 = ((View) s).rootView().localBounds();
	// Only the right edge is kept on screen. With a root width of 800, x 750 and width 100, x
	// becomes 700.
	if (r.x + r.width > r2.width) {
	    r.x -= (r.x + r.width - r2.width);
	}

	// Put the tooltip window where it needs to be,
	// and show it...
	window.setBounds(r);
	window.setRootView(((View) s).rootView());
	window.show();

	// We're now waiting for the tool tip to pop down
	current = s;
	timeoutTimer.start();
	// Showing a tip makes the manager hot and cancels any pending return to cold.
	isCold = false;
	if (coldTimer.isRunning()) {
	    coldTimer.stop();
	}
    }

    public void
    becomeCold ()
    {
	isCold = true;
    }

    public void
    hideToolTip ()
    {
	//
	// We got the message to hide the tool tip.
	//
	if (timeoutTimer.isRunning()) {
	    timeoutTimer.stop();
	}

	current = null;
	if (window.isVisible()) {
	    window.hide();
	}

	// The cold countdown starts only when hot. Until it ends, a new source shows without delay.
	if (!isCold && !coldTimer.isRunning()) {
	    coldTimer.start();
	}
    }

    public void
    updateToolTipForSource (ToolTipSource s)
    {
	String	newLabel;
	Point	newPoint;

	newLabel = s.labelForPoint(lastMouseLocation((View) s));
	newPoint = new Point(s.toolTipLocationForPoint(lastMouseLocation((View) s)));
	((View) s).convertPointToView(null, newPoint, newPoint);

	// Rebuild only when the label, the source or the position changed, so plain moves inside one
	// source don't flicker the window.
	if (!newLabel.equals(labelField.stringValue()) ||
	    s != current ||
	    newPoint.x != windowTargetLocation.x || newPoint.y != windowTargetLocation.y) {
	    hideToolTip();
	    showToolTipForSource(s);
	}
    }

    public void
    showCandidate ()
    {
	if (candidate != null) {
	    showToolTipForSource(candidate);
	    candidate = null;
	}
    }

    public void
    performCommand(String command, Object data)
    {
	if (command.equals("showToolTip")) {
	    showCandidate();
	} else if (command.equals("hideToolTip")) {
	    hideToolTip();
	} else if (command.equals("becomeCold")) {
	    becomeCold();
	}
    }

    /**
     * The cached location is in root coordinates and is converted here into destView's
     * coordinates.
     */
    public Point
    lastMouseLocation (View destView)
    {
	Point temp = new Point(lastMouseLocation);

	destView.rootView().convertPointToView(destView, temp, temp);

	return temp;
    }

    /**
     * Walks up the superview chain, keeping mousePoint in each view's own coordinates by adding
     * the child's offset. A view counts only if it is a ToolTipSource and returns a non-null label
     * there. The root view itself is never tested.
     */
    ToolTipSource
    toolTipSourceForMouse (RootView rootView, int x, int y)
    {
	View	target;
	Point	mousePoint;

	// Find the target view...
	target = rootView.viewForMouse(x, y); 

	mousePoint = new Point(x, y);

	if (null == target) {
	    return null;
	}

	// Climb the hierarchy until we find a view which implements
	// toolTipSource.
	target.rootView().convertPointToView(target, mousePoint, mousePoint);
	while (target != null) {
	    if (target instanceof ToolTipSource &&
	    (null != ((ToolTipSource) target).labelForPoint(mousePoint))) {
	        return (ToolTipSource) target;
	    }  else {
	        mousePoint.x += target.x(); mousePoint.y += target.y();
	        target = target.superview();
	    }
	    if (target != null) {
		// hit the root...
		if (target == rootView) {
		    break;
		}
	    }
	}

	return null;
    }

} // end of class ToolTipManager
