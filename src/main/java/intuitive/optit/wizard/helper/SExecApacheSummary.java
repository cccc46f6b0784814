/*
 * Returns the fixed one-line summary naming the batch file that the ServletExec configuration step
 * generates; the context is not read.
 */
package intuitive.optit.wizard.helper;

import intuitive.optit.wizard.SummaryHelper;

import netscape.util.Hashtable;

public class SExecApacheSummary implements SummaryHelper {

/*
 * Returns the summary text for the ServletExec configuration.
 */
public String getSummaryForContext(Hashtable context)
{
	String			summary = "";
	
	String scriptName = "ServletExecWithOptimizeIt.bat";

	summary += "- Generate the batch file " + scriptName + " to start ServletExec for profiling with OptimizeIt.";

	return summary;
}

}
