/*
 * Supplies the closing wizard page as HTML lines. If "WebLogicStarted" in the context is "true",
 * the text says the server is already running for profiling; otherwise it lists the steps to
 * restart it with the script named by "ScriptName".
 */
package intuitive.optit.wizard.helper;

import intuitive.optit.wizard.TextHelper;

import netscape.util.Hashtable;
import netscape.util.Vector;

public class WebLogicFinished implements TextHelper {

public WebLogicFinished()
{
}

public String bodyType(Hashtable context) {
    return "HTML";
}

public Vector bodyText(Hashtable context) {
    String sListenPort = (String)context.get("ListenPort");
    String sURL = "";
    String sWebLogicStartedThroughEmbeddedIDE = (String)context.get("WebLogicStarted");
    Vector vText = new Vector();

	// Missing values become empty strings so equalsIgnoreCase and parseInt never see null; an
	// empty port throws NumberFormatException, which is caught.
	if (sWebLogicStartedThroughEmbeddedIDE == null) sWebLogicStartedThroughEmbeddedIDE = "";

	if (sListenPort == null) sListenPort = "";

    try {
		int iListenPort = Integer.parseInt(sListenPort);
		if (iListenPort > 0) {
			// Port 80 gives an empty suffix and other positive ports give ":port", e.g. 7001 gives
			// ":7001"; zero, negative or non-numeric values leave it empty.
			if (iListenPort == 80) {
				sURL = "";
			} else {
				sURL = ":"+iListenPort;
		    }
	    }
    } catch (java.lang.NumberFormatException e) {
    	// Just don't add a port number
    }
	
	String sScriptName = (String)context.get("ScriptName");
    if (sWebLogicStartedThroughEmbeddedIDE.equalsIgnoreCase("true")) {
    	vText.addElement("WebLogic configuration was successfull.<br>WebLogic has been launched for profiling with OptimizeIt.<br>To profile, simply select attach from OptimizeIt's program menu and attach.");
    } else {
	    vText.addElement("WebLogic configuration was successfull.<br><br>To start profiling with WebLogic, you need to:<BR><ul>");
		vText.addElement("<LI>Stop WebLogic if it is started.");
	    vText.addElement("<LI>Launch WebLogic using the script file <I>"+sScriptName+"</I> generated in your WebLogic directory");
	    vText.addElement("<LI>Select attach from OptimizeIt's program menu and attach.");
    }
    return vText;
}

}
