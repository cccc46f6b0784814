/*
 * Handles the start-now choice: button 1, the default, runs the generated script from the server
 * directory and records "WebLogicStarted" as "true"; any other button records "false", which
 * WebLogicFinished reads.
 */
package intuitive.optit.wizard.helper;

import intuitive.optit.Native;
import intuitive.optit.wizard.RadioListHelper;

import java.io.File;

import netscape.util.Hashtable;

public class WebLogicStartNow implements RadioListHelper {

public int defaultButtonSelected(Hashtable context) {
    return 1;
}

public void setButtonSelected(Hashtable context, int which) {
    if (which == 1) {
	    String sWebLogicDirectory = (String)context.get("WebLogicDirectory");
	    String sScriptFileName = (String)context.get("ScriptName");
		Native.executeProcess(sWebLogicDirectory + File.separator + sScriptFileName, 1, sWebLogicDirectory);
        context.put("WebLogicStarted", "true");
    } else {
        context.put("WebLogicStarted", "false");
    }

}

}
