/*
 * Feeds the servlet paths found by the search to a wizard list and records the pick. The chosen
 * row's title and index are stored as SelectedPath and SelectedIndex, and the stored index, or 0
 * when there is none, is reselected.
 */
package intuitive.optit.wizard.helper;

import intuitive.optit.wizard.ListSelectionHelper;

import netscape.application.ListItem;
import netscape.util.Hashtable;
import netscape.util.Vector;

public class ServletPathSelection implements ListSelectionHelper
{

public Vector values(Hashtable context)
{
	return (Vector) context.get("Paths");
}

/**
 * Gives the index of the first item to be selected.
 */
public int selectedValue(Hashtable context)
{
	Integer index = (Integer)context.get("SelectedIndex");

	if (index != null)
		return ((Integer)index).intValue();
	else
		return 0;
}

/**
 * Selects the row list.
 */
public void setSelectedValue(Hashtable context, int index, ListItem item)
{
	context.put("SelectedPath", item.title());
	context.put("SelectedIndex", new Integer(index));
}

}
