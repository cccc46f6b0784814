/*
 * Offers up to six radio buttons, named radio0 to radio5 in the layout, titled from the
 * description's "buttonTitles" Vector, which must be present. The plan is kept in a field because
 * commit and revert look buttons up by name. revert selects the helper's default index, or the
 * first button found without a helper; commit reports the selected index to the RadioListHelper.
 */
package intuitive.optit.wizard;

import intuitive.optit.OptIt;

import java.io.IOException;

import netscape.application.Application;
import netscape.application.Button;
import netscape.application.TextView;
import netscape.constructor.Plan;
import netscape.util.Hashtable;
import netscape.util.Vector;

public class RadioList extends DefaultWizardStep{

    TextView topText, bottomText;
	Plan plan;

    public void initFromDescription(Hashtable o){
    	super.initFromDescription(o);
        try {
            plan = ((OptIt)Application.application()).loadInterface("WizardRadioList", this);
            plan.unarchiveObjects(this);
            plan.addContentsToView(this);
            setBounds(0, 0, plan.size().width, plan.size().height);
			topText = (TextView)plan.componentNamed("topText");
			bottomText = (TextView)plan.componentNamed("bottomText");

			Vector buttonTitles = (Vector)o.get("buttonTitles");
			// A slot past the end of buttonTitles, or with an empty title, has its button removed.
			// Example: titles {"A", "", "C"} keep radio0 and radio2 and remove radio1, radio3,
			// radio4 and radio5.
			for (int i=0; i<6; i++){
				if (i>=buttonTitles.size())
					((Button)plan.componentNamed("radio"+i)).removeFromSuperview();
				else {
					String bTitle = (String)buttonTitles.elementAt(i);
					if (bTitle.equals(""))
						((Button)plan.componentNamed("radio"+i)).removeFromSuperview();
					else
						((Button)plan.componentNamed("radio"+i)).setTitle(bTitle);
				}
			}
        } catch (IOException e) {
			System.out.println(String.valueOf(e));
        }
        String setting = (String)o.get("topText");
		if (setting == null)
			setting = "";
		topText.setString(setting);
		setting = (String)o.get("bottomText");
		if (setting == null)
			setting = "";
		bottomText.setString(setting);
    }	

    public boolean commit(){
		int j = 0;
		boolean success = false;
		// The loop increments j once more after finding the selection, hence j-1 below. Example:
		// with radio2 on, j is 3 at exit, so index 2 is stored; with none on, -1 is stored. commit
		// always reports success.
		for (j=0; (success == false) && (j<6); j++){
			if (plan.componentNamed("radio"+j) != null && ((Button)plan.componentNamed("radio"+j)).state())
				success = true;
		}
		if (helper != null){
			if (success)
				((RadioListHelper)helper).setButtonSelected(installer.values(), j-1);
			else
				((RadioListHelper)helper).setButtonSelected(installer.values(), -1);
		}
        return true;
    }

    public void revert(){
		if (helper != null)
			((Button)plan.componentNamed("radio"+((RadioListHelper)helper).defaultButtonSelected(installer.values()))).setState(true);
		else{
			boolean success = false;
			for (int j=0; (success == false) && (j<6); j++){
				if (plan.componentNamed("radio"+j) != null){
					((Button)plan.componentNamed("radio"+j)).setState(true);
					success = true;
				}
			}
		}
    }

	public boolean canPerformDefaultAction(){
		return true;
	}
	public boolean canPerformFirstAltAction(){
		return true;
	}
	public boolean canPerformSecondAltAction(){
		return true;
	}

}
