/*
 * Builds the HTML body of the wizard's last panel from the shared context map. It picks a product
 * label from "productVersion" and chooses between two step lists. The choice depends on whether
 * "JavaWebServerStarted", which JWServerStartNow sets, reads true; the check ignores case.
 */
package intuitive.optit.wizard.helper;

import intuitive.optit.wizard.TextHelper;

import netscape.util.Hashtable;
import netscape.util.Vector;

/**
  * Helper for the final panel whose text depends on the version of
  * the Java Web Server being configured, and on whether the server
  * has been started or not.
  */
public class JWServerFinished implements TextHelper {
    public String bodyType(Hashtable context) {
	return "HTML";
    }
    public Vector bodyText(Hashtable context) {
	String started = (String) context.get("JavaWebServerStarted");
	String productVersion = (String) context.get("productVersion");
	Vector v = new Vector();
	// A missing version becomes the empty string, so only exactly "2" selects the newer label and
	// anything else, null included, gets the older one.
	if (productVersion == null)
	    productVersion = "";
	String productName;
	if (productVersion.equals("2"))
	    productName = "Java Web Server 2.0";
	else
	    productName = "Java Web Server 1.1.3";
	// An absent flag counts as not started, so the user gets the manual stop-and-launch steps
	// instead of the already-launched wording.
	if (started == null)
	    started = "";
	if (started.equalsIgnoreCase("true")) {
	    v.addElement(productName + 
			 " configuration was successfull.<br>"
			 + productName + " has been launched for profiling with OptimizeIt.<br>"
			 + "Here are the next steps for profiling:<BR><ul>");
	} else {
	    v.addElement(productName + 
			 " configuration was successfull.<br><br>To start profiling with "
			 + productName + ", you need to:<BR><ul>");
	    v.addElement("<LI>Stop " + productName + " if it is started.");
	    v.addElement("<LI>Launch " + productName + " using the script file <I>"
			 + (String) context.get("ScriptName") + "</I> generated in your "
			 + productName + " bin directory.");
	}
	// These closing steps are shared by both branches, and the last element closes the list that
	// the first element opened.
	v.addElement("<LI>Go to OptimizeIt servlet (<a href=\"http://localhost/servlet/OptimizeIt\">http://localhost/servlet/OptimizeIt</a>).");
	v.addElement("<LI>Start OptimizeIt Audit System from the servlet.");
	v.addElement("<LI>Select attach from OptimizeIt's program menu and attach.");
	v.addElement("</UL>");
	return v;
    }
}
