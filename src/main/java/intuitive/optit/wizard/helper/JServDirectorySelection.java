package intuitive.optit.wizard.helper;

import intuitive.optit.Native;
import intuitive.optit.wizard.DirectorySelectionHelper;

import java.io.File;

import netscape.util.Hashtable;

/**
 * Helper for the directory selection page of the Apache JServ configuration wizard 
 */
public class JServDirectorySelection implements DirectorySelectionHelper {

	final String propertiesFileName = "jserv.properties";
	
	/**
	 * Returns a boolean indicating if the directory can be selected as a valid version of
	 * Apache JServ. If true, the context is updated to hold that directory.
	 */
	public boolean directoryCanBeUsed(Hashtable context, String directory) {
		// Three locations are tried in order: conf/, etc/, then conf/jserv/. The first path that
		// exists and is not a directory is stored as JServPropertiesFilePath; the later locations
		// are not checked.
		String filePath = (String)directory +File.separator + "conf"+File.separator+propertiesFileName;
		if (Native.pathExists(filePath) && !Native.pathIsDirectory(filePath)) {
			context.put("JServPropertiesFilePath",filePath);
			return true;
		}
		else {
			filePath = (String)directory +File.separator + "etc"+File.separator+propertiesFileName;
			if (Native.pathExists(filePath)  && !Native.pathIsDirectory(filePath)) {
				context.put("JServPropertiesFilePath",filePath);
				return true;
			}
			else {
				filePath = (String)directory +File.separator + "conf"+File.separator+"jserv"+File.separator+propertiesFileName;
				if (Native.pathExists(filePath)  && !Native.pathIsDirectory(filePath)) {
					context.put("JServPropertiesFilePath",filePath);
					return true;
				}
				else {
					return false;
				}
			}
		}
	}
	

    
	/**
	 * Returns a String to place as default selection.
	 */
	public String defaultDirectorySelection(Hashtable context) {
		String aDir = (String)context.get("JServDirectory");
		if (aDir == null) {
			// "My computer" is returned when no directory has been chosen yet, so the Open dialog
			// starts at a general default.
			return "My computer";
		}
		else {
			return aDir;
		}
	}
    
	/** 
	 * Tries to select the specified directory as a valid version of 
	 * Apache JServ. If success, the context is updated.
	 */
	public void setDirectorySelection(Hashtable context, String directory) {
		// JServDirectory is set only after the properties path for this same directory has just
		// been stored, keeping both entries matched.
		if (directoryCanBeUsed(context, directory)) {
			context.put("JServDirectory", directory);
		}
	}
    

}
