/*
 * Returns the summary of the policy edit and script generation, and stores the script name as
 * "ScriptName" so the context has it before configuration runs.
 */
package intuitive.optit.wizard.helper;

import intuitive.optit.wizard.SummaryHelper;

import netscape.util.Hashtable;

public class WebLogicSummary implements SummaryHelper {

public WebLogicSummary()
{
}

public String getSummaryForContext(Hashtable context) {
    String sSummary = "";
	String sScriptFileName = "startWebLogicWithOptimizeIt.bat";
	context.put("ScriptName", sScriptFileName);
    sSummary += "- Modify the weblogic.policy file to grant OptimizeIt the required rights.";
    sSummary += "\n\n";
    sSummary += "- Generate the script file "+sScriptFileName+" to start WebLogic for profiling with OptimizeIt.";
    return sSummary;
}

}
