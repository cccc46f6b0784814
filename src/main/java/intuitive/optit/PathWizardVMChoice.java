/*
 * Wizard page that lists the homes stored under "AvailableVMS" and stores the chosen one under
 * "SelectedVM". revert rebuilds the list each time and preselects the stored choice. commit maps
 * the list's selected index back into the same vector, which works because revert adds the items
 * in vector order.
 */
package intuitive.optit;

import java.io.IOException;

import netscape.application.Application;
import netscape.application.ListItem;
import netscape.application.ListView;
import netscape.application.ScrollGroup;
import netscape.application.Target;
import netscape.application.View;
import netscape.constructor.Plan;
import netscape.util.Vector;

public class PathWizardVMChoice extends View implements InstallerView, Target
{
	Installer	installer;
	ListView	vmList;
	
	public PathWizardVMChoice()
	{
		super(0,0,0,0);

		try
		{
			Plan plan = ((OptIt)Application.application()).loadInterface("PathWizardVMChoice", this);
			plan.unarchiveObjects(this);
			plan.addContentsToView(this);
			setBounds(0, 0, plan.size().width, plan.size().height);
			// The layout component named vmList is a ScrollGroup; the ListView is its content
			// view.
			vmList = (ListView) ((ScrollGroup)plan.componentNamed("vmList")).contentView();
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
		return "Choose VM";
	}

	public String defaultButton()
	{
		return "Next";
	}

	public String alt1Button()
	{
		return "Back";
	}

	public String alt2Button()
	{
		return "Cancel";
	}

	public boolean commit()
	{
		int selectedIndex = vmList.selectedIndex();
		
		// selectedIndex is -1 when no row is selected, and null is stored in that case.
		if (selectedIndex == -1)
		{
			installer.setObjectValue("SelectedVM", null);
		}
		else
		{
			installer.setObjectValue("SelectedVM", ((Vector)installer.objectValue("AvailableVMS")).elementAt(selectedIndex));
		}
		return true;
	}

	public void revert()
	{
		Vector vms = (Vector)installer.objectValue("AvailableVMS");
		String selectedVM = (String)installer.objectValue("SelectedVM");
		vmList.removeAllItems();
		// When there are no homes, an alert is shown and hide(false) is called on the installer
		// instead of filling the list.
		if (vms == null || vms.count() <= 0)
		{
			((OptIt)Application.application()).runAlert(
				"Warning",
				"Java setup did not find any virtual machine compatible with OptimizeIt.\n" +
					"OptimizeIt is compatible with any Sun based virtual machine.\n" +
					"For example, you can install Sun's JDK available from http://www.javasoft.com/products/jdk/1.2/index.html",
				"OK", null, null);
			installer.hide(false);
		}
		else
		{
			// Defaults to the first row. When the earlier choice is still in vms, its index wins:
			// a selectedVM equal to the third entry selects row 2.
			int selectedIndex = 0;
			for (int i=0, length=vms.count(); i<length; i++)
			{
				ListItem item;
				vmList.addItem(item = new ListItem());
				item.setTitle((String)vms.elementAt(i));
				if (vms.elementAt(i).equals(selectedVM))
				{
					selectedIndex = i;
				}
			}
			vmList.selectItemAt(selectedIndex);
		}
		vmList.sizeToMinSize();
	}
	
	public void performDefaultAction()
	{
		installer.selectNextView();
	}
	
	public void performFirstAltAction()
	{
		// Back jumps to the page at index 1 instead of calling selectPreviousView.
		installer.selectViewAtIndex(1);
	}

	public void performSecondAltAction()
	{
		installer.hide(false);
	}
}
