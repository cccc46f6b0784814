/*
 * Preferences page for choosing which Java virtual machine to use. Row 0 of the list is the
 * default VM found in PATH, and row n shows the (n-1)th entry of the available VM list. The
 * constructor swaps a placeholder view from the interface plan for a ListDisplay that uses this
 * class as its data source. revert() reloads the VM list and selects the configured entry.
 * commit() writes the selection back and flushes the preferences. The "setup" command runs the
 * path wizard and then refreshes the list.
 */
package intuitive.optit;

import java.io.IOException;

import netscape.application.Application;
import netscape.application.Rect;
import netscape.application.Target;
import netscape.application.View;
import netscape.constructor.Plan;
import netscape.util.Vector;

public class JDKLocationPreferences extends PreferencesView implements Target, ListDisplayDataSource
{
    ListDisplay		vmList;
    Vector		vms;
    
    public JDKLocationPreferences()
    {
	Plan		plan;
	View		placeHolder = null;

	try {
	    plan = ((OptIt)Application.application()).loadInterface("JDKLocationPreferences", this);
	    plan.unarchiveObjects(this);
	    plan.sizeToFit();
	    Rect r = plan.boundingRect();
	    sizeTo(r.width, r.height);
	    plan.addContentsToView(this);

	    // The placeholder only supplies a position and size. It is replaced below by the list in
	    // the same superview.
	    placeHolder = (View)plan.componentNamed("vmListPlaceholder");
	} catch (IOException e) {
	    throw new RuntimeException("Cannot load JDKLocationPreferences interface: " + e);
	}

        setHorizResizeInstruction(2);
        setVertResizeInstruction(16);
        setAutoResizeSubviews(true);

        vms = ((OptIt)Application.application()).preferences().availableVirtualMachines();

	vmList = new ListDisplay();
	vmList.setTitleEnabled(false);
	vmList.setBounds(placeHolder.x(), placeHolder.y(), placeHolder.width(), placeHolder.height());
	vmList.setDataSource(this);
        vmList.setHorizResizeInstruction(2);
        vmList.setVertResizeInstruction(16);
	placeHolder.superview().addSubview(vmList);
	placeHolder.removeFromSuperview();
    }

    public boolean isResizable() {
	return true;
    }
    
    public void commit() 
    {
	Preferences	prefs;
	int		selectedRow;
	
	prefs = ((OptIt)Application.application()).preferences();
	selectedRow = vmList.selectedRow();
	// With no selection (-1), the VM settings stay unchanged, but the preferences are still
	// flushed.
	if (selectedRow != -1) {
	    if (selectedRow == 0) {
		prefs.setUsesDefaultVM(true);
	    } else {
		prefs.setUsesDefaultVM(false);
		// Undoes the offset of the default row; for example, row 3 is vms element 2.
		prefs.setJDKLocation((String)vms.elementAt(selectedRow-1));
	    }
	}
	prefs.flush();
    }
    
    public void revert() 
    {
	Preferences	prefs;
	int		index;
	
	prefs = ((OptIt)Application.application()).preferences();
	vms = ((OptIt)Application.application()).preferences().availableVirtualMachines();
	// A configured JDK location missing from the available list is appended and saved back, so it
	// can still be shown and selected.
	if ((prefs.JDKLocation() != null) && (prefs.JDKLocation().length() > 0) && (vms.indexOf(prefs.JDKLocation()) == -1)) {
	    vms.addElement(prefs.JDKLocation());
	    ((OptIt)Application.application()).preferences().setAvailableVirtualMachines(vms);
	}
        vmList.dataChanged();
	if (prefs.usesDefaultVM()) {
	    vmList.selectRow(0);
	} else if ((index = vms.indexOf(prefs.JDKLocation())) != -1) {
	    // Adds one for the default-VM row at index 0.
	    vmList.selectRow(index+1);
        }
    }
    
    public void performCommand(String command, Object arg) 
    {
      if(command.equals("setup")) setupPath();
    }

   public void setupPath()
    {
       // Move the preferences window to the back
       rootView().externalWindow().moveToBack();
       ((OptIt)Application.application()).showPathWizard();
       // Move the preferences window back to the front
       rootView().externalWindow().moveToFront();
       // Reloads the list so any change to the available VMs made by the wizard appears.
       revert(); // update the list
    }
    
    public int stringCount(ListDisplay list) {
	// One extra row for the default VM; with an empty VM list, only that row shows.
	return 1 + vms.count();
    }

    public String stringAtIndex(ListDisplay list, int index) {
	if (index == 0) {
	    return "Default virtual machine available in PATH";
	} else {
	    return (String)vms.elementAt(index-1);
	}
    }
}
