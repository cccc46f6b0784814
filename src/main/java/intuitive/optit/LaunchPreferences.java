/*
 * Preferences page that edits the connection timeout and the default port number. revert() copies
 * both values from the application's preferences into integer text fields. commit() writes them
 * back and flushes the preferences.
 */
package intuitive.optit;

import java.io.IOException;

import netscape.application.Application;
import netscape.application.Rect;
import netscape.application.Target;
import netscape.application.TextField;
import netscape.constructor.Plan;

public class LaunchPreferences extends PreferencesView implements Target
{
    TextField		timeoutField;
    TextField		portNumberField;
    
    public LaunchPreferences()
    {
	Plan		plan;
	
	try {
	    plan = ((OptIt)Application.application()).loadInterface("LaunchPreferences", this);
	    plan.unarchiveObjects(this);
	    plan.sizeToFit();
	    Rect r = plan.boundingRect();
	    sizeTo(r.width, r.height);
	    plan.addContentsToView(this);

	    timeoutField = (TextField)plan.componentNamed("timeoutField");
	    portNumberField = (TextField)plan.componentNamed("portNumberField");
	} catch (IOException e) {
	    throw new RuntimeException("Cannot load interface LaunchPreferences: " + e);
	}
    }

    public void commit() 
    {
	Preferences	prefs;
	
	prefs = ((OptIt)Application.application()).preferences();
	// Finishing an edit still in progress makes intValue() return the typed value and not the
	// previous one.
	if (timeoutField.isBeingEdited()) {
	    timeoutField.completeEditing();
	}
	prefs.setConnectionTimeout(timeoutField.intValue());

	if (portNumberField.isBeingEdited()) {
	    portNumberField.completeEditing();
	}
	prefs.setDefaultPortNumber(portNumberField.intValue());
	// Flushes once, after both values are set.
	prefs.flush();
    }
    
    public void revert() 
    {
	Preferences	prefs;
	
	prefs = ((OptIt)Application.application()).preferences();
	timeoutField.setIntValue(prefs.connectionTimeoutSeconds());
	portNumberField.setIntValue(prefs.defaultPortNumber());
    }
    
    public void performCommand(String command, Object arg) 
    {
    }
}
