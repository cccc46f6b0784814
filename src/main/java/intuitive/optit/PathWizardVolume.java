package intuitive.optit;

import java.io.IOException;

import netscape.application.Application;
import netscape.application.Target;
import netscape.application.TextField;
import netscape.application.View;
import netscape.constructor.Plan;
import netscape.util.Vector;

/**
 * This class defines an installer page to choose the directory to search.
 */
public class PathWizardVolume extends View implements InstallerView, Target
{
	Installer			installer;
	DirectoryBrowser	directoryBrowser;
	TextField			selectedDirectory;
	
	public PathWizardVolume()
	{
		super(0,0,0,0);

		try
		{
			Plan plan = ((OptIt)Application.application()).loadInterface("PathWizardVolume", this);
			plan.unarchiveObjects(this);
			plan.addContentsToView(this);
			setBounds(0, 0, plan.size().width, plan.size().height);
			directoryBrowser = (DirectoryBrowser)plan.componentNamed("directoryBrowser");
			directoryBrowser.setTarget(this);
			directoryBrowser.setCommand("selectionChanged");
			selectedDirectory = (TextField)plan.componentNamed("selectedDirectory");
		}
		catch (IOException e) {}
	}
	
	/**
	 * Reacts to the various commands
	 */
	public void performCommand(String command, Object object)
	{
		if (command.equals("selectedDirectoryChanged"))
		{
			selectedDirectoryChanged();
		}
		else if (command.equals("selectionChanged"))
		{
			selectionChanged();
		}
	}

	/**
	 * Selects in the browser the path typed in the text field
	 */
	public void selectedDirectoryChanged()
	{
		// The tilde is expanded. "My computer" names the browser's root, not a real path, so it is
		// not made canonical.
		String path = OptItUtil.stringByExtandingTilde(selectedDirectory.stringValue());
		if (!path.equals("My computer"))
		{
			path = Native.makePathCanonical(path);
		}
		// The path is first selected in the browser, then the browser's resulting selection is
		// copied back. The field therefore shows what the browser accepted, not the raw text.
		setSelectedDirectory(path, false);
		setSelectedDirectory(path, true);
	}

	/**
	 * Called whenever the browser selection changes
	 */
	public void selectionChanged()
	{
		String path = directoryBrowser.selectedPath();
		
		// The browser root or no selection leaves the text field empty.
		if (path == "My computer" || path == null)
		{
			path = "";
		}
		
		setSelectedDirectory(path, true);
	}

	/**
	 * Changes the path represented by the PathWizardVolume view
	 */
	public void setSelectedDirectory(String directory)
	{
		setSelectedDirectory(Native.makePathCanonical(directory), false);
	}

	/**
	 * Either shows the browser's selected path in the text field,
	 * or selects the given path in the browser
	 */
	public void setSelectedDirectory(String path, boolean save)
	{
		// When save is true the path argument is ignored and the field takes the browser's
		// selection.
		if (save)
		{
			String child = directoryBrowser.selectedPath();
			
			selectedDirectory.setStringValue(child);
		}
		else
		{
			directoryBrowser.setSelectedPath(path);
		}
	}
	
	/**
	 * Sets the installer owning this view
	 */
	public void setInstaller(Installer installer)
	{
		this.installer = installer;
	}
	
	/**
	 * Called to obtain the view title
	 */
	public String title()
	{
		return "Choose directory";
	}

	/**
	 * Called to obtain the title of the default button
	 */
	public String defaultButton()
	{
		return "Search";
	}

	/**
	 * Called to obtain the title of the first alternate button
	 */
	public String alt1Button()
	{
		return "Back";
	}

	/**
	 * Called to obtain the title of the second alternate button
	 */
	public String alt2Button()
	{
		return "Cancel";
	}

	/**
	 * Puts the directories to search in the installer ("My computer"
	 * stands for all available drives) and returns true. With no selection
	 * in the browser the page stays.
	 */
	public boolean commit()
	{
		Vector dirs = new Vector();
		String selected = directoryBrowser.selectedPath();
		if (selected == null)
			return false;
		
		// The root expands to one entry per drive. If there are no drives, the list is empty and
		// the search covers nothing.
		if (selected.equals("My computer"))
		{
			String[] drives = Native.availableDrives();
			for (int i=0; i<drives.length; i++)
			{
				dirs.addElement(drives[i]);
			}
		}
		else
		{
			dirs.addElement(Native.makePathCanonical(selected));
		}
		
		installer.setObjectValue("SelectedDir", dirs);
		
		return true;
	}

	/**
	 * Returns the contents of the view to what it was before the last commit
	 */
	public void revert()
	{
		Vector selectedDirs = (Vector)installer.objectValue("SelectedDir", null);
		// Only a single stored directory can be restored. A drive list or no value reselects "My
		// computer".
		if (selectedDirs == null || selectedDirs.count() != 1)
		{
			directoryBrowser.setSelectedPath("My computer");
		}
		else
		{
			directoryBrowser.setSelectedPath((String)selectedDirs.elementAt(0));
		}
	}
	
	public void performDefaultAction()
	{
		// Applies typed but unconfirmed text first, so commit reads the path the user typed.
		selectedDirectoryChanged();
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
