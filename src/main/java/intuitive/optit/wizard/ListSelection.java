/*
 * Shows a text and a scrolled list whose rows come from a ListSelectionHelper. revert rebuilds the
 * rows from the helper's values and restores its saved index; commit hands back the chosen index
 * and its ListItem.
 */
package intuitive.optit.wizard;

import intuitive.optit.OptIt;

import java.io.IOException;

import netscape.application.Application;
import netscape.application.ListItem;
import netscape.application.ListView;
import netscape.application.ScrollGroup;
import netscape.application.Target;
import netscape.application.TextView;
import netscape.constructor.Plan;
import netscape.util.Hashtable;
import netscape.util.Vector;

public class ListSelection extends DefaultWizardStep implements WizardStep, Target{

    TextView text;
    ListView list;

    public void initFromDescription(Hashtable o){
    	super.initFromDescription(o);
        try {
            Plan plan = ((OptIt)Application.application()).loadInterface("ListSelection", this);
            plan.unarchiveObjects(this);
            plan.addContentsToView(this);
            setBounds(0, 0, plan.size().width, plan.size().height);
            text = (TextView)plan.componentNamed("text");
			// The plan's "list" component is a ScrollGroup; the ListView inside it is the one that
			// holds the rows.
			ScrollGroup listScroller = (ScrollGroup)plan.componentNamed("list");
			list = (ListView)listScroller.contentView();
            String theText = (String)o.get("text");
            text.setString(theText);
        } catch (IOException e) {
            System.out.println(String.valueOf(e));
        }	
    }	

	// For commit/revert; return success
    public boolean commit(){
		// With no row selected the step is not left by Next; Back ignores the answer.
		if (list.selectedIndex() < 0)
			return false;
		if (helper != null)
			((ListSelectionHelper)helper).setSelectedValue(installer.values(), 
				list.selectedIndex(),
				list.itemAt(list.selectedIndex()));
        return true;
    }
    public void revert(){
		// Rows are cleared first so repeated reverts never stack duplicates. Each helper value
		// must be a String, used as a row title.
		list.removeAllItems();
		if (helper != null){
			Vector values = ((ListSelectionHelper)helper).values(installer.values());
			int count = values.count();
			for (int i=0; i<count; i++){
				ListItem item = new ListItem();
				item.setTitle((String)values.elementAt(i));
				list.addItem(item);
			}
			int i = ((ListSelectionHelper)helper).selectedValue(installer.values());
			// An out-of-range index, such as -1 for no saved choice, leaves every row unselected.
			if (i >= 0 && i < values.count())
				list.selectItemAt(i);
		}
		// Runs even without a helper, shrinking the emptied list to its minimum size.
		list.sizeToMinSize();
    }
}
