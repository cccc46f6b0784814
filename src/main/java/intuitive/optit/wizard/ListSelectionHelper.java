/*
 * Supplies the list titles and saved index for a ListSelection step, and receives the chosen index
 * and row.
 */
package intuitive.optit.wizard;

import netscape.application.ListItem;
import netscape.util.Hashtable;
import netscape.util.Vector;

public interface ListSelectionHelper
{
	public Vector values(Hashtable context);
	public int selectedValue(Hashtable context);
	public void setSelectedValue(Hashtable context, int index, ListItem selectedValue);
}
