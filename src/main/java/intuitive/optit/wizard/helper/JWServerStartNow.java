/*
 * Handles a two-choice radio list that defaults to button 1. Choosing it runs the generated script
 * from the server's bin directory, with bin as the working directory, and stores "true" under
 * "JavaWebServerStarted". Any other button stores "false", which the finished panel reads.
 */
package intuitive.optit.wizard.helper;

import intuitive.optit.Native;
import intuitive.optit.wizard.RadioListHelper;

import java.io.File;

import netscape.util.Hashtable;

/**
  * Helper to start up the Java Web Server.
  */
public class JWServerStartNow implements RadioListHelper {
    public int defaultButtonSelected(Hashtable context) {
	return 1;
    }
    public void setButtonSelected(Hashtable context, int button) {
	if (button == 1) {
	    // Run the server script.
	    String serverDirectory = (String) context.get("JavaWebServerDirectory");
	    Native.executeProcess(serverDirectory + File.separator + "bin" + File.separator + 
				  (String) context.get("ScriptName"), 1, 
				  serverDirectory + File.separator + "bin");
	    context.put("JavaWebServerStarted", "true");
	} else {
	    context.put("JavaWebServerStarted", "false");
	}
    }
}
