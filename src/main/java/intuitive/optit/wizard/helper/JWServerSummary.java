/*
 * Produces the plain-text summary of what configuration will do, with entries separated by blank
 * lines. The policy step appears only for version "2"; the servlet copy and script generation
 * steps always follow.
 */
package intuitive.optit.wizard.helper;

import intuitive.optit.wizard.SummaryHelper;

import java.io.File;

import netscape.util.Hashtable;

/**
  * Help implementation for the summary panel of the Java Web Server.
  */
public class JWServerSummary implements SummaryHelper {
    public String getSummaryForContext(Hashtable context) {
	String productVersion = (String) context.get("productVersion");
	String productName;
	// Unlike the finished panel, the version is not defaulted to an empty string here, so
	// "productVersion" must already be in the context.
	if (productVersion.equals("2"))
	    productName = "Java Web Server 2.0";
	else
	    productName = "Java Web Server 1.1.3";
	
	String summary = "";

	if (productName.equals("Java Web Server 2.0")) {
	    summary += "- Configure "+ productName + " policy located in " + context.get("JavaWebServerDirectory") +
		File.separator + "security so OptimizeIt has the needed rights to execute.";
	    summary += "\n\n";
	}	    
	summary += "- Copy OptimizeIt servlet in the " + productName + " servlet directory.";
	summary += "\n\n";
	summary += "- Generate the batch file " + 
			(String) context.get("ScriptName") + " for profiling with OptimizeIt.";
	
	summary += "\n\n";
	// Together with the two newlines above, the leading newline leaves two blank lines before the
	// note.
	summary += "\nNote: modified configuration files will be copied into .oibackup files.";
	return summary;
    }
}
