package intuitive.optit.wizard.helper;

import intuitive.optit.Native;
import intuitive.optit.OptItUtil;
import intuitive.optit.wizard.RadioListHelper;

import netscape.util.Hashtable;

public class SExecApacheStartNow implements RadioListHelper {
/*
 * Returns the index of the default selected button.
 */

public int defaultButtonSelected(Hashtable context) 
{ 
	// Row 1 (start now) is preselected.
	return 1;
}
/*
 * Gives the index of the selected button.
 */
public void setButtonSelected(Hashtable context, int row)
{
	if (row == 1)
	{
		String scriptPath = (String)context.get("ScriptPath");
		// The path is quoted so that spaces survive, and the script runs from its own directory.
		// The flag tells the final page which text to show.
		Native.executeProcess("\"" + scriptPath + "\"", 1, OptItUtil.stringByRemovingLastPathComponent(scriptPath));
		context.put("SExecApacheStarted", "true");
	}
	else
		context.put("SExecApacheStarted", "false");
}

}
