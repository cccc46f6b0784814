/*
 * Edits a Vector of strings in place. The table lists the strings, the text field edits the
 * selected row, and the two buttons append or delete rows. Every control targets this object, and
 * performCommand sends each command to selectionChanged, valueFieldChanged, add or remove.
 * selectionChanged keeps the field and the remove button in step with the selection.
 * validateSelection pulls the selection back into range after the list is replaced or shrinks, and
 * strings() first writes any edit still in progress into the list.
 */
package intuitive.optit;

import intuitive.table.Column;
import intuitive.table.TableView;
import intuitive.table.TableViewDataSource;

import netscape.application.Button;
import netscape.application.Color;
import netscape.application.Rect;
import netscape.application.ScrollGroup;
import netscape.application.Target;
import netscape.application.TextField;
import netscape.application.View;
import netscape.util.Vector;

public class ListEditor extends View implements Target, TableViewDataSource {
	ScrollGroup		scrollGroup;
	TableView		tableView;
	Column			col;
	TextField		valueField;
	Button			addButton;
	Button 			removeButton;
	/**
	 * The list being edited, changed directly by add, remove and valueFieldChanged; while it is
	 * null the add button is disabled and add and remove return at once.
	 */
	Vector			strings;
	/**
	 * Optional; when set, add asks it for the new string, passing the selected string as the base.
	 */
	ListValueProvider 	listValueProvider;
	
	
public ListEditor(int x, int y, int w, int h)
{
	super(x, y, w, h);
	scrollGroup = new ScrollGroup();
	scrollGroup.setVertScrollBarDisplay(1);
	scrollGroup.setHorizScrollBarDisplay(0);
	scrollGroup.setBackgroundColor(Color.white);
	scrollGroup.setAutoResizeSubviews(true);
	
	addSubview(scrollGroup);
	
	tableView = new TableView(0, 0, 0, 0);
	tableView.setRowInteriorHeight(16); 
	tableView.setSelectionColor(new Color(0, 0, 128));
	tableView.setDataSource(this);
	col = new Column("data", new StringRenderer());
	tableView.addColumn(col);
	
	tableView.setBackgroundColor(Color.white);
	tableView.setTarget(this);
	tableView.setCommand("selectionChanged");
	tableView.setGridColor(Color.lightGray);
	tableView.setGridThickness(1);
	
	scrollGroup.setContentView(tableView);
	
	valueField = new TextField();
	valueField.setTarget(this);
	valueField.setCommand("valueFieldChanged");
	addSubview(valueField);
	
	addButton = new Button();
	addButton.setTarget(this);
	addButton.setCommand("add");
	addSubview(addButton);
	
	removeButton = new Button();
	removeButton.setTarget(this);
	removeButton.setCommand("remove");
	addSubview(removeButton);

	// Buttons and the value field take their first enabled and editable state only after layout
	// has placed them.
	layout();
	
	validateControls();
	selectionChanged();
}

/**
 * Stacks the controls from the bottom up. For bounds of 200 by 300, both buttons sit at y 280 with
 * width (200-2)/2 = 99: add at x 0 and remove at x 101. The field is at y 258 with width 200. The
 * scroll group fills from y 0 down to the field, with a height of 300 - (300 - 258) = 258.
 */
public void layout()
{
	Rect bounds = localBounds();
	Rect where = new Rect();
	
	where.setBounds(0, bounds.height - 20, (bounds.width - 2) / 2, 20);
	addButton.setBounds(where);
	where.x += where.width + 2;
	removeButton.setBounds(where);
	
	where.x = 0;
	where.y -= 22;
	where.width = bounds.width;
	valueField.setBounds(where);
	
	where.height = bounds.height - (bounds.height - where.y);
	where.y = 0;
	scrollGroup.setBounds(where);
	
	// The table's width is set to the scroll view's visible width, and the column's width to the
	// table's, so the single column fills the list; the table's height is left unchanged.
	tableView.setBounds(tableView.x(), tableView.y(),
		scrollGroup.scrollView().width(), tableView.height());
	col.setWidth(tableView.width());
}

public void didSizeBy(int dw, int dh)
{
	super.didSizeBy(dw, dh);
	layout();
	setDirty(true);
}

public void setAddLabel(String label)
{
	addButton.setTitle(label);
}

public String addLabel()
{
	return addButton.title();
}

public void setRemoveLabel(String label)
{
	removeButton.setTitle(label);
}

public String removeLabel()
{
	return removeButton.title();
}

/**
 * Only the add button depends on having a list; the remove button is set in selectionChanged from
 * the selection.
 */
public void validateControls()
{
	if (strings != null) {
		addButton.setEnabled(true);
	} else {
		addButton.setEnabled(false);
	}
}

public void setStrings(Vector vector)
{
	// An edit in progress is cancelled rather than completed before the list is swapped.
	if (valueField.isBeingEdited() == true) {
		valueField.cancelEditing();
	}
	strings = vector;
	tableView.sizeToMinSize();
	tableView.setDirty(true);
	validateControls();
	validateSelection();
	selectionChanged();
}

/**
 * Completes an edit in progress and copies the field into the selected row, so the returned vector
 * includes text still being typed.
 */
public Vector strings()
{
	if (valueField.isBeingEdited() == true) {
		valueField.completeEditing();
		valueFieldChanged();
	}
	return strings;
}

/**
 * Pulls the selection back into range. With 3 strings and row 5 selected, row 2 becomes selected;
 * with no selection and a non-empty list, row 0 is selected; with a null or empty list, the
 * selection is cleared to -1.
 */
public void validateSelection()
{
	int row;
	
	row = tableView.selectedRow();
	if (strings != null && strings.count() > 0 && row >= strings.count()) {
		row = strings.count() - 1;
		tableView.selectRow(row);
	} 
	if (row < 0 || strings == null || row >= strings.count()) {
		if (strings != null && strings.count() > 0) {
			tableView.selectRow(0);
		} else {
			tableView.selectRow(-1);
		}
	}
}	

/**
 * With no selection the field is cleared, greyed and read-only and remove is disabled; otherwise
 * the field shows the selected string, which needs strings to be non-null.
 */
public void selectionChanged()
{
	int row;
	
	row = tableView.selectedRow();
	if (row == -1) {
		valueField.setEditable(false);
		valueField.setBackgroundColor(Color.lightGray);
		valueField.setStringValue("");
		removeButton.setEnabled(false);
	} else {
		valueField.setEditable(true);
		valueField.setBackgroundColor(Color.white);
		valueField.setStringValue((String) strings.elementAt(row));
		removeButton.setEnabled(true);
	}
}	

public int rowCount(TableView table)
{
	if (strings != null) {
		return strings.count();
	} else {
		return 0;
	}
}

public Object dataForRow(TableView table, int row, Object col)
{
	if (strings != null) {
		return strings.elementAt(row);
	} else {
		return null;
	}
}

public void performCommand(String command, Object sender)
{
	if (command.equals("selectionChanged")) {
		selectionChanged();
		return;
	}
	if (command.equals("valueFieldChanged")) {
		valueFieldChanged();
		return;
	}
	if (command.equals("add")) {
		add();
		return;
	}
	if (command.equals("remove")) {
		remove();
		return;
	}
}

/**
 * Writes the field's text over the selected row; the count is unchanged, so a redraw is enough and
 * no resize is needed.
 */
public void valueFieldChanged()
{
	int row;
	
	row = tableView.selectedRow();
	// Ignored when nothing is selected or there is no list.
	if (row == -1 || strings == null) {
		return;
	}
	strings.replaceElementAt(row, valueField.stringValue());
	tableView.setDirty(true);
}

/**
 * Always appends to the end, selects the new last row and selects the field's text, so typing
 * replaces the new value.
 */
public void add()
{
	String str;
	int row;
	
	if (strings == null) {
		return;
	}

	if (listValueProvider != null) {
		row = tableView.selectedRow();
		// An out-of-range or missing selection gives the provider an empty string as its base.
		if (row >= 0 && row < strings.count()) { 
			str = (String) strings.elementAt(row);		
		} else {
			str = "";
		}
		strings.addElement(listValueProvider.createNewValue(str));
	} else {
		strings.addElement("New value");
	}
	// The table is resized before the last row is selected, so the new row is counted first.
	tableView.sizeToMinSize();
	tableView.selectRow(strings.count() - 1);	
	validateControls();
	selectionChanged();
	valueField.selectText();
}

/**
 * Deletes the selected row, then validateSelection moves the selection back into range: removing
 * row 2 of 3 leaves 2 rows and selects row 1.
 */
public void remove()
{
	int row;
	
	if (strings == null) {
		return;
	}

	row = tableView.selectedRow();
	if (row == -1) {
		return;
	}
	strings.removeElementAt(row);
	tableView.sizeToMinSize();
	tableView.setDirty(true);
	validateSelection();
	selectionChanged();
}

public void setNewValueProvider(ListValueProvider provider)
{
	listValueProvider = provider;
}

public ListValueProvider newValueProvider()
{
	return listValueProvider;
}

} //ListEditor
