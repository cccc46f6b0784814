/*
 * Shows one of several views at a time. A popup at the top lists their names, and a scroll group
 * below shows the chosen view. views and the popup items are kept in the same order, so a popup
 * index is also a view index. Each selection, whether made through the popup or through
 * selectViewAtIndex, sets the scroll group's content, lays out again and sends the command to the
 * target.
 */
package intuitive.optit;

import netscape.application.BezelBorder;
import netscape.application.Border;
import netscape.application.Color;
import netscape.application.Graphics;
import netscape.application.Popup;
import netscape.application.Rect;
import netscape.application.ScrollGroup;
import netscape.application.Target;
import netscape.application.View;
import netscape.util.Vector;

public class MultipleDisplay extends View implements Target {
	/**
	 * Kept in step with the popup items: add and remove change both at the same index.
	 */
	Vector		views;
	ScrollGroup	scrollGroup;
	Popup		popup;
	Border		border;
	Target		target;
	String		command;
	
public MultipleDisplay()
{
	super();
	popup = new Popup();
	popup.setTarget(this);
	addSubview(popup);

	views = new Vector();
	scrollGroup = new ScrollGroup();
	scrollGroup.setVertScrollBarDisplay(1);
	scrollGroup.setHorizScrollBarDisplay(2);
	scrollGroup.setAutoResizeSubviews(true);
	scrollGroup.setBackgroundColor(Color.white);
	scrollGroup.setBorder(null);
	
	addSubview(scrollGroup);

	// Painted by drawView; layout insets both subviews by its interior.
	border = BezelBorder.loweredBezel();
	layout();
}

public void setTargetAndCommand(Target target, String command)
{
	this.target = target;
	this.command = command;
}

/**
 * Sent on every selection, including the automatic first one in addPossibleView.
 */
void performCommand()
{
	if (target != null) {
		target.performCommand(command, this);
	}
}

/**
 * With an interior of 2,2,196,296 and a 16-pixel scroll bar, the popup gets 2,2,180,18 and the
 * scroll group gets 2,20,196,278.
 */
public void layout()
{
	Rect bounds = localBounds();
	Rect where = new Rect();
	
	border.computeInteriorRect(bounds, bounds);
	where.setBounds(bounds);
	where.height = 18;
	where.width -= scrollGroup.vertScrollBar().width();
	// The popup is narrowed by the scroll bar's width so it lines up with the content area next to
	// the vertical bar.
	popup.setBounds(where);
	where.y += 18;
	where.height = bounds.x + bounds.height - where.y;
	where.width += scrollGroup.vertScrollBar().width();
		
	scrollGroup.setBounds(where);
	View view = scrollGroup.contentView();

	if (view != null) {
		view.sizeToMinSize();
		// A content view narrower than the popup is widened to the popup's width.
		if (view.width() < popup.width()) {
			view.setBounds(view.x(), view.y(), popup.width(),
				view.height());
			view.setDirty(true);
		}
	}
	setDirty(true);
}

public void addPossibleView(View view, String name)
{
	views.addElement(view);
	popup.addItem(name, "popupChanged");
	// The first view added is shown at once.
	if (scrollGroup.contentView() == null) {
		selectViewAtIndex(0);
	}
}

// If they're removing the visible view, it will automatically select index 0
public void removePossibleViewAtIndex(int index)
{
	View pView;
	
	pView = (View) views.elementAt(index);
	views.removeElementAt(index);
	popup.removeItemAt(index);
	// When the view being shown is removed, index 0 is shown in its place.
	if (pView == selectedView()) {
		selectViewAtIndex(0);
	}	
}

public void selectViewAtIndex(int index)
{
	popup.selectItemAt(index);
	// index must be valid in views, because it is looked up directly.
	scrollGroup.setContentView((View) views.elementAt(index));
	layout();
	performCommand();
}

public void performCommand(String command, Object sender)
{
	if (command.equals("popupChanged")) {
		popupChanged();
	}
}

public void popupChanged()
{
	// The popup's new index picks the matching view.
	selectViewAtIndex(popup.selectedIndex());
}

public int indexViewSelected()
{
	return popup.selectedIndex();
}

public void drawView(Graphics g)
{
	border.drawInRect(g, localBounds());
}

public void didSizeBy(int w, int h)
{
	super.didSizeBy(w, h);
	layout();
	setDirty(true);
}

public View selectedView()
{
	return scrollGroup.contentView();
}
	
} //MultipleDisplay
