/*
 * Combo box whose drop-down list is a tree. When closed, it draws the selected path's last object
 * inside a lowered bezel using the tree's renderers and image. A press in the text area, or the
 * down-arrow button, opens a modal popup window holding the tree in a scroll group. While the
 * popup is open, the combo observes application events and hides it on a press outside it. A
 * selection change also hides it and sends the command to the target with the combo as data.
 */
package intuitive.optit;

import intuitive.table.Renderer;
import intuitive.table.Sizer;
import intuitive.table.TreeView;
import intuitive.table.TreeViewDataSource;
import intuitive.table.TreeViewObserver;

import netscape.application.Application;
import netscape.application.BezelBorder;
import netscape.application.Bitmap;
import netscape.application.Border;
import netscape.application.Color;
import netscape.application.ContainerView;
import netscape.application.Event;
import netscape.application.Graphics;
import netscape.application.InternalWindow;
import netscape.application.LineBorder;
import netscape.application.MouseEvent;
import netscape.application.Rect;
import netscape.application.ScrollGroup;
import netscape.application.Size;
import netscape.application.Target;
import netscape.application.View;
import netscape.util.Vector;

public
class
TreeCombo
    extends View
    implements Target, EventObserver, TreeViewObserver {

    ContainerView	container;
    Border		border;
    ImmediateButton	downButton;
    TreeView		treeView;
    InternalWindow	popup;
    ScrollGroup		sg;
    Target		target;
    String		command;
    /**
     * Set only by validate; setDataSource does not refresh it, so validate must run after the data
     * source changes.
     */
    boolean		hasData = false;
    boolean		enabled = true;
    static final	Color selectionColor = Color.white;

    public TreeCombo (int x, int y, int w, int h)
    {
	super(x, y, w, h);

	// The popup and its contents start at 100 by 100; popupWithEvent resets all their bounds
	// before each show.
	popup = new InternalWindow(0, 0, 0, 100, 100);
	popup.setBuffered(true);
	container = new ContainerView(0, 0, 100, 100);
	container.setBorder(LineBorder.blackLine());
	sg = new ScrollGroup(0, 0, 100, 100);
	// no horizontal scroll bar, vertical one only as needed
	sg.setHorizScrollBarDisplay(0);
	sg.setVertScrollBarDisplay(2);
	sg.setBackgroundColor(Color.white);
	sg.setBorder(null);
	sg.scrollView().setBuffered(true);
	treeView = new TreeView();
	treeView.setDrawsOpenCloseBoxes(false);
	treeView.setPopupSelectionMode(true);
	treeView.setObserver(this);
	treeView.setNotifiesDuringDrag(true);
	sg.setContentView(treeView);
	popup.addSubview(container);
	container.addSubview(sg);

	border = BezelBorder.loweredBezel();

	downButton = new ImmediateButton(0, 0, 10, 10);
	downButton.setTarget(this);
	downButton.setCommand("popup");
	downButton.setImage(Bitmap.bitmapNamed("netscape/application/ScrollDownArrow.gif", true, true));
	downButton.setAltImage(Bitmap.bitmapNamed("netscape/application/ScrollDownArrowActive.gif", true, true));
	addSubview(downButton);

	layout();
	validate();
    }

    public void
    layout ()
    {
	Rect b = localBounds();
	border.computeInteriorRect(b, b);
	// This makes a square button at the right edge of the bezel interior; e.g. an interior at x 2,
	// 96 wide and 16 tall, gives a 16 by 16 button at x 82.
	b.x = b.x + b.width - b.height;
	b.width = b.height;
	downButton.setBounds(b);
    }

    public void
    didSizeBy (int dw, int dh)
    {
	super.didSizeBy(dw, dh);
	layout();
	setDirty(true);
    }

    public void
    setDataSource (TreeViewDataSource tds)
    {
	treeView.setDataSource(tds);
    }

    public TreeViewDataSource
    dataSource ()
    {
	return treeView.dataSource();
    }

    public void
    drawView (Graphics g)
    {
	Rect interior, clip;
	Vector vec;

	interior = localBounds();
	clip = g.clipRect();

	border.drawInRect(g, interior);
	border.computeInteriorRect(interior, interior);
	// Only the part of the interior inside the clip is filled.
	interior.intersectWith(clip);

	if (interior.width > 0 && interior.height > 0) {
	    // draw the background color
	    if (hasData && enabled) {
		g.setColor(selectionColor);
	    } else {
		g.setColor(Color.lightGray);
	    }
	    g.fillRect(interior);
	}
	
	// Nothing more is drawn without a root object or a selection; the object shown is the last
	// element of the selected path.
	if (treeView.dataSource() != null &&
	    treeView.dataSource().rootObject(treeView) != null) {
	    vec = treeView.selectedPath();
	    if (vec != null && vec.count() > 0) {
		// draw the combo with the selectedPath.
		// Basically the same thing that the treeView does.
		Rect r;
		Rect imgRect;
		r = imageRect();
		imgRect = r;
		treeView.renderer().renderObject(g, vec.lastElement(), rendererRect(),
		    this, false);
		if (treeView.accessoryRenderer() != null) {
		    treeView.accessoryRenderer().renderObject(g, vec.lastElement(),
			accRendererRect(), this, false);
		}
		// drawAt is called on the returned image without a check, so the data source must supply
		// an image for the selected object.
		treeView.dataSource().imageForObject(treeView,
		    vec.lastElement()).drawAt(g, imgRect.x, imgRect.y);
	    }
	}
    }

    public Rect imageRect ()
    {
	Rect imgRect = localBounds();
	border.computeInteriorRect(imgRect, imgRect);
	imgRect.x += TreeView.openerSize.width + 2;
	imgRect.y += ((imgRect.height - treeView.imageSize().height) / 2);
	imgRect.width = treeView.imageSize().width;
	imgRect.height = treeView.imageSize().height;
	return imgRect;
    }

    public Rect textRect ()
    {
	Rect textRect;
	textRect = imageRect();
	textRect.x = textRect.x + treeView.imageSize().width + 6;
	textRect.y = localBounds().x + border.topMargin();
	textRect.height = localBounds().height - border.topMargin() -
	    border.bottomMargin();
	// The width stops before the arrow button, whose width equals the interior height; the text
	// starts 6 pixels after the image.
	textRect.width = localBounds().width - border.rightMargin() -
	    textRect.height - textRect.x;
	return textRect;
    }

    public Rect rendererRect ()
    {
	Rect t = textRect();
	int w;

	if (treeView.accessoryRenderer() != null) {
	    w = treeView.accessoryRendererWidthRatio();
	    // The accessory gets a percentage of the text width; e.g. ratio 30 on a 200-pixel rect
	    // leaves 140 pixels for the main renderer.
	    w = (w * t.width) / 100;
	    t.width -= w;
	}

	return t;
    }

    public Rect accRendererRect ()
    {
	Vector v;
	Rect t = textRect();
	int oW, w;

	if (treeView.accessoryRenderer() != null) {
	    v = treeView.selectedPath();
	    // The accessory starts after the sizer's width for the selected object plus 16; this needs
	    // a non-empty selected path, which drawView checks before calling.
	    oW = treeView.sizer().requiredWidthToDisplayObject(v.lastElement());
	    oW += 16;
	    w = oW;
	    t.x += w;
	    t.width -= w;
	}

	return t;
    }

    public View viewForMouse (int x, int y)
    {
	// Clicks in the text area go to the combo itself, so mouseDown can open the popup; elsewhere
	// normal hit testing reaches the arrow button.
	if (textRect().contains(x, y)) {
	    return this;
	}

	return super.viewForMouse(x, y);
    }

    public boolean
    mouseDown (MouseEvent e)
    {
	// Returning false when there is no data or the combo is disabled leaves the press unhandled.
	if (hasData && enabled) {
	    popupWithEvent(e);
	    return true;
	} else {
	    return false;
	}
    }

    public void
    performCommand (String cmd, Object data)
    {
	if (cmd.equals("popup")) {
	    popupWithEvent(null);
	}
    }

    public void
    popupWithEvent (MouseEvent evt)
    {
	Rect b;

	// The tree is refreshed first because the popup height is taken from the tree's height.
	treeView.treeStructureChanged();

	b = localBounds();
	// The popup opens one pixel below the combo, as tall as the tree plus 2 for its one-pixel line
	// border, and is clipped to the root; e.g. root y 50, height 20 and tree height 200 give y 71
	// and height 202.
	b.y += b.height + 1;
	b.height = treeView.height() + 2;
	convertRectToView(null, b, b);
	b.intersectWith(rootView().localBounds());

	container.setBounds(0, 0, b.width, b.height);
	// The scroll group sits inside the container's one-pixel border.
	sg.setBounds(1, 1, b.width - 2, b.height - 2);
	popup.setBounds(b.x, b.y, b.width, b.height);
	popup.setRootView(rootView());

	((OptIt) Application.application()).addEventObserver(this);
	// Mouse tracking goes straight to the tree, which stays in selecting mode while the press that
	// opened the popup is being tracked.
	rootView().setMouseView(treeView);
	treeView.setSelecting(true);
	// The tree is stretched to the scroll view's width so that rows span the popup.
	treeView.setBounds(treeView.x(), treeView.y(), treeView.superview().width(),
	    treeView.height());
	// popup, handle events, return.
	popup.showModally();
	// Once the modal loop returns, selecting ends and the combo stops observing events, so
	// willProcessEvent acts only while the popup is shown.
	treeView.setSelecting(false);
	((OptIt) Application.application()).removeEventObserver(this);
    }

    public void
    willProcessEvent (Event e)
    {
	// Events are ignored while the tree is still tracking a selection; after that, a press outside
	// the popup bounds closes it.
	if (e instanceof MouseEvent && !treeView.isSelecting()) {
	    MouseEvent me = (MouseEvent) e;
	    // -1 is the mouse-down event type
	    if (me.type() == -1 &&
		!popup.bounds().contains(me.x, me.y)) {
		popup.hide();
	    }
	}
    }

    // TreeViewObserver methods

    public void
    selectionDidChange (TreeView view)
    {
	// The command is sent only when both target and command are set, with this combo as data so
	// the receiver can read selectedPath.
	popup.hide();

	if (target != null && command != null) {
	    target.performCommand(command, this);
	}

	setDirty(true);
    }

    public boolean
    treeWillStartFind (TreeView v)
    {
	return true;
    }

    public void
    treeOpeningNode (TreeView v, Object o)
    {
    }

    public void
    treeClosingNode (TreeView v, Object o)
    {
    }

    // TreeView pass-through methods

    public void
    selectPath (Vector path)
    {
	// The combo is not marked dirty here.
	treeView.selectPath(path);
    }

    public Vector
    selectedPath ()
    {
	return treeView.selectedPath();
    }

    public void
    setRenderer (Renderer r)
    {
	treeView.setRenderer(r);
    }

    public void
    setAccessoryRenderer (Renderer r)
    {
	treeView.setAccessoryRenderer(r);
    }

    public void
    setAccessoryRendererWidthRatio (int value)
    {
	treeView.setAccessoryRendererWidthRatio(value);
    }

    public void
    setSizer (Sizer s)
    {
	treeView.setSizer(s);
    }
    public void
    setImageSize (Size sz)
    {
	treeView.setImageSize(sz);
    }

    // Target methods

    public void
    setTarget (Target t)
    {
	target = t;
    }

    public Target
    target ()
    {
	return target;
    }

    public void
    setCommand (String cmd)
    {
	command = cmd;
    }

    public String
    command ()
    {
	return command;
    }

    public void
    validate ()
    {
	// hasData needs both a data source and a root object from it.
	if (treeView.dataSource() != null &&
	    treeView.dataSource().rootObject(treeView) != null ) {
	    hasData = true;
	} else {
	    hasData = false;
	}
	if (hasData && enabled) {
	    // When usable, the active arrow image is used for both button states; otherwise the plain
	    // arrow is used and the button is disabled.
	    downButton.setImage(Bitmap.bitmapNamed("netscape/application/ScrollDownArrowActive.gif", true, true));
	    downButton.setAltImage(Bitmap.bitmapNamed("netscape/application/ScrollDownArrowActive.gif", true, true));
	    downButton.setEnabled(true);
	} else {
	    downButton.setImage(Bitmap.bitmapNamed("netscape/application/ScrollDownArrow.gif", true, true));
	    downButton.setAltImage(Bitmap.bitmapNamed("netscape/application/ScrollDownArrow.gif", true, true));
	    downButton.setEnabled(false);
	}
    }

    public void
    setEnabled (boolean value)
    {
	// Only an actual change triggers validate and a redraw.
	if (enabled != value) {
	    enabled = value;
	    validate();
	    setDirty(true);
	}
    }
 
    public boolean
    isEnabled ()
    {
	return enabled;
    }
}
