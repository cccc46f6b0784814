/*
 * Accepts a server directory only if it directly contains both weblogic.policy and
 * weblogic.properties, matched without regard to case, and stores an accepted one as
 * "WebLogicDirectory". The default comes from the context, then Native, then the placeholder "My
 * computer".
 */
package intuitive.optit.wizard.helper;

import intuitive.optit.Native;
import intuitive.optit.wizard.DirectorySelectionHelper;

import netscape.util.Hashtable;

public class WebLogicDirectorySelection implements DirectorySelectionHelper {

public WebLogicDirectorySelection()
{
}

public boolean directoryCanBeUsed(Hashtable oContext, String sDirectory) {
    if (Native.pathIsDirectory(sDirectory)) {
	    String[] vEntries = Native.listDirectory(sDirectory);
	    int vSize = vEntries.length;
	    boolean policyFileFound = false;
	    boolean propertiesFileFound = false;
	    for (int i = 0; i < vSize; i++) {
	    	// Entries of 14 characters or fewer are skipped, since the shorter wanted name,
	    	// weblogic.policy, has 15.
	    	if (vEntries[i].length() > 14) {
		    	if (vEntries[i].equalsIgnoreCase("weblogic.policy")) { policyFileFound = true; }
		    	if (vEntries[i].equalsIgnoreCase("weblogic.properties")) { propertiesFileFound = true; }
		    	// Returns as soon as both flags are set, in whatever order the two files are
		    	// listed.
		    	if (policyFileFound && propertiesFileFound) { return true; }
	    	}
	    }
	    return false;
	} else {
		return false;
	}
}

public String defaultDirectorySelection(Hashtable oContext) {
	String sWebLogicDirectory = (String)oContext.get("WebLogicDirectory");
	if (sWebLogicDirectory == null) {
		sWebLogicDirectory = Native.getWebLogicDirectory();
		if (sWebLogicDirectory != null) {
			return sWebLogicDirectory;
		} else {
			return "My computer";
		}
	} else {
	    return sWebLogicDirectory;
	}
}

public void setDirectorySelection(Hashtable oContext, String sDirectory) {
    if (directoryCanBeUsed(oContext, sDirectory)) oContext.put("WebLogicDirectory", sDirectory);
}

}
