/*
 * Collects the user's name, company and serial number as a wizard page and stores them in the
 * installer's shared values table. revert() fills the three fields from that table, so earlier
 * entries reappear when the user comes back to the page. commit() first finishes any edit in
 * progress, then checks the serial format in demo builds, then requires all three fields to be
 * non-empty. Only after those checks does it write the values back. Next, Back and Cancel map to
 * the next step, the previous step and closing with false.
 */
package intuitive.optit;

import java.io.IOException;

import netscape.application.Application;
import netscape.application.Target;
import netscape.application.TextField;
import netscape.application.View;
import netscape.constructor.Plan;

public class InstUserName extends View implements InstallerView, Target
{
    Installer		installer;
    TextField		name, company, serial;
      
    public InstUserName()
    {
	super(0, 0, 0, 0);
	Plan		plan;
	
	try {
	    plan = ((OptIt)Application.application()).loadInterface("InstUserName", this);
	    plan.unarchiveObjects(this);
	    plan.addContentsToView(this);
	    setBounds(0, 0, plan.size().width, plan.size().height);

	    name = (TextField)plan.componentNamed("name");
	    company = (TextField)plan.componentNamed("company");
	    serial = (TextField)plan.componentNamed("serial");
	} catch (IOException e) {
	}
    }

    public void performCommand(String command, Object arg) 
    {
    }

    public void setInstaller(Installer installer) {
	this.installer = installer;
    }

    public String title() {
	return "User Information";
    }

    public String defaultButton() {
	return "Next";
    }

    public String alt1Button() {
	return "Back";
    }

    public String alt2Button() {
	return "Cancel";
    }

    public boolean commit() 
    {
	// Finishes an edit still in progress in the focused field, so the stringValue() calls below
	// see what was typed.
	if (rootView().focusedView() instanceof TextField) {
	    TextField		tf = (TextField)rootView().focusedView();
	    
	    if (tf.isBeingEdited()) {
		tf.completeEditing();
	    }
	}

	// ------------- check the serial field for demos --------------
	if (!Native.hasNativeImplementation ||
	    Native.isDemoVersion0() || Native.isDemoCDVersion0()) {
	    // This check runs only without a native implementation or in the two demo variants. It
	    // runs before the empty-field check, so a blank serial gets the serial alert first.
	    String		serialString = serial.stringValue();
	    boolean		serialError = false;

	    // The serial must be exactly 16 characters, and none of the three Native lookups may
	    // return -1. For example, a 15-character serial fails without calling Native.
	    if ((serialString != null) && (serialString.length() == 16)) {
		int		day = Native.getDay(serialString);
		int		month = Native.getMonth(serialString);
		int		year = Native.getYear(serialString);
		
		if ((day == -1) || (month == -1) || (year == -1)) {
		    serialError = true;
		}
	    } else {
		serialError = true;
	    }
	    
	    // The alert names the bad serial, focus moves to that field, and returning false keeps the
	    // installer on this page.
	    if (serialError) {
		((OptIt)Application.application()).runAlert("Serial", serialString + " is not a valid demo serial number.", "OK", null, null);
		serial.setFocusedView();
		return false;
	    }
	}
	
	// All three fields must be non-null and non-empty. On failure, focus goes to the name field,
	// whichever field was empty.
	if ((name.stringValue() == null) || (name.stringValue().length() == 0) ||
	    (company.stringValue() == null) || (company.stringValue().length() == 0) ||
	    (serial.stringValue() == null) || (serial.stringValue().length() == 0)) {
	    ((OptIt)Application.application()).runAlert("Error", "You must fill all the fields.", "OK", null, null);
	    name.setFocusedView();
	    return false;
	}
	
	// Reached only when every check passed. The keys name, company and serial are the ones
	// revert() reads back.
	installer.values().put("name", name.stringValue());
	installer.values().put("company", company.stringValue());
	installer.values().put("serial", serial.stringValue());

	return true;
    }
    
    public void revert() 
    {
	String			nameString, companyString, serialString;
	
	// A key not yet in the table shows as an empty field.
	nameString = (String)installer.values().get("name");
	if (nameString == null) {
	    nameString = "";
	}
	name.setStringValue(nameString);

	companyString = (String)installer.values().get("company");
	if (companyString == null) {
	    companyString = "";
	}
	company.setStringValue(companyString);

	serialString = (String)installer.values().get("serial");
	if (serialString == null) {
	    serialString = "";
	}
	serial.setStringValue(serialString);

	name.setFocusedView();
    }
    
    public void performDefaultAction() 
    {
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
