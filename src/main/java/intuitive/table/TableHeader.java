package intuitive.table;

import netscape.application.Button;
import netscape.application.MouseEvent;
import netscape.application.Point;
import netscape.application.Rect;
import netscape.application.Size;
import netscape.application.Target;
import netscape.application.View;
import netscape.util.Enumeration;
import netscape.util.Hashtable;

/**
 * Header view holding one button per column, keyed by column identifier, and handling
 * drag-resizing of column edges.
 */
public class TableHeader extends View
	{
	TableView table;						// The TableView this header belongs to
	Hashtable buttons;						// A hash table of buttons associated with the columns
	/**
	 * The resize zone spans dragW pixels on each side of a column's right edge, 6 pixels in all.
	 */
	static int dragW = 3;	// half-width of the resize zone around each column edge
	
	// Should the tableView follow drags of the header in real-time?
	boolean updateTableInRealTime = true;			

	// Resizing data
	Column resizingColumn;						// The column being resized
    protected boolean isResizing;				// Are we dragging to resize right now
    protected int originalWidth;				// The original width of the resizing column
    protected int widthDelta;					// The change in size of the resizing view
    protected int lastMouseX;					// The last "x" position of the mouse
    protected int maxWidth;

	public TableHeader() {
		this(0, 0, 0, 20);
		}
	public TableHeader(int x, int y, int width, int height) {
		super(x, y, width, height);
		}

	// TableHeader Class Interface

	void createButtons() {
		// Builds a fresh Button2 per column so edge presses reach this header. These buttons are
		// not stored on Column.headerButton, unlike in columnAdded.
		if (table == null)
			return;
		
		// Remove old ones
		if (buttons != null)
			for (Enumeration e = buttons.elements(); e.hasMoreElements(); )
				((View)e.nextElement()).removeFromSuperview();
		
		// Create new ones
		buttons = new Hashtable();
		for (Enumeration e = table.columns.elements(); e.hasMoreElements(); ) {
			Column column = (Column)e.nextElement();
			Button b = new Button2();
			b.setTitle(column.title());
			addSubview(b);
			buttons.put(column.identifier(), b);
			}
		validateButtons();
		setDirty(true);
		}
	
	// TableHeader Class Interface
	
	// Set the TableView containing the header
    public void setTable(TableView tableView) {
		table = tableView;
		columnsChanged();
		}
	
	// Get the table containing the header
    public TableView getTable() {
		return table;
		}
	
	// Set behavior of header if table is being resized
	public void setUpdateTableInRealTime(boolean flag) {
		updateTableInRealTime = flag;
		}
		
	// Get behavior of header if table is being resized
	public boolean getUpdateTableInRealTime() {
		return updateTableInRealTime;
		}
	
	// Get button associated with specific column
    public Button getButtonByIdentifier(Object identifier) {
		return (Button)buttons.get(identifier);
		}

	// Set target and command for a header button
	// associated with the column identifier given
    public void setTargetAndCommand(Object identifier, Target target, String command) {
		Button button = getButtonByIdentifier(identifier);
		if (button != null) {
			button.setTarget(target);
			button.setCommand(command);
			}
		}
	
    // Adjust button boundaries to tableview
	// columns.
	public void validateButtons() {
		if (table == null)
			return;
		// Buttons start one pixel down and are one pixel shorter than the header.
		Rect r = new Rect(0, 1, 0, height() - 1);

		Enumeration e = table.columns().elements();
		int remainingWidth = width();
		while (e.hasMoreElements()) {
			Column column = (Column)e.nextElement();
			// Column might not have a button
			Button2 b = (Button2)buttons.get(column.identifier());
			// Each column takes its width plus one pixel for the joining line: widths 104 and 104
			// place buttons at x 0 and 105.
			r.width = column.getWidth() + 1;		// +1 for TableCellFrame joining
			if (b != null)
				b.setBounds(r);
			r.x += r.width;
			remainingWidth -= r.width;
			}
		}
		
	public void columnAdded(Column column) {
		Button newButton;
		newButton = column.getHeaderButton();
		if (newButton == null) {
			newButton = new Button2();
			column.setHeaderButton(newButton);
			}
		newButton.setTitle(column.title());
		buttons.put(column.identifier(), newButton);
		addSubview(newButton);
		if (table != null) {
			// One pixel per column is held back for the joining lines, e.g. a header 400 wide with
			// 3 columns leaves 397 for the columns.
			table.resizeColumns(width() - table.columns().count());
			table.sizeToMinSize();
			}
		validateButtons();
		setDirty(true);
		}
		
	public void columnRemoved(Column column) {
		Button buttonToRemove = (Button)buttons.remove(column.identifier());
		if (buttonToRemove != null)
			buttonToRemove.removeFromSuperview();
		if (table != null) {
			table.resizeColumns(width() - table.columns().count());
			table.sizeToMinSize();
			}
		validateButtons();
		setDirty(true);
		}
	
	// A substantial change has occurred in the columns (many have been added and many removed,
	// or even a single one of each) and, rather than keep track of the difference, simply
	// rebuild the button set.
	public void columnsChanged() {
		createButtons();
		validateButtons();
		setDirty(true);
		}
		
	// View functionality
	
	public void didSizeBy(int deltaX, int deltaY) {
		super.didSizeBy(deltaX, deltaY);
		if (table != null && table.columns() != null) {
			table.resizeColumns(width() - table.columns().count());
			validateButtons();
			}
		setDirty(true);
		}
		
	/**
	 * Height is always 20; the width sums the columns' minimum widths, or is 100 with no table.
	 */
	public Size minSize() {
		Size s = new Size(0, 20);
		if (table != null) {
			int count = table.columns().count();
			for (int i = 0; i < count; i++)
				s.width += table.columnAtIndex(i).getMinWidth();
			}
		else {
			s.width = 100;
			}
		return s;
		}

	// Header Resizing Protocol

	// Look at the x,y values in the point relative
	// to the header and return the index of
	// column the point is in, unless this is
	// the last resizable column of the table
	// or a column that may not be resized.
	// Return -1 if no column is returned
	private int resizingColumnIndexForPoint(Point p) {
		int index = 0;
		Rect r = new Rect(-dragW, 0, 2*dragW, height());
		Enumeration e = table.columns().elements();
		Column foundObject = null;
		while (e.hasMoreElements()) {
			Column column = (Column)e.nextElement();
			r.x += column.getWidth() + 1;			// +1 for TableCellFrame joining
			if (r.x > p.x)
				break;
			if (r.contains(p)) {
				if (column != table.getLastResizableColumn() && column.isResizable()) {
					foundObject = column;
					break;
					}
				}
			index++;
			}
		if (foundObject != null)
			return index;
		else
			return -1;
		}

	public boolean mouseDown(MouseEvent me) {
		int index = resizingColumnIndexForPoint(new Point(me.x, me.y));
		if (index != -1) {	// The point is in the resizing zone
			resizingColumn = table.columnAtIndex(index);
			if (resizingColumn.isResizable()) {
				// computeRatio covers only the columns right of the dragged one during the drag,
				// and all columns again on mouseUp.
				table.computeRatio(index + 1, table.columns().count() - 1);
				isResizing = true;
				originalWidth = resizingColumn.getWidth();
				widthDelta = 0;
				lastMouseX = me.x;
				// The dragged column may grow until the columns to its right reach their minimum
				// widths. For example, 400 - 3 columns - 104 to the left - 54 minimum to the right
				// = 239.
				maxWidth = width() - table.columns().count() - table.calcWidth(0, index - 1) - table.calcMinWidth(index + 1, table.columns().count() - 1);
				}
			else
				resizingColumn = null;
			}
		return true;
		}
	public void mouseDragged(MouseEvent me) {
		// Drags with no horizontal movement are ignored entirely.
		if (me.x == lastMouseX)	// no horizontal movement
			return;
        if (isResizing) {
 			// widthDelta tracks the total mouse travel, not the clamped width, so a column held at
 			// its limit only moves again once the mouse comes back past that point.
 			widthDelta += (me.x - lastMouseX);
 			int proposedWidth = originalWidth + widthDelta;
 			if (proposedWidth > maxWidth)
 				proposedWidth = maxWidth;
 			// The minimum is applied last, so it wins if maxWidth is smaller.
 			if (proposedWidth < resizingColumn.getMinWidth())
 				proposedWidth = resizingColumn.getMinWidth();
 			resizingColumn.setWidth(proposedWidth);
			table.columnResized(resizingColumn);
			validateButtons();
 			setDirty(true);
 			// When real-time updating is off, the table repaints only on mouseUp.
 			if (getUpdateTableInRealTime() && table != null)
				table.setDirty(true);
		    }
		// Updated even when not resizing, so a later resize starts from mouseDown's value.
		lastMouseX = me.x;
		}
	public void mouseEntered(MouseEvent me) {
		}
	public void mouseExited(MouseEvent me) {
		rootView().removeOverrideCursor();
		}
	public void mouseMoved(MouseEvent me) {
		// The override cursor is set only when it differs, so moving within one zone does nothing.
		if (resizingColumnIndexForPoint(new Point(me.x, me.y)) != -1) {
			if (rootView().cursor() != 11)
				rootView().setOverrideCursor(11);
			}
		else
			if (rootView().cursor() != 0)
				rootView().setOverrideCursor(0);
		}
	/**
	 * Needs a non-null table, because the table is always marked dirty on release.
	 */
	public void mouseUp(MouseEvent me) {
		if (isResizing) {
            originalWidth = 0;
			resizingColumn = null;
			isResizing = false;
			table.computeRatio(0, table.columns().count() - 1);
			}
		setDirty(true);
		table.setDirty(true);
		}
	} //End of Class TableHeader
