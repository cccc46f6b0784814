package intuitive.optit.wizard.helper;

import intuitive.optit.Native;
import intuitive.optit.wizard.DirectorySelectionHelper;

import java.io.File;

import netscape.util.Hashtable;

/**
 * Base class for choosing a JVM home. A directory qualifies if its bin holds java.exe or jre.exe,
 * matched without regard to case, or java (Unix).
 */
public abstract class VMDirectorySelection implements DirectorySelectionHelper {

public abstract String defaultDirectorySelection(Hashtable oContext);

public boolean directoryCanBeUsed(Hashtable oContext, String sDirectory) {
	String sPathBin = sDirectory + File.separator + "bin";
    if (Native.pathIsDirectory(sPathBin)) {
	    String[] contents = Native.listDirectory(sPathBin);
	    int vSize = contents.length;
	    for (int i = 0; i < vSize; i++) {
	    	// Both names are longer than 3 characters, so this test only skips shorter entries and
	    	// never changes the result.
	    	if (contents[i].length() > 3) {
		    	if (contents[i].equalsIgnoreCase("java.exe") || contents[i].equals("java")) {
		    		return true;
				} else if (contents[i].equalsIgnoreCase("jre.exe")) {
					return true;
				}
	    	}
	    }
	    return false;
	} else {
		return false;
	}
}

/**
 * The path is stored only if it qualifies; otherwise VMDirectory keeps its earlier value.
 */
public void setDirectorySelection(Hashtable oContext, String sDirectory) {
    if (directoryCanBeUsed(oContext, sDirectory)) {
    	oContext.put("VMDirectory", sDirectory);
    }
}

}
