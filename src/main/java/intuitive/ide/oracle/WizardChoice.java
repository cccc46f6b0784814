/*
 * Installer page offering a list of candidate directories and a text field with the chosen one.
 * Its layout comes from a plan the application loads. revert fills the list from the installer's
 * jbList value and selects the first entry; selection changes and the browse command copy a
 * directory into the field, and commit stores it as SelectedVersion. The default button advances
 * only with a non-empty field; the other buttons go back or hide the installer.
 */
package intuitive.ide.oracle;

import intuitive.optit.DirectoryChooser;
import intuitive.optit.Installer;
import intuitive.optit.InstallerView;
import intuitive.optit.OptIt;

import java.io.IOException;

import netscape.application.Application;
import netscape.application.ListItem;
import netscape.application.ListView;
import netscape.application.ScrollGroup;
import netscape.application.Target;
import netscape.application.TextField;
import netscape.application.View;
import netscape.constructor.Plan;
import netscape.util.Vector;

/**
 *
 * Installer screen where the user chooses the JDeveloper directory.
 *
 */

public class WizardChoice extends View implements InstallerView, Target
{
	
	Installer       installer;
	ListView        jbList;
	TextField       selectedDirectory;
	
	
	public WizardChoice()
	{
		super(0, 0, 0, 0);
		
		try
		{
			// The plan supplies every component and the view's size; a load failure is only
			// printed.
			Plan wizardChoice = ((OptIt) Application.application()).loadInterface("OracleWizardChoice", this);
			wizardChoice.unarchiveObjects(this);
			wizardChoice.addContentsToView(this);
			setBounds(0, 0, wizardChoice.size().width, wizardChoice.size().height);
			
			jbList = (ListView) ((ScrollGroup) wizardChoice.componentNamed("jbList")).contentView();
			jbList.setTarget(this);
			// List selection comes back to performCommand as the selectionChanged command.
			jbList.setCommand("selectionChanged");
			
			selectedDirectory = (TextField) wizardChoice.componentNamed("selectedDirectory");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	
	public void performCommand(String commandString, Object source)
	{
		if (commandString.equals("selectionChanged"))
		{
			selectedDirectory.setStringValue(jbList.selectedItem().title());
		}
		else if (commandString.equals("browse"))
		{
			// The field changes only when the chooser's show() returns true.
			if (DirectoryChooser.sharedInstance().show())
				selectedDirectory.setStringValue(DirectoryChooser.sharedInstance().selectedDirectory());
		}
	}
	
	
	// the very essential InstallerView methods
	
	public void setInstaller(Installer newInstaller)
	{
		installer = newInstaller;
	}
	
	
	
	public String title()
	{
		return "Choose";
	}
	
	
	public String defaultButton()
	{
		return "Install";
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
		installer.setObjectValue("SelectedVersion", selectedDirectory.stringValue());
		return true;
	}
	
	
	public void revert()
	{
		// The list is cleared first so repeated visits don't duplicate entries; with an absent or
		// empty list the field keeps its earlier text.
		Vector jbList_objs = (Vector) installer.objectValue("jbList");
		jbList.removeAllItems();
		if ((jbList_objs != null) && (jbList_objs.count() > 0))
		{
			for (int i = 0, n = jbList_objs.count(); i < n; i++)
			{
				ListItem item;
				jbList.addItem(item = new ListItem());
				item.setTitle((String) jbList_objs.elementAt(i));
			}
			jbList.selectItemAt(0);
			selectedDirectory.setStringValue(jbList.selectedItem().title());
		}
		jbList.sizeToMinSize();
	}
	
	
	public void performDefaultAction()
	{
		// An empty field shows a warning and stays on this view instead of advancing.
		if (selectedDirectory.stringValue().equals(""))
			((OptIt) Application.application()).runAlert("Warning",
						"You did not select any JDeveloper directory.\n",
						"OK", null, null);
		else
			installer.selectNextView();
	}
	
	
	public void performFirstAltAction()
	{
		installer.selectPreviousView();
	}
	
	
	public void performSecondAltAction()
	{
		installer.hide(false);
	}
	
}
