/*
 * Preferences page for the servlet runner's jar path and port, laid out from the
 * "ServletPreferences" plan and sized to fit it. revert copies both settings from Preferences into
 * the fields; commit writes them back and flushes. The servletSetup command commits without the
 * missing-file question, runs the "ServletWizard", then reloads the fields.
 */
package intuitive.optit;

import intuitive.optit.wizard.Wizard;

import java.io.IOException;

import netscape.application.Application;
import netscape.application.Rect;
import netscape.application.Target;
import netscape.application.TextField;
import netscape.constructor.Plan;

public class ServletPreferences extends PreferencesView implements Target {
    TextField jsdkField;
    TextField portField;
    /**
     * Set only while performCommand commits before the wizard, so commit stores the path without
     * asking.
     */
    boolean isServletSetupCommand = false;

    public ServletPreferences() {
	try {
	    Plan plan = ((OptIt) Application.application()).loadInterface("ServletPreferences", this);
	    plan.unarchiveObjects(this);

	    plan.sizeToFit();
	    Rect bounds = plan.boundingRect();
	    sizeTo(bounds.width,bounds.height);
	    plan.addContentsToView(this);


	    jsdkField = (TextField) plan.componentNamed("jsdkField");
	    portField = (TextField) plan.componentNamed("portField");
	}
	catch (IOException e) {
	    throw new RuntimeException("Cannot load ServletPreferences interface: " + e);
	}
    }

    public void commit() {
	Preferences pref = ((OptIt) Application.application()).preferences();

	// Completing edits first makes intValue and stringValue return what was typed.
	if (jsdkField.isBeingEdited())
	    jsdkField.completeEditing();
	if (portField.isBeingEdited())
	    portField.completeEditing();
	int port = portField.intValue();
	String jsdkPath = jsdkField.stringValue();

	// Zero or a negative port leaves the stored port unchanged.
	if (port > 0)
	    pref.setServletRunnerPort(port);

	// A path that exists, or any path during setup, is stored directly. An empty or null path is
	// stored as it is; otherwise the user is asked, and only a return of 1 keeps the missing path.
	if (!Native.pathExists(jsdkPath) && !isServletSetupCommand) {
	    if (jsdkPath == null || jsdkPath.length() <= 0) {
           pref.setServletRunnerPath( jsdkPath );	}

        else if (((OptIt) Application.application()).runAlert("OptimizeIt", "The jar file specified does not exist.\nWould you like to keep this setting anyway?", "Yes", "No", null) == 1)
            pref.setServletRunnerPath(jsdkPath);
	}
	else
	    pref.setServletRunnerPath(jsdkPath);

	pref.flush();
    }

    public void revert() {
	Preferences pref = ((OptIt) Application.application()).preferences();

	jsdkField.setStringValue(pref.servletRunnerPath());
	portField.setIntValue(pref.servletRunnerPort());
    }

    public void performCommand(String cmdString, Object info) {
	if (cmdString.equals("servletSetup")) {
        isServletSetupCommand = true;
        commit(); // in case the jsdk field changed...
        isServletSetupCommand = false;
	    new Wizard("ServletWizard").start();
	    // Reloads the fields from Preferences after the wizard has run.
	    revert();
	}
    }
}
