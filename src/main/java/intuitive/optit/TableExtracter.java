/*
 * Encodes the table given by a TableExtracterDataSource. Column titles form the header. Then, for
 * each row counted by the table's data source, stringAtIndex gives one string per column, looked
 * up by column identifier. Output passes through the encoder's beginTable, one appendRow per row
 * and endTable. An IOException ends encoding and is passed as text to reportError.
 */
package intuitive.optit;

import intuitive.table.Column;
import intuitive.table.TableView;

import java.io.IOException;

import netscape.util.Vector;

public class TableExtracter extends GenericExtracter {

	protected TableExtracterDataSource source;

	public TableExtracter(TableExtracterDataSource source) {
		this.source = source;
	}
	
	public void encodeDataImplementation(DataEncoder encoder) {
		Vector columns = source.tableView(this).columns();
		TableView tableView = source.tableView(this);
		String[] headers = new String[columns.count()];
		String[] data = new String[columns.count()];
		
		int k;
		int length = headers.length;
		for (k = 0; k < length; k++) {
			Column column = (Column) columns.elementAt(k);
			headers[k] = column.title();
		}
		
		try {
			encoder.beginTable(headers);
			int j = tableView.dataSource().rowCount(tableView);
			for (int i = 0; i < j; i++) {
				length = columns.count();
				for (k = 0; k < length; k++) {
					Column column = (Column) columns.elementAt(k);
					data[k] = source.stringAtIndex(this, i, column.identifier());
				}
				// The same data array is refilled for every row, so each appendRow call receives
				// one shared array.
				encoder.appendRow(data);
			}
			encoder.endTable();
		} catch (IOException ioException) {
			reportError(String.valueOf(ioException));
		}		
	}
	
	public boolean prepareData() {
		return true;
	}
	
}
