/*
 * Returns a fixed plain-text summary for configuring a web server instance. It names the instance
 * directory from "HTTPSDirectory" and lists, as tab-indented items, the edits made to the four
 * config files.
 */
package intuitive.optit.wizard.helper;

import intuitive.optit.wizard.SummaryHelper;

import java.io.File;

import netscape.util.Hashtable;

/**
  * Implementation of SummaryPanel helper for NES.
  */
public class NESSummary implements SummaryHelper {
    public String getSummaryForContext(Hashtable context) {
	String summary = "";
	summary += "- Configure iPlanet Web Server instance located in " + context.get("HTTPSDirectory") +
		" so it can be profiled with OptimizeIt. This includes:";
	summary += "\n";
	summary += "\n\t. Adding OptimizeIt shared library path in magnus.conf.";
	summary += "\n\t. Adding Java settings required by OptimizeIt in jvm12.conf.";
	summary += "\n\t. Adding OptimizeIt servlet in config" + 
		File.separator + "servlets.properties";
	summary += "\n\t. Adding an entry in config" + File.separator +
	        "rules.properties";
	// Each file the configuration step changes is first copied to a .oibackup file, which is what
	// this note reports.
	summary += "\n\nNote: modified configuration files will be copied into .oibackup files.";
	return summary;
    }
}
