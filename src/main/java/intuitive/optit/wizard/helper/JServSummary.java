package intuitive.optit.wizard.helper;

import intuitive.optit.wizard.SummaryHelper;

import netscape.util.Hashtable;

/**
 * Apache JServ configuration summary helper
 */
public class JServSummary implements SummaryHelper{

	/**
	 * Returns a summary of all the actions the function is about to take.
	 */
	public String getSummaryForContext(Hashtable context) {
		// The listed steps follow the order in which JServConfiguration.run performs them.
		String text = "";
		text += "- Configure Apache JServ properties located in "+context.get("JServDirectory")+
				" so Apache JServ can be profiled with OptimizeIt.\n" +
				"This includes:";
		text += "\n\t. Adding the vm options required by OptimizeIt.";
		text += "\n\t. Adding OptimizeIt shared library directory to the PATH.";
		text += "\n\t. Adding OptimizeIt classes to the CLASSPATH.";
		text += "\n\n";
		text += "- Copy OptimizeIt servlet into the JServ servlet directory.";
		text += "\n\n";
		// Only the properties file is backed up. The servlet copy has no backup.
		text += "\nNote: modified configuration files will be copied into .oibackup files.";
		
		return text;
	}

}
