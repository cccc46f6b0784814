/*
 * Returns the summary text for the setup and also stores the script name that later steps read
 * from the shared values.
 */
package intuitive.optit.wizard.helper;

import intuitive.optit.wizard.SummaryHelper;

import netscape.util.Hashtable;

public class DynamoSummary
    implements SummaryHelper
{
    public String getSummaryForContext(Hashtable params)
    {
        String summary;
        summary = "";

        // The configuration task copies a script under this same literal name.
        String scriptName = "dynamo_OptIt.bat";
        params.put("ScriptName",scriptName);
        
        summary += "- Add the OptimizeIt servlet to the Dynamo server.\n\n";
        summary += "- Generate the script file "+scriptName;
        summary += " to start Dynamo for profiling with OptimizeIt.";

        return summary;
    }
}
