/*
 * Last page of the virtual machine wizard. revert describes the pending changes from the
 * installer's "SelectedVM" and "AvailableVMS" values. commit applies them to the preferences and
 * refreshes the preferences panel. Finish commits and then hides the installer with true; Back
 * returns to the previous page, and Cancel hides it with false.
 */
package intuitive.optit;

import java.io.IOException;

import netscape.application.Application;
import netscape.application.Bitmap;
import netscape.application.ScrollGroup;
import netscape.application.Target;
import netscape.application.TextView;
import netscape.application.View;
import netscape.constructor.Plan;
import netscape.util.Vector;

public class PathWizardFinish extends View implements InstallerView, Target {

    Installer installer;
    TextView message;

    public PathWizardFinish() {
	super(0, 0, 0, 0);
	try {
	    Plan plan = ((OptIt)Application.application()).loadInterface("PathWizardFinish", this);
	    plan.unarchiveObjects(this);
	    plan.addContentsToView(this);
	    setBounds(0, 0, plan.size().width, plan.size().height);
	    ScrollGroup scrollGroup = (ScrollGroup)plan.componentNamed("textScrollGroup");
	    // The message text lives inside the plan's scroll group, so it is reached through the
	    // group's content view.
	    message = (TextView)scrollGroup.contentView();
	} catch (IOException e) {
	}
    }

    // Target implementation
    
    public void performCommand(String s, Object object) {
    }

    // InstallerView implementation

    public void setInstaller(Installer theInstaller) {
	installer = theInstaller;
    }
    
    public String title() {
	return "Finish";
    }

    public String defaultButton() {
	return "Finish";
    }

    public String alt1Button() {
	return "Back";
    }

    public String alt2Button() {
	return "Cancel";
    }

    public boolean commit() { 

	// Apply changes

	Preferences prefs = ((OptIt)Application.application()).preferences();
	// Makes the selected VM the JDK location and turns off use of the default VM.
	prefs.setJDKLocation((String)installer.objectValue("SelectedVM"));
	prefs.setUsesDefaultVM(false);

	Vector available = (Vector)installer.objectValue("AvailableVMS");
	// The panel is reverted so that it shows the preferences as just changed.
	prefs.addAvailableVirtualMachines(available);
	((OptIt)Application.application()).preferencesPanel().revert();

	// ask the user if they want us to change vm

	if (!prefs.booleanValue("FirstTime", true)) {
	    // The question is asked only when the "FirstTime" preference is false; it is treated as
	    // true when missing. A result of 1 is the first button, "Yes", which switches the current
	    // settings to the selected VM and resets their VM properties.
	    int alert = ((OptIt)Application.application()).runAlert(Bitmap.bitmapNamed("netscape/application/alertQuestion.gif", true, true),
									   "Add virtual machine",
									   "Do you want to use " + installer.objectValue("SelectedVM") +
									   "\nwith the current settings?",
									   "Yes", "No", null);
	    if (alert == 1) {
		// "Yes" do it
		SettingsModel settings = ((OptIt)Application.application()).settings();
		settings.setVirtualMachine((String)installer.objectValue("SelectedVM"));
		settings.resetVMProperties();
	    }
	}

	return true; 
    }

    public void revert() {
	// Rebuilds the summary from scratch each time, so going Back and Next again reflects the
	// installer's current values.
	message.setString("");
	message.appendString("Change OptimizeIt's default virtual machine location to be:\n" + installer.objectValue("SelectedVM"));
	message.appendString("\n\nAdd the following virtual machines:\n");

	Vector available = (Vector)installer.objectValue("AvailableVMS");
	int count = available.count();
	for (int i = 0; i < count; i++) {
	    message.appendString((String)available.elementAt(i) + "\n");
	}
    }

    public void performDefaultAction() {
	// Commits before hiding, so the changes are in place once the wizard reports success.
	commit();
	installer.hide(true);
    }

    public void performFirstAltAction() {
	installer.selectPreviousView();
    }

    public void performSecondAltAction() {
	installer.hide(false);
    }

}
