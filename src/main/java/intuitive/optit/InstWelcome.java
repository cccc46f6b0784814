/*
 * Shows the wizard's first, static page with a Next button that advances and a Quit button that
 * closes the installer with a false result.
 */
package intuitive.optit;

import java.io.IOException;

import netscape.application.Application;
import netscape.application.Target;
import netscape.application.View;
import netscape.constructor.Plan;

public class InstWelcome extends View implements InstallerView, Target
{
    Installer		installer;

    public InstWelcome()
    {
	super(0, 0, 0, 0);
	Plan		plan;
	
	try {
	    plan = ((OptIt)Application.application()).loadInterface("InstWelcome", this);
	    plan.unarchiveObjects(this);
	    plan.addContentsToView(this);
	    setBounds(0, 0, plan.size().width, plan.size().height);
	} catch (IOException e) {
	}
    }

    public void performCommand(String command, Object arg) {
    }

    public void setInstaller(Installer installer) {
	this.installer = installer;
    }

    public String title() {
	return "Welcome";
    }

    public String defaultButton() {
	return "Next";
    }

    public String alt1Button() {
	return "Quit";
    }

    public String alt2Button() {
	// A null label makes the installer remove the second alternate button for this page.
	return null;
    }

    public boolean commit() {
	// Nothing to validate, so Next always advances.
	return true;
    }
    
    public void revert() {
    }
    
    public void performDefaultAction() {
	installer.selectNextView();
    }

    public void performFirstAltAction() 
    {
	installer.hide(false);
    }

    /**
     * Left empty because alt2Button() returns null, so this page has no second alternate button.
     */
    public void performSecondAltAction() 
    {
    }
}
