/*
 * Shows a fixed text from the description above a scrolled text view. revert fills that view with
 * the SummaryHelper's text for the installer's values; without a helper the view keeps whatever it
 * held.
 */
package intuitive.optit.wizard;

import intuitive.optit.OptIt;

import java.io.IOException;

import netscape.application.Application;
import netscape.application.ScrollGroup;
import netscape.application.TextView;
import netscape.constructor.Plan;
import netscape.util.Hashtable;

public class Summary extends DefaultWizardStep{

    TextView text;
    TextView textView;

    public void initFromDescription(Hashtable o){
    	super.initFromDescription(o);
        try {
            Plan plan = ((OptIt)Application.application()).loadInterface("WizardSummary", this);
            plan.unarchiveObjects(this);
            plan.addContentsToView(this);
            setBounds(0, 0, plan.size().width, plan.size().height);
            text = (TextView)plan.componentNamed("text");
            // The summary goes into the TextView inside the "textScrollGroup" ScrollGroup, not
            // into the group itself.
            ScrollGroup textScroller = (ScrollGroup)plan.componentNamed("textScrollGroup");
			textView = (TextView)textScroller.contentView();
        } catch (IOException e) {
			System.out.println(String.valueOf(e));
        }
        String theText = (String)o.get("text");
		if (theText == null)
			theText = "";
		text.setString(theText);
    }	

    public void revert(){
		if (helper != null)
			textView.setString(((SummaryHelper)helper).getSummaryForContext(installer.values()));
    }
}
