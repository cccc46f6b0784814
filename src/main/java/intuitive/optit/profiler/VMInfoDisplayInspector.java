/*
 * Inspector panel that edits a VMInfo view's sampling period and its update-while-hidden setting.
 * Its controls come from a loaded interface plan. initWithBrowserView binds the panel to the view
 * and copies the view's settings into the controls. Control commands then push changes back
 * through the view's setters, which also persist them.
 */
package intuitive.optit.profiler;

import intuitive.optit.BrowserView;
import intuitive.optit.InspectorView;
import intuitive.optit.OptIt;

import java.io.IOException;

import netscape.application.Application;
import netscape.application.Button;
import netscape.application.Popup;
import netscape.application.Size;
import netscape.application.Target;
import netscape.application.View;
import netscape.constructor.Plan;

public class VMInfoDisplayInspector extends View implements InspectorView, Target {
    
    VMInfo display;
    Popup presets;
    Button updateWhenInvisible; 

    /**
     * Loads the "VMInfoDisplayInspector" plan, sizes the panel to it, and looks up the popup and
     * button by component name; a load failure becomes a RuntimeException.
     */
    public VMInfoDisplayInspector()  {
        
        try {
      		Plan plan = ((OptIt) Application.application()).loadInterface("VMInfoDisplayInspector", this);
      		Size size = plan.size();
      		sizeTo(size.width, size.height);   
      		plan.addContentsToView(this);
                presets = (Popup) plan.componentNamed("presets");
		updateWhenInvisible = (Button) plan.componentNamed("updateWhenInvisible");
	} catch (IOException e) {
		throw new RuntimeException("Unable to load VMInfoDisplayInspector interface: " + e);
	}
    }
    
    // InspectorView methods

	public void initWithBrowserView(BrowserView view) {
		display = (VMInfo) view;
		initFromDisplay();
	}

	public void abortEditing() {
	}

	public String title() {
		return("VM Informations inspector");
	}

	public boolean isTransparent() {
		return(true);
	}

	// Target methods

	public void performCommand(String commandString, Object data) {
		// The preset title's text before its first space is read as seconds, so a title such as "5
		// sec" sets a period of 5000 ms.
		if (commandString.equals("presetsChanged")) {
			String title = presets.selectedItem().title();
			title = title.substring(0, title.indexOf(' '));
			int s = Integer.parseInt(title);
			display.setSamplingPeriod(s * 1000);
		} else if (commandString.equals("updateWhenInvisibleChanged")) 
			display.setUpdatesWhenInvisible(updateWhenInvisible.state());
	}

	// internal methods

	public void initFromDisplay() {
		// Picks the smallest preset that covers the period: up to 1000 ms is item 0, 2000 item 1,
		// 5000 item 2, anything larger item 3; 3000 ms selects item 2.
		int p = display.samplingPeriod();
		if (p <= 1000)
			presets.selectItemAt(0);
		else if (p <= 2000)
			presets.selectItemAt(1);
		else if (p <= 5000)
			presets.selectItemAt(2);
		else 
			presets.selectItemAt(3);
		updateWhenInvisible.setState(display.updatesWhenInvisible());
	}

}
