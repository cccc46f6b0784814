/*
 * First wizard page: it loads its layout, stores nothing, and either moves the installer to the
 * next page or closes it.
 */
package intuitive.optit;

import java.io.IOException;

import netscape.application.Application;
import netscape.application.Target;
import netscape.application.View;
import netscape.constructor.Plan;

public class PathWizardWelcome extends View implements InstallerView, Target
{
	Installer	installer;
	
	public PathWizardWelcome()
	{
		super(0,0,0,0);

		try
		{
			Plan plan = ((OptIt)Application.application()).loadInterface("PathWizardWelcome", this);
			plan.unarchiveObjects(this);
			plan.addContentsToView(this);
			setBounds(0, 0, plan.size().width, plan.size().height);
		}
		catch (IOException e) {}
	}
	
	public void performCommand(String command, Object object)
	{
	}
	
	public void setInstaller(Installer installer)
	{
		this.installer = installer;
	}
	
	public String title()
	{
		return "Java setup";
	}

	public String defaultButton()
	{
		return "Next";
	}

	public String alt1Button()
	{
		// On this page the first alternate button is Cancel, so performFirstAltAction hides the
		// installer; no second button is offered, and its action does nothing.
		return "Cancel";
	}

	public String alt2Button()
	{
		return null;
	}

	public boolean commit()
	{
		// There is nothing to store, so leaving the page always succeeds.
		return true;
	}

	public void revert()
	{
	}
	
	public void performDefaultAction()
	{
		installer.selectNextView();
	}
	
	public void performFirstAltAction()
	{
		installer.hide(false);
	}

	public void performSecondAltAction()
	{
	}
}
