/*
 * Receives a cell's new value, keyed by column identifier and row.
 */
package intuitive.table;

public interface CheckBoxEditorController {
	void setValueForCell(Object columnName, int row, Object object);
}
