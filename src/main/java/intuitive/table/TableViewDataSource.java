package intuitive.table;

/**
 * This interface defines the methods by which a TableView interacts
 * with its data source.
 *
 * see intuitive.table.TableView 
 */
public interface TableViewDataSource {

	/**
	 * Return the number of rows this view has to display.
	 */
	public int rowCount(TableView source);

	/**
	 * Ask the data source for the objects that populate this view.
	 *
	 * see intuitive.table.TableView
	 */
	public Object dataForRow(TableView source,int rowIndex,Object identifier);
}
