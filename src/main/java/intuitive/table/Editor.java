package intuitive.table;

import netscape.application.MouseEvent;

/**
 * Per-column click handler; CheckBoxEditor toggles a cell's value.
 */
public interface Editor {
	
	// (row, col) is the cell that is being moused.
	// me.x and me.y are in the coordinate system of the table.
	void mouseDown(TableView table, MouseEvent me, int row, int col);
	
	}	// End of interface Editor
