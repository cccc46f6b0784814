/*
 * Lets the user pick a directory through a DirectoryBrowser paired with an editable path field,
 * keeping the two in step. The browser sends "selectionChanged" and the field can send
 * "selectedDirectoryChanged" to performCommand, and each change ends by asking the installer to
 * validate its buttons. "My computer" is treated as no usable choice. The helper, which must
 * implement DirectorySelectionHelper, supplies the default in revert, approves the choice in
 * canPerformDefaultAction and commit, and receives the canonical path in commit.
 */
package intuitive.optit.wizard;

import intuitive.optit.DirectoryBrowser;
import intuitive.optit.ExtendedInstallerView;
import intuitive.optit.Native;
import intuitive.optit.OptIt;
import intuitive.optit.OptItUtil;

import java.io.IOException;

import netscape.application.Application;
import netscape.application.Target;
import netscape.application.TextField;
import netscape.application.TextView;
import netscape.constructor.Plan;
import netscape.util.Hashtable;
import netscape.util.Vector;

public class DirectorySelection extends DefaultWizardStep implements WizardStep, Target, ExtendedInstallerView {

    DirectoryBrowser directoryBrowser;
    TextField selectedDirectory;
    TextView text;

    public void initFromDescription(Hashtable o){
    	super.initFromDescription(o);
        try {
            // Loads the "DirectorySelection" layout, adds its views to this step and sizes the
            // step to it; the browser is targeted at this step so its selection changes arrive as
            // the "selectionChanged" command.
            Plan plan = ((OptIt)Application.application()).loadInterface("DirectorySelection", this);
            plan.unarchiveObjects(this);
            plan.addContentsToView(this);
            setBounds(0, 0, plan.size().width, plan.size().height);
            text = (TextView)plan.componentNamed("text");
			directoryBrowser = (DirectoryBrowser)plan.componentNamed("directoryBrowser");
			directoryBrowser.setTarget(this);
            directoryBrowser.setCommand("selectionChanged");
			selectedDirectory = (TextField)plan.componentNamed("selectedDirectory");
        } catch (IOException e) {
            System.out.println(String.valueOf(e));
        }
		String theText = (String)o.get("text");
		if (theText == null)
			theText = "";
		text.setString(theText);
    }

	public void performCommand(String command, Object argument){
		if (command.equals("selectedDirectoryChanged"))
			selectedDirectoryChanged();
		else if (command.equals("selectionChanged"))
			selectionChanged();
	}
	public void selectedDirectoryChanged(){
		// Typed text has its tilde expanded and is made canonical unless it is the "My computer"
		// entry. The path is first pushed into the browser, then the field is rewritten from what
		// the browser now reports.
		String dir = OptItUtil.stringByExtandingTilde(selectedDirectory.stringValue());
		if (!dir.equals("My computer"))
			dir = Native.makePathCanonical(dir);
		setSelectedDirectory(dir, false);
		setSelectedDirectory(dir, true);
	}
	public void selectionChanged() {
		String path = directoryBrowser.selectedPath();
		if ((path == "My computer") || (path == null)){
			path = "";
		}
		setSelectedDirectory(path, true);
	}
	public void setSelectedDirectory(String path){
		setSelectedDirectory(Native.makePathCanonical(path), false);
	}
	/**
	 * With true the field is filled from the browser's current selection; with false the browser
	 * is moved to path. Either way the installer revalidates its buttons afterwards.
	 */
	public void setSelectedDirectory(String path, boolean fromDirectoryBrowser){
		if (fromDirectoryBrowser) {
			String browserPath = directoryBrowser.selectedPath();
			selectedDirectory.setStringValue(browserPath);
		}else {
			directoryBrowser.setSelectedPath(path);
		}
		installer.validateButtons();
	}	

	// For commit/revert; return success
    public boolean commit(){
		Vector subpaths = new Vector();
		String parsedDir = directoryBrowser.selectedPath();
		// Rejects no selection, the "My computer" entry, and any path the helper refuses; the
		// helper is asked with the raw browser path but is given the canonical form to store.
		if (parsedDir == null || parsedDir.equals("My computer")){
			return false;
		}
		if (helper != null && !((DirectorySelectionHelper)helper).directoryCanBeUsed(installer.values(), parsedDir))
			return false;
		String canonicalPathName = Native.makePathCanonical(parsedDir);

		if (helper != null)
			((DirectorySelectionHelper)helper).setDirectorySelection(installer.values(), canonicalPathName);
        return true;
    }
    public void revert(){
		// Without a helper default the browser returns to "My computer", which keeps the default
		// action disabled.
		String defaultDir = null;
		if (helper != null)
			defaultDir = ((DirectorySelectionHelper)helper).defaultDirectorySelection(installer.values());
		if (defaultDir != null)
			directoryBrowser.setSelectedPath(defaultDir);
		else
			directoryBrowser.setSelectedPath("My computer");
    }

	public boolean canPerformDefaultAction(){
		// Unlike commit, this needs a helper: with helper null the default action is never
		// enabled, whatever the selection.
		String parsedDir = directoryBrowser.selectedPath();
		if (parsedDir == null)
			return false;
		if (parsedDir.equals("My computer"))
			return false;
		if (helper != null && ((DirectorySelectionHelper)helper).directoryCanBeUsed(installer.values(), parsedDir))
			return true;
		return false;
	}
	public boolean canPerformFirstAltAction(){
		return true;
	}
	public boolean canPerformSecondAltAction(){
		return true;
	}

}
