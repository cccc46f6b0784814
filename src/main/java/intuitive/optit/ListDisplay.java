/*
 * Shows a list of strings as a single-column table inside a scroll group, with a lowered bezel
 * drawn around it. The display is the table's data source and forwards row count and row text to a
 * ListDisplayDataSource. The table's click and double-click commands come back through
 * performCommand and are passed on to an outside target as the configured command or double-click
 * command. After the source's strings change, dataChanged resizes the table to the new row count
 * and redraws it.
 */
package intuitive.optit;

import intuitive.table.Column;
import intuitive.table.TableHeader;
import intuitive.table.TableScrollGroup;
import intuitive.table.TableView;
import intuitive.table.TableViewDataSource;

import netscape.application.BezelBorder;
import netscape.application.Border;
import netscape.application.Button;
import netscape.application.Color;
import netscape.application.ContainerView;
import netscape.application.Graphics;
import netscape.application.Rect;
import netscape.application.Target;

public class ListDisplay extends ContainerView implements Target, TableViewDataSource {
	TableScrollGroup	scrollGroup;
	TableView		tableView;
	TableHeader		header;
	Column			col;
	Target			target;
	String			command;
	String			doubleClickCommand;
	ListDisplayDataSource	dataSource;
	/**
	 * Shared with the only column, so setForegroundColor and foregroundColor act on the text color
	 * of every row.
	 */
	StringRenderer		renderer;
	/**
	 * Painted by drawView and used by layout to inset the scroll group; the view's own border is
	 * set to null, so this bezel is kept apart from it.
	 */
	Border			border;
	/**
	 * Whether the header is attached to the scroll group; it starts false, so the title stays
	 * hidden until setTitle or setTitleEnabled(true).
	 */
	boolean			titleEnabled;
	
public ListDisplay() {
	super();
	titleEnabled = false;

	tableView = new TableView(0, 0, 0, 0);
	tableView.setRowInteriorHeight(16); 
	tableView.setSelectionColor(new Color(0, 0, 128));
	// Rows come from this object's rowCount and dataForRow, which read dataSource.
	tableView.setDataSource(this);

	header = new TableHeader();	
	col = new Column("data", renderer = new StringRenderer());
	tableView.addColumn(col);
	header.setTable(tableView);
	tableView.setHeader(header);
	// The title button is disabled, and its disabled title color is set to black so the title is
	// not drawn greyed out.
	Button b = header.getButtonByIdentifier(col.identifier());
	b.setEnabled(false);
	b.setDisabledTitleColor(Color.black);
	b.setImagePosition(0);
	b.setImage(OptIt.loadBitmap("unsort"));

	tableView.setBackgroundColor(Color.white);
	// Table commands come to this object's performCommand, which turns them into calls to the
	// outside target.
	tableView.setTarget(this);
	tableView.setCommand("selectionChanged");
	tableView.setDoubleClickCommand("doubleSelectionChanged");
	tableView.setGridColor(Color.lightGray);
	tableView.setGridThickness(1);
	
	scrollGroup = new TableScrollGroup(0, 0, 0, 0);
	scrollGroup.setVertScrollBarDisplay(1);
	scrollGroup.setHorizScrollBarDisplay(2);
	scrollGroup.setBackgroundColor(Color.white);
	scrollGroup.setContentView(tableView);
	scrollGroup.scrollView().setBuffered(true);
	// The scroll group has no border of its own because drawView paints the bezel around it.
	scrollGroup.setBorder(null);
	addSubview(scrollGroup);
	
	border = BezelBorder.loweredBezel();
	setBorder(null);
	
	layout();
}

public void setBuffered(boolean on)
{
	scrollGroup.scrollView().setBuffered(on);
}

public void setAllowsEmptySelection(boolean allows)
{
	tableView.setAllowsEmptySelection(allows);
}

public TableView tableView()
{
	return tableView;
}

public void layout()
{
	Rect bounds = localBounds();
	// Input and output are the same rect, so bounds shrinks in place to the bezel's interior and
	// the scroll group sits inside the drawn edge.
	border.computeInteriorRect(bounds, bounds);
	
	scrollGroup.setBounds(bounds);
	// The table is resized from the current row count on each layout, so a resize also picks up
	// added or removed rows.
	tableView.sizeToMinSize();
	tableView.setDirty(true);
}

public void setTitleEnabled(boolean enabled)
{
	titleEnabled = enabled;
	if (!titleEnabled) {
		// Only the header is detached; it stays in its field so that setting the flag again can
		// reattach it.
		scrollGroup.setHeader(null);
	} else {
		scrollGroup.setHeader(header);
	}
}

public boolean titleEnabled()
{
	return titleEnabled;
}

public void didSizeBy(int dw, int dh)
{
	super.didSizeBy(dw, dh);
	layout();
	setDirty(true);
}

public void setTitle(String title)
{
	col.setTitle(title);
	// Sets both the column title and the header button title, then turns the header on so the
	// title is visible.
	header.getButtonByIdentifier(col.identifier()).setTitle(title);
	setTitleEnabled(true);
}

public String title()
{
	return col.title();
}

/**
 * Only the two command names set on the table in the constructor are handled; any other command is
 * ignored.
 */
public void performCommand(String command, Object sender)
{
	if (command.equals("selectionChanged")) {
		performCommand();
	} else if (command.equals("doubleSelectionChanged")) {
		performDoubleClickCommand();
	}
}

public void setTarget(Target target)
{
	this.target = target;
}

public Target target()
{
	return target;
}

public void setCommand(String command)
{
	this.command = command;
}

public String command()
{
	return command;
}

public void setDoubleClickCommand(String command)
{
	this.doubleClickCommand = command;
}

/**
 * Nothing is sent unless both a target and a double-click command have been set.
 */
public void performDoubleClickCommand()
{
	if (target != null && doubleClickCommand != null) {
		target.performCommand(doubleClickCommand, this);
	}
}

public void performCommand()
{
	if (target != null && command != null) {
		target.performCommand(command, this);
	}
}

/**
 * Swapping the source resizes and redraws the table but sends no command to the target.
 */
public void setDataSource(ListDisplayDataSource source)
{
	dataSource = source;
	tableView.sizeToMinSize();
	tableView.setDirty(true);
}

public ListDisplayDataSource dataSource()
{
	return dataSource;
}

/**
 * With no source the table has zero rows, so it draws empty.
 */
public int rowCount(TableView table)
{
	if (dataSource != null) {
		return dataSource.stringCount(this);
	} else {
		return 0;
	}
}

public Object dataForRow(TableView table, int row, Object col)
{
	if (dataSource != null) {
		return dataSource.stringAtIndex(this, row);
	} else {
		return null;
	}
}

/**
 * The table is resized to the source's new count first, then both this view and the table are
 * marked for redraw.
 */
public void dataChanged()
{
	tableView.sizeToMinSize();
	setDirty(true);	
	tableView.setDirty(true);
}

public void selectRow(int row)
{
	// The row is scrolled into view as well, so selecting an off-screen row makes it visible.
	tableView.selectRow(row);
	tableView.scrollRowToVisible(row);	
}

public int selectedRow()
{
	return tableView.selectedRow();
}

public void drawView(Graphics g)
{
	border.drawInRect(g, localBounds());
}

public void setEnabled(boolean enabled)
{
	tableView.setEnabled(enabled);
}

public boolean isEnabled()
{
	return tableView.isEnabled();
}

/**
 * Both the scroll group and the table get the color, so the area below the last row matches the
 * rows.
 */
public void setBackgroundColor(Color color)
{
	scrollGroup.setBackgroundColor(color);
	tableView.setBackgroundColor(color);
	setDirty(true);
}

/**
 * The color is read back from the scroll group's scroll view, not from the table.
 */
public Color backgroundColor()
{
	return scrollGroup.scrollView().backgroundColor();
}

public void setForegroundColor(Color color)
{
	renderer.setColor(color);
	setDirty(true);
}

public Color foregroundColor()
{
	return renderer.color();
}

	
} //ListDisplay
