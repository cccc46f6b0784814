/*
 * Welcome page of the add virtual machines wizard, built from the "PathWizardAddWelcome" plan and
 * sized to it. It has no state to save, so commit always succeeds and revert does nothing. Next
 * asks the installer for the following view. Cancel hides the installer with false.
 */
package intuitive.optit;

import java.io.IOException;

import netscape.application.Application;
import netscape.application.Target;
import netscape.application.View;
import netscape.constructor.Plan;

public class PathWizardAddWelcome extends View implements InstallerView, Target {

    Installer installer;

    public PathWizardAddWelcome() {
	super(0, 0, 0, 0);
	try {
	    Plan plan = ((OptIt)Application.application()).loadInterface("PathWizardAddWelcome", this);
	    plan.unarchiveObjects(this);
	    plan.addContentsToView(this);
	    // The view starts empty and takes the plan's size, so the installer can lay it out by the
	    // plan's dimensions.
	    setBounds(0, 0, plan.size().width, plan.size().height);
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
	return "Add virtual machines";
    }

    public String defaultButton() {
	return "Next";
    }

    public String alt1Button() {
	return "Cancel";
    }

    public String alt2Button() {
	return null;
    }

    public boolean commit() { return true; }

    public void revert() { }

    public void performDefaultAction() {
	// Navigation is left to the installer, which owns the order of the pages.
	installer.selectNextView();
    }

    public void performFirstAltAction() {
	// Hides the wizard with false, without going through any commit.
	installer.hide(false);
    }

    public void performSecondAltAction() {
    }

}
