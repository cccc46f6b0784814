/*
 * Final servlet wizard page. It shows a fixed HTML message, and its default action saves the
 * SelectedPath picked in the path list as the servlet runner path in OptimizeIt's preferences.
 * When no path was selected, it only prints a console message and leaves the preferences
 * unchanged. The two alternate actions do nothing.
 */
package intuitive.optit.wizard.helper;

import intuitive.optit.OptIt;
import intuitive.optit.Preferences;
import intuitive.optit.wizard.TextActionHelper;

import netscape.application.Application;
import netscape.util.Hashtable;
import netscape.util.Vector;

public class ServletFinished implements TextActionHelper {
/*
 * Returns the type of the bodyText() for the current context.
 */
public String bodyType(Hashtable context)
{
	return "HTML";
}

public Vector bodyText(Hashtable context)
{
	Vector text = new Vector(1);

	text.addElement("The servlet configuration was successfull.<br>" +
					"You can now start profiling servlets from OptimizeIt settings editor, just select servlet in the program type part.");

	return text;
}

public void performDefaultAction(Hashtable context)
{
	String 		servletRunnerPath = (String)context.get("SelectedPath");
	OptIt 		optit = (OptIt)Application.application();
	Preferences preferences = optit.preferences();

	if (servletRunnerPath == null)
	{
		System.out.println("ServletWizard error: selected path is null.");
		return;
	}
	preferences.setServletRunnerPath(servletRunnerPath);
}

public void performFirstAltAction(Hashtable context)
{
}

public void performSecondAltAction(Hashtable context)
{
}


}
