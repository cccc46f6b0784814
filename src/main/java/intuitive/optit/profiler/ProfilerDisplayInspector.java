/*
 * Inspector panel for a profiler display, holding a precision popup, a CPU-usage-only button and a
 * sampling period field loaded from an interface plan. Selecting a display copies its settings
 * into the controls and enables only those the display allows changing. Commands from the controls
 * write the new values back to the display.
 */
package intuitive.optit.profiler;

import intuitive.optit.BrowserView;
import intuitive.optit.InspectorView;
import intuitive.optit.OptIt;

import java.io.IOException;

import netscape.application.Application;
import netscape.application.Button;
import netscape.application.Color;
import netscape.application.Popup;
import netscape.application.Size;
import netscape.application.Target;
import netscape.application.TextField;
import netscape.application.View;
import netscape.constructor.Plan;

public class ProfilerDisplayInspector extends View
    implements InspectorView, Target {

    ProfilerDisplay display;
    Popup precision;
    Button type;
    TextField samplingPeriod;

    public ProfilerDisplayInspector() {
	try {
	    // Failing to load the interface plan becomes a RuntimeException, so the inspector cannot
	    // be built without it.
	    Plan p = ((OptIt) Application.application()).
		loadInterface("ProfilerDisplayInspector", this);
	    Size s = p.size();
	    sizeTo(s.width, s.height);
	    p.addContentsToView(this);
	    precision = (Popup)p.componentNamed("precision");
	    type=(Button)p.componentNamed("cpuUsageOnly");
	    samplingPeriod=(TextField)p.componentNamed("samplingPeriod");
	} catch(IOException e) {
	    throw new RuntimeException("Unable to load ProfilerDisplayInspector interface: " + e);
	}
    }


    public void initWithBrowserView(BrowserView d){
	display = (ProfilerDisplay)d;
	if(samplingPeriod.isBeingEdited()) {
		// The user has been editing the sampling period while
		// selecting a different item in the browser view.
		// Accept the change right away...
		 display.validateSamplingPeriod();
	}
	initFromDisplay();
    }

    public void abortEditing() {
    }

    public String title() {
	return "CPU Profiler inspector";
    }

    public boolean isTransparent() {
	return true;
    }

    public void performCommand(String command, Object obj) {
	if(command.equals("precisionChanged")) {
	    if(display != null) {
		// Popup index 0 means method precision; any other index means PC precision.
		if(precision.selectedIndex() == 0) {
		    display.setMethodPrecision(true);
		} else {
		    display.setMethodPrecision(false);
		}
	    }
	} else if(command.equals("typeChanged")) {
	    if(display != null) {
		// The button is inverted: pressed means the wait state is excluded.
		if(type.state()) {
		    display.setIncludesWaitState(false);
		} else {
		    display.setIncludesWaitState(true);
		}
	    }
	} else if(command.equals("samplingPeriodChanged")) {
		// -1 marks text that did not parse, so typing -1 also restores the display's current
		// period. Parsed values are clamped to 1..1000: 0 becomes 1 and 5000 becomes 1000.
		int newValue=-1;
		try {
			newValue=Integer.parseInt(samplingPeriod.stringValue());
		} catch(NumberFormatException e) {}
		if(newValue==-1) {
			samplingPeriod.setIntValue(display.samplingPeriod());
		} else {
			if(newValue<1)
				newValue=1;
			else if(newValue>1000)
				newValue=1000;
			samplingPeriod.setIntValue(newValue);
			display.setSamplingPeriod(newValue);
		}
	}
    }

    void initFromDisplay() {
	if(display.methodPrecision()) {
	    precision.selectItemAt(0);
	} else {
	    precision.selectItemAt(1);
	}
	if(display.includesWaitState()) {
	    type.setState(false);
	} else {
	    type.setState(true);
	}
	if(display.canChangeMethodPrecision())
	    precision.setEnabled(true);
	else
	    precision.setEnabled(false);
	if(display.canChangeProfilerType())
	    type.setEnabled(true);
	else
	    type.setEnabled(false);
	if(display.canChangeSamplingPeriod()) {
				samplingPeriod.setBackgroundColor(Color.white);
				samplingPeriod.setTextColor(Color.black);
				samplingPeriod.setEditable(true);
		} else {
				samplingPeriod.setBackgroundColor(Color.lightGray);
				samplingPeriod.setTextColor(Color.darkGray);
				// An edit in progress is cancelled before the field becomes read-only, so the
				// typed text is dropped rather than applied.
				if(samplingPeriod.isBeingEdited())
					samplingPeriod.cancelEditing();
				samplingPeriod.setEditable(false);
	}
	samplingPeriod.setIntValue(display.samplingPeriod());
    }
}
