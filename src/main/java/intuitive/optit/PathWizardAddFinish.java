/*
 * Final page of the wizard that only adds virtual machines. commit adds the installer's
 * "AvailableVMS" list to the preferences, keeps a copy readable through recentlyAddedVMS(), and
 * refreshes the preferences panel. Unlike its parent, it leaves the JDK location and the current
 * settings alone.
 */
package intuitive.optit;

import netscape.application.Application;
import netscape.util.Vector;

public class PathWizardAddFinish extends PathWizardFinish {

    static Vector recentlyAddedVMS;

    public boolean commit() {
	Preferences prefs = ((OptIt)Application.application()).preferences();
	Vector originalValues = prefs.availableVirtualMachines();
	if (originalValues != null) {
	    originalValues = (Vector)originalValues.clone();
	} else {
	    originalValues = new Vector();
	}
	Vector vmsToAdd = (Vector)installer.objectValue("AvailableVMS");
	// A copy is stored, so callers of recentlyAddedVMS() see the list from the latest commit.
	recentlyAddedVMS = (Vector)vmsToAdd.clone();
	prefs.addAvailableVirtualMachines(vmsToAdd);
	((OptIt)Application.application()).preferencesPanel().revert();
	return true;
    }

    public void revert() {
	Vector available = (Vector)installer.objectValue("AvailableVMS");

	// Lists each virtual machine to be added on its own line.
	message.setString("");
	message.appendString("Add the following virtual machines:\n");
	
	int count = available.count();
	for (int i = 0; i < count; i++) {
	    message.appendString((String)available.elementAt(i) + "\n");

	}
    }

    // Just go back

    public void performFirstAltAction() {
	// Back jumps straight to the installer's view at index 1.
	installer.selectViewAtIndex(1);
    }

    public static Vector recentlyAddedVMS() {
	return recentlyAddedVMS;
    }

}
