/*
 * Preferences panel for two integer settings: the maximum string representation size and the
 * string representation timeout. The constructor builds its controls from the "MiscPref" interface
 * plan and finds the two text fields by component name. revert fills the fields from the
 * application's preferences, and commit writes clamped values back. When either value changed,
 * commit flushes the preferences and, if a profiler process is running, sends it both values.
 */
package intuitive.optit;

import intuitive.optit.profiler.ProfilerProcess;

import java.io.IOException;

import netscape.application.Application;
import netscape.application.Rect;
import netscape.application.Target;
import netscape.application.TextField;
import netscape.constructor.Plan;

public class MiscPreferences extends PreferencesView implements Target {
		TextField	maxStringSize;
		TextField	stringRepresentationTimeout;
		
public MiscPreferences()
{
	super();
	
	try {
		Plan plan;
		plan = ((OptIt) Application.application()).loadInterface("MiscPref", this);
		plan.unarchiveObjects(this);
		plan.sizeToFit();
		Rect bbox = plan.boundingRect();
		// The view takes the size of the plan's bounding rect before the plan's contents are added
		// to it.
		sizeTo(bbox.width, bbox.height);
		plan.addContentsToView(this);
		maxStringSize = (TextField)plan.componentNamed("maxStringSize");
		stringRepresentationTimeout = (TextField)plan.componentNamed("stringRepresentationTimeout");
	} catch (IOException ioe) {
		// A failure to load the plan becomes an unchecked exception, so the panel cannot be built
		// without its interface.
		throw new RuntimeException("Cannot load MiscPreferences interface: " + ioe);
	}
}

public void commit()
{
	Preferences preferences = ((OptIt) Application.application()).preferences();
	boolean changed = false;
	int value, stringRepresentSize;
	int atptimeout;

	// An edit in progress is completed first so that intValue reads the text just typed.
	if (maxStringSize.isBeingEdited()) {
		maxStringSize.completeEditing();
	}
	value = maxStringSize.intValue();
	// The size has a floor of 20: typing 5 stores 20.
	if (value < 20) {
		value = 20;
	}
	stringRepresentSize = value;  // in case it changed
	if (value != preferences.maximumStringRepresentationSize()) {
		preferences.setMaximumStringRepresentationSize(value);
		changed = true;
	}
	
	if(stringRepresentationTimeout.isBeingEdited()) {
	    stringRepresentationTimeout.completeEditing();
	}
	value = stringRepresentationTimeout.intValue();
	// The timeout has a floor of 5.
	if(value < 5) {
	    value = 5;
	}
	atptimeout = value;
	if(atptimeout != preferences.stringRepresentationTimeout()) {
	    preferences.setStringRepresentationTimeout(value);
	    changed = true;
	}
	    
	// Preferences are flushed and the VM is told only when at least one value differs from the
	// stored one.
	if (changed == true) {
		preferences.flush();
		// tell VM about this new information (if it's running and
		// able to listen)
		VMProcess vmp = ((OptIt) Application.application()).VMProcess();
		// Only a non-idle process that is a ProfilerProcess receives the new values; any other
		// process gets nothing.
		if (vmp.status() != VMProcess.STATUS_IDLE) {
			if (vmp instanceof ProfilerProcess) {
				((ProfilerProcess) vmp).updateInstanceDescriptionPref(stringRepresentSize, atptimeout);
			}
		}
	}
}

public void revert()
{
	Preferences pref = ((OptIt) Application.application()).preferences();
	
	maxStringSize.setIntValue(pref.maximumStringRepresentationSize());
	stringRepresentationTimeout.setIntValue(pref.stringRepresentationTimeout());
}

/**
 * The panel handles no commands.
 */
public void performCommand(String cmd, Object o)
{
}

} // class MiscPreferences
