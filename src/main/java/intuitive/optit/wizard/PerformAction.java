/*
 * Runs a PerformActionHelper task with no buttons and shows its progress as HTML. revert starts
 * the task with this step; the helper then calls updateDisplay to refresh the status, taskDone to
 * advance, or taskFailed to hide the installer with false.
 */
package intuitive.optit.wizard;

import intuitive.optit.OptIt;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import netscape.application.Application;
import netscape.application.HTMLParsingException;
import netscape.application.Range;
import netscape.application.TextView;
import netscape.constructor.Plan;
import netscape.util.Hashtable;

public class PerformAction extends DefaultWizardStep {

	TextView textView;

    public void initFromDescription(Hashtable o){
    	super.initFromDescription(o);
        try {
            Plan plan = ((OptIt)Application.application()).loadInterface("WizardText", this);
            plan.unarchiveObjects(this);
            plan.addContentsToView(this);
            setBounds(0, 0, plan.size().width, plan.size().height);
			textView = (TextView)plan.componentNamed("textView");
        } catch (IOException e) {
        }
    }	

	public String defaultButton(){
		return null;
	}
	public String alt1Button(){
		return null;
	}
	public String alt2Button(){
		return null;
	}

	public void revert(){
		if (helper != null)
			((PerformActionHelper)helper).start(installer.values(), this);
    }

	public void updateDisplay(){
		if (helper != null){
			String html = ((PerformActionHelper)helper).getHTMLStatus(installer.values());
			// The HTML is encoded with the platform default charset and imported at the start of
			// the emptied view, replacing the previous status rather than adding to it.
			ByteArrayInputStream is = new ByteArrayInputStream(html.getBytes());
			textView.setString("");
			try{
				textView.importHTMLInRange(is, new Range(0, 0), null, null);
			}catch (IOException e){
				System.out.println(String.valueOf(e));
			}catch (HTMLParsingException e){
				System.out.println(String.valueOf(e));
			}
		}
	}

	public void taskDone(){
		installer.selectNextView();
	}
	public void taskFailed(){
		installer.hide(false);
	}
}
