/*
 * Decides whether a directory is a ServletExec for Apache installation and records the choice in
 * the wizard context. A directory qualifies when it holds lib/ServletExecApache.jar or a
 * StartServletExec script, with or without .bat. The default is the stored SExecApacheDirectory,
 * then the directory Native reports, then "My computer". An unusable path given to
 * setDirectorySelection leaves the context unchanged.
 */
package intuitive.optit.wizard.helper;

import intuitive.optit.Native;
import intuitive.optit.wizard.DirectorySelectionHelper;

import java.io.File;

import netscape.util.Hashtable;

public class SExecApacheDirectorySelection implements DirectorySelectionHelper {
public boolean directoryCanBeUsed(Hashtable context, String path)
{
	if (Native.pathExists(path + File.separator + "lib" + File.separator + "ServletExecApache.jar") ||
	    Native.pathExists(path + File.separator + "StartServletExec") ||
	    Native.pathExists(path + File.separator + "StartServletExec.bat")) {
		return true;
	}
	return false;
}

public String defaultDirectorySelection(Hashtable context)
{
	String directory = (String)context.get("SExecApacheDirectory");

	if (directory == null) {
		directory = Native.getServletExecApacheDirectory();
		if (directory != null)
			return directory;
		else
			return "My computer";
	}

	return directory;
}

public void setDirectorySelection(Hashtable context, String path)
{
	if (directoryCanBeUsed(context, path)) 
	{
		context.put("SExecApacheDirectory", path);
		// Only the StartServletExec scripts mark version 3. A later selection without them
		// clears the key.
		if (Native.pathExists(path + File.separator + "StartServletExec") ||
	   	    Native.pathExists(path + File.separator + "StartServletExec.bat")) {
			context.put("SExecApacheVersion","3");
		} else {
			context.remove("SExecApacheVersion");
		}
	}
}

}
