/*
 * Chooses the default VM directory for the server setup; the base class's bin executable check
 * decides whether a directory is accepted.
 */
package intuitive.optit.wizard.helper;

import intuitive.optit.Native;
import intuitive.optit.OptItUtil;
import intuitive.optit.VirtualMachineView;
import intuitive.optit.fileop.ASCIIFile;

import java.io.File;
import java.io.IOException;

import netscape.util.Hashtable;

public class WebLogicVMDirectorySelection extends VMDirectorySelection {

public WebLogicVMDirectorySelection() {    
}

public String defaultDirectorySelection(Hashtable oContext) {
    boolean bNoJDKDirectory = false;
    ASCIIFile oStartupScript = null;
    
	String sVMDirectory = (String)oContext.get("VMDirectory");
	if (sVMDirectory != null) {
		return sVMDirectory;
	} else {
	    // Requires "WebLogicDirectory" in the context; a null there makes the StringBuffer
	    // constructor throw.
	    StringBuffer sbStartupScript = new StringBuffer((String)oContext.get("WebLogicDirectory"));
	    sbStartupScript.append(File.separator);
	    sbStartupScript.append("startWebLogic.cmd");
	    
	    try {
	        oStartupScript = new ASCIIFile(sbStartupScript.toString());
	        // A JDK_HOME value from startWebLogic.cmd is returned as found; if it is absent, the
	        // default VM path, cut by its last component with ".." appended, is kept only if it
	        // exists.
	        sVMDirectory = oStartupScript.getValue("set JDK_HOME");
	        if (sVMDirectory == null) {
	            sVMDirectory = VirtualMachineView.computeDefaultVMPath();
	            if (sVMDirectory != null) {
	               sVMDirectory = OptItUtil.stringByRemovingLastPathComponent(sVMDirectory) + File.separator + "..";
	               if (!(new File(sVMDirectory).exists())) {
	                   bNoJDKDirectory = true;
	               }	               
	            } else {
	                bNoJDKDirectory = true;
	            }
	        }
	    } catch (IOException ioException) {
	        bNoJDKDirectory = true;
	    }

	    // An unreadable script or no usable path falls back to jre1_2 inside the server directory,
	    // then to "My computer".
	    if (bNoJDKDirectory) {
	        StringBuffer sbJDK12Directory = new StringBuffer((String)oContext.get("WebLogicDirectory"));
	        sbJDK12Directory.append(File.separator);
	        sbJDK12Directory.append("jre1_2");
	        if (Native.pathExists(sbJDK12Directory.toString())) {
	            return sbJDK12Directory.toString();
	        }
	        return "My computer";
	    } else {
	        return sVMDirectory;
	    }	    
	}
}

}
