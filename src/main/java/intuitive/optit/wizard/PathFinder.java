/*
 * Displays progress while a PathFinderHelper searches, offering only a "Stop" button. revert
 * starts the helper and passes this step so the helper can call back: updateDisplay copies its
 * current directory and bottom line into the view, taskDone advances the installer, and taskFailed
 * returns it to the previous view. The helper must be a PathFinderHelper for these casts to hold.
 */
package intuitive.optit.wizard;

import intuitive.optit.OptIt;

import java.io.IOException;

import netscape.application.Application;
import netscape.application.Font;
import netscape.application.Target;
import netscape.application.TextField;
import netscape.application.TextView;
import netscape.constructor.Plan;
import netscape.util.Hashtable;

public class PathFinder extends DefaultWizardStep implements WizardStep, Target {

	TextField topLine;
	TextField searchingIn;
	TextField bottomLine;
	TextView currentDirectory;

    public void initFromDescription(Hashtable o){
    	super.initFromDescription(o);
        try {
            Plan plan = ((OptIt)Application.application()).loadInterface("WizardPathFinder", this);
            plan.unarchiveObjects(this);
            plan.addContentsToView(this);
            setBounds(0, 0, plan.size().width, plan.size().height);
			topLine = (TextField)plan.componentNamed("topLine");
			searchingIn = (TextField)plan.componentNamed("searchingIn");
			currentDirectory = (TextView)plan.componentNamed("currentDirectory");
			// The directory text view gets Helvetica at size 12, style 0, whatever the layout set.
			currentDirectory.setFont(Font.fontNamed("Helvetica", 0, 12));
			bottomLine = (TextField)plan.componentNamed("bottomLine");
        } catch (IOException e) {
        }
		// Missing keys fall back to empty text, except searchingIn, which defaults to "Searching
		// in:".
		String setting = (String)o.get("topLine");
		if (setting != null){
			topLine.setStringValue(setting);
		}else{
			topLine.setStringValue("");
		}
		setting = (String)o.get("searchingIn");
		if (setting != null){
			searchingIn.setStringValue(setting);
		}else{
			searchingIn.setStringValue("Searching in:");
		}
		setting = (String)o.get("bottomLine");
		if (setting != null){
			bottomLine.setStringValue(setting);
		}else{
			bottomLine.setStringValue("");
		}
    }	
	public String defaultButton(){
		return "Stop";
	}
	public String alt1Button(){
		return null;
	}
	public String alt2Button(){
		return null;
	}

	/**
	 * Replaces the base navigation: it only asks the helper to stop, so moving on happens only
	 * through taskDone or taskFailed.
	 */
	public void performDefaultAction(){
		((PathFinderHelper)helper).stop();
	}

	public void revert(){
		if (helper != null)
			((PathFinderHelper)helper).start(installer.values(), this);
    }

	public void updateDisplay(){
		if (helper != null){
			// The old bounds are marked dirty in the superview before the text changes, so that
			// area is redrawn.
			currentDirectory.superview().addDirtyRect(currentDirectory.bounds());
			currentDirectory.setString(((PathFinderHelper)helper).getCurrentDirectory());
			bottomLine.setStringValue(((PathFinderHelper)helper).getBottomLine());
		}
	}

	public void taskDone(){
		installer.selectNextView();
	}
	public void taskFailed(){
		installer.selectPreviousView();
	}
}
