package intuitive.optit.wizard.helper;

import java.io.File;

import netscape.util.Hashtable;

/**
  * Helper implementation to compute the default VM directory that
  * depends on the product being configured.
  */
public class JWServerVMDirectorySelection extends VMDirectorySelection {
    public String defaultDirectorySelection(Hashtable context) {
	// A VMDirectory already in the context wins. Otherwise the jre directory under the server is
	// used, e.g. <server>/jre.
	String defaultDirectory = (String) context.get("VMDirectory");
	if (defaultDirectory == null) {
	    defaultDirectory = context.get("JavaWebServerDirectory") + File.separator + "jre";
	}
	return defaultDirectory;
    }
}
