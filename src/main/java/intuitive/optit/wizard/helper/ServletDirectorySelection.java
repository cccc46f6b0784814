/*
 * Picks the root directory for the servlet search. Any path is accepted, and the default is the
 * stored SearchDirectory or "My computer". Asking for the default also clears Paths left by an
 * earlier search.
 */
package intuitive.optit.wizard.helper;

import intuitive.optit.wizard.DirectorySelectionHelper;

import netscape.util.Hashtable;

public class ServletDirectorySelection implements DirectorySelectionHelper {

public boolean directoryCanBeUsed(Hashtable context, String path)
{
	return true;
}

public String defaultDirectorySelection(Hashtable context)
{
	String directory = (String)context.get("SearchDirectory");
	context.remove("Paths");

	if (directory == null) {
		return "My computer";
	}

	return directory;
}

public void setDirectorySelection(Hashtable context, String path)
{
	context.put("SearchDirectory", path);
}

}
