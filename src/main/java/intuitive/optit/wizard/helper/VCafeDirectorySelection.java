/*
 * Decides whether a directory is a usable IDE install and records it in the wizard context. A
 * directory qualifies only if its bin holds both sc.ini and vcafe.exe. Storing it also stores a
 * version, "4" when a lib2 subdirectory exists and "3" otherwise, which later picks the plug-in
 * jar.
 */
package intuitive.optit.wizard.helper;

import intuitive.optit.Native;
import intuitive.optit.wizard.DirectorySelectionHelper;

import java.io.File;

import netscape.util.Hashtable;

public class VCafeDirectorySelection implements DirectorySelectionHelper {

public VCafeDirectorySelection()
{
}

public boolean directoryCanBeUsed(Hashtable oContext, String sDirectory) {
	if (!Native.pathExists(sDirectory + File.separator + "bin" + File.separator + "sc.ini")) {
		return false;
	}
    if (!Native.pathExists(sDirectory + File.separator + "bin" + File.separator + "vcafe.exe")) {
		return false;
    }
	return true;
}

public String defaultDirectorySelection(Hashtable oContext) {
	String sVCafeDirectory = (String)oContext.get("VCafeDirectory");
	// Preference order: the directory already in the context, then the one Native reports, then
	// the placeholder "My computer".
	if (sVCafeDirectory == null) {
		sVCafeDirectory = Native.getVCafeDirectory();
		if (sVCafeDirectory != null) {
			return sVCafeDirectory;
		} else {
			return "My computer";
		}
	} else {
	    return sVCafeDirectory;
	}
}

public void setDirectorySelection(Hashtable oContext, String sDirectory) {
    if (directoryCanBeUsed(oContext, sDirectory)) {
    	oContext.put("VCafeDirectory", sDirectory);
    	if (!Native.pathExists(sDirectory+File.separator+"lib2")) {
    		oContext.put("VCafeVersion", "3");
        } else {
     		oContext.put("VCafeVersion", "4");
        }
    }
}

}
