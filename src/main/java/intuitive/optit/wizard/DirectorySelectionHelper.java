package intuitive.optit.wizard;

import netscape.util.Hashtable;

/**
 * Approves, proposes and stores the directory chosen in a DirectorySelection step.
 */
public interface DirectorySelectionHelper
{
	public boolean directoryCanBeUsed(Hashtable context, String directoryPath);
	public String defaultDirectorySelection(Hashtable context);
	public void setDirectorySelection(Hashtable context, String directoryPath);
}
