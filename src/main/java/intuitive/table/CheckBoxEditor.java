/*
 * Toggles a check-box cell when the mouse goes down inside its rectangle, writing the new value
 * through the controller and marking that rectangle for redraw.
 */
package intuitive.table;

import netscape.application.MouseEvent;
import netscape.application.Range;
import netscape.application.Rect;

public class CheckBoxEditor implements Editor {

	CheckBoxEditorController controller;

	public CheckBoxEditor(CheckBoxEditorController controller) {
		this.controller = controller;
		}

	@Override
	public void mouseDown(TableView table, MouseEvent me, int row, int col) {
		Rect r = table.rectForCells(new Range(row, 1), new Range(col, 1));
		if (r.contains(me.x, me.y)) {
			Object val = table.dataForRow(row, table.columnAtIndex(col).identifier());
			Integer newVal;
			// Only an Integer zero becomes 1; any other value, such as 5, null or a string,
			// becomes 0.
			if ((val instanceof Integer) && ((Integer)val).intValue() == 0)
				newVal = new Integer(1);
			else
				newVal = new Integer(0);
			if (controller != null) {
				controller.setValueForCell(table.columnAtIndex(col).identifier(), row, newVal);
				table.addDirtyRect(r);
				}
			}
		}
}
