/*
 * Builds the summary of the three IDE changes from the VCafeDirectory context entry; if that entry
 * is absent, string concatenation prints it as "null".
 */
package intuitive.optit.wizard.helper;

import intuitive.optit.wizard.SummaryHelper;

import netscape.util.Hashtable;

public class VCafeSummary implements SummaryHelper {

public VCafeSummary()
{
}

public String getSummaryForContext(Hashtable oContext) {
	String sSummary = "";
    sSummary += "- Configure Visual Cafe sc.ini file located in "+oContext.get("VCafeDirectory")+"\\bin so Visual Cafe integrates OptimizeIt plugin.\n\n";
    sSummary += "- Copy OptimizeIt plugin to "+oContext.get("VCafeDirectory")+"\\bin\\components.\n\n";
    sSummary += "- Copy OptimizeIt oii.dll to "+oContext.get("VCafeDirectory")+"\\bin.\n\n";
    sSummary += "\nNote: modified configuration file will be copied into .oibackup files.";
    return sSummary;
}

}
