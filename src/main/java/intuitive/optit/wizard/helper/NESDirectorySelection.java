package intuitive.optit.wizard.helper;

import intuitive.optit.Native;
import intuitive.optit.wizard.DirectorySelectionHelper;

import java.io.File;

import netscape.util.Hashtable;

/**
  * Implementation of DirectorySelectionHelper that adds a check
  * on the existence of obj.conf and jvm12.conf in the https vserver
  * "config" directory.
  */
public class NESDirectorySelection implements DirectorySelectionHelper {
    /**
     * A directory qualifies only if its config subdirectory contains both obj.conf and jvm12.conf,
     * with names compared ignoring case.
     */
    public boolean directoryCanBeUsed(Hashtable context, String directory) {
	String configDirectory = directory + File.separator + "config";
	if (Native.pathIsDirectory(configDirectory)) {
	    String[] children = Native.listDirectory(configDirectory);
	    boolean hasObjcConf = false, hasJVMConf = false;
	    for (int i = 0, c = children.length;i<c;i++) {
		// Names shorter than "obj.conf" (8 characters) can match neither file, since jvm12.conf is
		// longer still.
		if (children[i].length() < "obj.conf".length())
		    continue;
		if (children[i].equalsIgnoreCase("obj.conf"))
		    hasObjcConf = true;
		if (children[i].equalsIgnoreCase("jvm12.conf"))
		    hasJVMConf = true;
		if (hasObjcConf && hasJVMConf)
		    return true;
	    }
	    return false;
	} else {
	    return false;
	}
    }
    public String defaultDirectorySelection(Hashtable context) {
	String defaultDirectory = (String) context.get("HTTPSDirectory");
	// The stored HTTPSDirectory comes first. Next is the first https-* entry other than
	// https-admserv, in listing order. Then the NES directory itself, and finally "My computer".
	if (defaultDirectory == null) {
	    /* If there is a NES installation in the registry, then look
	     * for https-* directories in it and get the first one which
	     * is not the admin server.
	     */
	    String nesDirectory = Native.getNESDirectory();
	    if (nesDirectory == null || !Native.pathIsDirectory(nesDirectory))
		defaultDirectory = "My computer";
	    else {
		defaultDirectory = nesDirectory;
		String[] stuff = Native.listDirectory(nesDirectory);
		for (int i = 0, c = stuff.length; i < c; i++) {
		    if (stuff[i].startsWith("https-") &&
			!stuff[i].equals("https-admserv")) {
			defaultDirectory = nesDirectory + File.separator + 
			    stuff[i];
			break;
		    }
		}
	    }
	}
	return defaultDirectory;
    }
    public void setDirectorySelection(Hashtable context, String directory) {
	// An unusable directory is ignored, leaving any earlier HTTPSDirectory in place.
	if (directoryCanBeUsed(context, directory))
	    context.put("HTTPSDirectory", directory);
    }
}
