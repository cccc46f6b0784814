/*
 * Lets an observer decide whether a table search may start; TableView.findTargetReady returns its
 * answer, or true if no observer is set.
 */
package intuitive.table;

public interface TableViewObserver {
	public boolean tableViewWillStartFind(TableView view);
}
