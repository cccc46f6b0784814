/*
 * Builds a horizontal strip of toolbar buttons from a property table, in which a Widgets list of
 * per-widget tables becomes buttons of one fixed size. setProperties first discards every existing
 * subview, then creates the new buttons, widens the bar to fit them, lays them out left to right
 * centred vertically, and enables each one by whether the application target chain can perform its
 * command. Resizing runs layout again. Sizes and margins arrive as decimal strings, and buttons
 * default to 16 by 16.
 */
package intuitive.optit;

import netscape.application.Bitmap;
import netscape.application.Button;
import netscape.application.Color;
import netscape.application.Graphics;
import netscape.application.Rect;
import netscape.application.Size;
import netscape.application.TargetChain;
import netscape.application.View;
import netscape.util.Hashtable;
import netscape.util.Vector;

public
class
Toolbar
extends View
{
    /** Properties for toolbar description **/
    Hashtable properties;
    /**
     * When set, this colour replaces the light gray background that drawView fills.
     */
    Color debugColor;

    /** Keys for buttons property hashtable **/

    public static final String BUTTON_WIDTH		= "ButtonWidth";
    public static final String BUTTON_HEIGHT	= "ButtonHeight";
    public static final String HORIZ_MARGIN		= "HorizMargin";
    public static final String WIDGETS		= "Widgets";

    public static final String WIDGET_TYPE		= "Type";
    public static final String BUTTON_TYPE		= "Button";
    public static final String RADIO_BUTTON_TYPE	= "Radio";

    public static final String BUTTON_NAME		= "Name";
    public static final String BUTTON_IMAGE		= "Image";
    public static final String BUTTON_A_IMAGE	= "AImage"; // active button image
    public static final String BUTTON_D_IMAGE	= "DImage"; // disabled button image
    public static final String BUTTON_TITLE		= "Title";
    public static final String BUTTON_HELP		= "Help"; // string to show in help bar
    public static final String BUTTON_COMMAND	= "Command";

    public Toolbar (Hashtable initialProperties, Rect rect)
    {
	super(rect.x, rect.y, rect.width, rect.height);
	setProperties(initialProperties);
    }

    public void
    setProperties (Hashtable pr)
    {
	// Walks a copy of the list so that removing each view from this one does not disturb the list
	// being iterated.
	Vector	v = (Vector) subviews().clone();
	properties = pr;

	// 
	// Remove all existing widgets
	//
	Size size = new Size();
	int n = v.count();
	for (int i = 0; i < n; i++) {
	    View v2 = (View) v.elementAt(i);
	    v2.removeFromSuperview();
	}

	// 
	// Create new widgets from the passed Vector
	//
	Vector widgetsVec = (Vector) properties.get(WIDGETS);
	if (widgetsVec != null) {
	    String	rs = (String) properties.get(BUTTON_WIDTH);
	    // The defaults here are a 4-pixel margin, while layout defaults the margin to 0, which
	    // spreads the buttons over the full width instead.
	    int		buttonWidth = 16, buttonHeight = 16;
	    int		horizMargin = 4;
	    View	widget;

	    if (rs != null) {
		// parseInt throws NumberFormatException on a non-numeric string, and by then the old
		// widgets have already been removed.
		buttonWidth = Integer.parseInt(rs);
	    }
	    rs = (String) properties.get(BUTTON_HEIGHT);
	    if (rs != null) {
		buttonHeight = Integer.parseInt(rs);
	    }
	    rs = (String) properties.get(HORIZ_MARGIN);
	    if (rs != null) {
		horizMargin = Integer.parseInt(rs);
	    }
	    n = widgetsVec.count();
	    for (int i = 0; i < n; i++) {
		Hashtable ws = (Hashtable) widgetsVec.elementAt(i);
		widget = widgetFromProperties(ws);
		if (widget != null) {
		    widget.sizeTo(buttonWidth, buttonHeight);
		    addSubview(widget);
		    // A margin follows each widget except the last index; e.g. three 16-pixel buttons with
		    // margin 4 give 16+4+16+4+16 = 56.
		    if (i < n - 1) {
			size.width += horizMargin + buttonWidth;
		    } else {
			size.width += buttonWidth;
		    }
		}
	    }
	    // Only the width follows the widgets; the current height is kept.
	    size.height = height();
	    sizeTo(size.width, size.height);
	}

	// These steps run even when the table has no Widgets list, which leaves the bar empty at its
	// previous size.
	layout();
	validate();
	setDirty(true);
    }

    public void
    clear ()
    {
	// An empty table has no Widgets entry, so every subview is removed and the bar keeps its size.
	setProperties(new Hashtable());
    }

    public void
    validate ()
    {
	Vector subviewsVector = subviews();
	
	View tempView;
	Button button;
	TargetChain chain = TargetChain.applicationChain();

	// 
	// Update the enabled state of each button in the toolbar.
	//
	int n = subviewsVector.count();
	for (int i = 0; i < n; i++) {
	    tempView = (View) subviewsVector.elementAt(i);
	    if (tempView instanceof Button) {
		button = (Button) tempView;
		// A button is enabled only if it has a command and the application chain can perform it
		// now; enablement is refreshed only when validate runs.
		if (button.command() != null && 
		    chain.canPerformCommand(button.command())) {
		    button.setEnabled(true);
		} else {
		    button.setEnabled(false);
		}
	    }
	}
    }

    View
    widgetFromProperties (Hashtable prop)
    {
	View	toRet = null;
	String	s, s2;

	s = (String) prop.get(WIDGET_TYPE);
	// Any other type returns null and setProperties skips it; a table with no Type entry makes s
	// null and this call throws NullPointerException.
	if (s.equals(BUTTON_TYPE) || s.equals(RADIO_BUTTON_TYPE)) {
	    ToolBarButton button = new ToolBarButton(0, 0, 0, 0);
	    if (s.equals(RADIO_BUTTON_TYPE)) {
		// radio button type
		button.setType(2);
	    }

	    // Set up the button's help...
	    button.setHelp((String) prop.get(BUTTON_HELP));

	    // Set up the button's image
	    s2 = (String) prop.get(BUTTON_IMAGE);
	    if (s2 != null) {
		// A missing bitmap only prints a message, and the button is still created without that
		// image.
		Bitmap bmp = OptIt.loadBitmap(s2);
		if (bmp != null) {
		    button.setNormalImage(bmp);
		} else {
		    System.err.println("Cannot find image " + s2);
		}
	    }

	    // Set up the button's active image
	    s2 = (String) prop.get(BUTTON_A_IMAGE);
	    if (s2 != null) {
		Bitmap bmp = OptIt.loadBitmap(s2);
		if (bmp != null) {
		    button.setActiveImage(bmp);
		} else {
		    System.err.println("Cannot find image " + s2);
		}
	    }

	    // Set up the button's disabled image
	    s2 = (String) prop.get(BUTTON_D_IMAGE);
	    if (s2 != null) {
		Bitmap bmp = OptIt.loadBitmap(s2);
		if (bmp != null) {
		    button.setDisabledImage(bmp);
		} else {
		    System.err.println("Cannot find image " + s2);
		}
	    }

	    // Set up the button's name.
	    s2 = (String) prop.get(BUTTON_NAME);
	    if (s2 != null) {
		// The name table is static and shared by every toolbar; it is created on first use, and a
		// repeated name overwrites the earlier button.
		if (ToolBarButton.namedButtons == null) {
		    ToolBarButton.namedButtons = new Hashtable();
		}
		ToolBarButton.namedButtons.put(s2, button);
	    }

	    s2 = (String) prop.get(BUTTON_TITLE);
	    if (s2 != null) {
		button.setTitle(s2);
	    }

	    // Set up the button's command...
	    s2 = (String) prop.get(BUTTON_COMMAND);
	    if (s2 != null) {
		// Commands are sent through the application target chain, the same chain validate asks
		// when enabling the button.
		button.setTarget(TargetChain.applicationChain());
		button.setCommand(s2);
	    }
	    
	    toRet = button;
	}

	return toRet;
    }

    void
    layout ()
    {
	Rect rect = localBounds();
	Vector svi = subviews();
	View tempView;

	String	hr = (String) properties.get(BUTTON_WIDTH);
	int	buttonWidth = 16, buttonHeight = 16, horizMargin = 0;
	if (hr != null) {
	    buttonWidth = Integer.parseInt(hr);
	}
	hr = (String) properties.get(BUTTON_HEIGHT);
	if (hr != null) {
	    buttonHeight = Integer.parseInt(hr);
	}
	hr = (String) properties.get(HORIZ_MARGIN);
	if (hr != null) {
	    horizMargin = Integer.parseInt(hr);
	}

	int n = svi.count();
	// Without an explicit margin, spread the widgets over the full width
	if (horizMargin == 0 && n > 1) {
	    // For example, width 100 with three 16-pixel buttons gives floor((100 - 48) / 2) = 26
	    // pixels per gap; if the buttons are wider than the bar, the margin goes negative and they
	    // overlap.
	    horizMargin = (int) Math.floor((double) (rect.width - n * buttonWidth) / (double) (n - 1));
	}
	int x = 0, y;

	// This centres the buttons vertically; e.g. bar height 24 with button height 16 gives y = 4.
	y = (int) Math.floor((double) (rect.height - buttonHeight) / 2.0);

	for (int i = 0; i < n; i++) {
	    tempView = (View) svi.elementAt(i);
	    tempView.moveTo(x, y);
	    x += (buttonWidth + horizMargin);
	}
    }

    public void
    didSizeBy (int dw, int dh)
    {
	// Laying out again makes evenly spread gaps follow the new width.
	super.didSizeBy(dw, dh);
	layout();
	setDirty(true);
    }

    public void
    setDebugColor (Color c)
    {
	debugColor = c;
    }

    public void
    drawView (Graphics g)
    {
	if (debugColor != null) {
	    g.setColor(debugColor);
	} else {
	    g.setColor(Color.lightGray);
	}
	// Only the clip rectangle is filled, since that is the area being repainted.
	g.fillRect(g.clipRect());
    }

}
