package intuitive.optit;

import intuitive.table.TableView;

/**
 * Supplies the table and cell strings for a TableExtracter. index is the row index passed by
 * encodeDataImplementation.
 */
public interface TableExtracterDataSource {
	public TableView tableView(TableExtracter extracter);
	/** generates a String from the actual data. */
	public String stringAtIndex(TableExtracter extracter, int index,Object columnIdentifier);
	/** a reference to the image. */
	public String imageAtIndex(TableExtracter extracter, int index,Object columnIdentifier);
}
