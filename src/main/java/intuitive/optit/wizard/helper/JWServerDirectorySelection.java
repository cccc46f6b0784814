package intuitive.optit.wizard.helper;

import intuitive.optit.Native;
import intuitive.optit.wizard.DirectorySelectionHelper;

import java.io.File;

import netscape.util.Hashtable;

/**
 * Helper for the directory selection page of the Java Web Server configuration wizard 
 */

public class JWServerDirectorySelection implements DirectorySelectionHelper {

	/**
	 * Returns a boolean indicating if the directory can be selected as a valid version of
	 * Java Web Server
	 */
	public boolean directoryCanBeUsed(Hashtable context, String directory) {
		// Only when JServExecutableName is absent are the default executable and script names
		// filled in. Later calls reuse what the context holds, so a value put there changes which
		// bin file is required.
		String aDirName = (String)context.get("JServExecutableName");
		
		if (aDirName == null) {
			aDirName = "jserv.exe";
			context.put("ScriptName","startJWServerWithOptimizeIt.bat");
			context.put("JServExecutableName",aDirName);
		}
		
		// The directory is accepted when both the admin server.properties and the executable in
		// bin exist. Neither is checked for being a directory, and the version is not checked
		// here.
		if (	Native.pathExists( (String)directory +File.separator+ "properties"+File.separator+"server"+File.separator+"adminserver"+File.separator+"server.properties") &&
				Native.pathExists((String)directory +File.separator+ "bin" +File.separator+aDirName))
		{
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Returns a String to place as default selection.
	 * If JavaWebServerDirectory exists in the preference, this directory will be returned.
	 * If JavaWebServerDirectory does not exist in the preference file, we try to find an
	 * installed version of Java Web Server.
	 * If no installed version is found, we return "My computer", so that the Open dialog
	 * will select a reasonable default.
	 */
	public String defaultDirectorySelection(Hashtable context) {
		String aDir = (String)context.get("JavaWebServerDirectory");
		if (aDir == null) {
			// The installed copy is looked up only when no directory is stored in the context.
			aDir = Native.getJavaWebServerDirectory();
			if (aDir == null) {
				return "My computer";
			}
			else {
				return aDir;
			}
		}
		else {
			return aDir;
		}
	}
    

	/** 
	 * Tries to select the specified directory as a valid version of 
	 * Java Web Server.
	 */
	public void setDirectorySelection(Hashtable context, String directory) {
		if (directoryCanBeUsed(context, directory)) {
			context.put("JavaWebServerDirectory", directory);
			// productVersion is stored together with the directory because run() reads it without
			// a null check.
			context.put("productVersion", getVersion(directory));
		}
	}


    public String getVersion(String directory) {
		String version;
		// A "security" subdirectory marks version 2. Anything else, including a missing directory,
		// counts as version 1.
		if (Native.pathIsDirectory(directory+File.separator+"security")) {
			version = "2";
		}
		else {
			version = "1";
		}
		return version;
	}
}
