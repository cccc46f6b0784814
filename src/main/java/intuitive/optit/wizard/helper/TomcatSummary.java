/*
 * Gives the summary line for the server setup and, as a side effect, stores the script name under
 * ScriptName for later pages.
 */
package intuitive.optit.wizard.helper;

import intuitive.optit.wizard.SummaryHelper;

import netscape.util.Hashtable;

public class TomcatSummary implements SummaryHelper
{
  public String getSummaryForContext( Hashtable context )
  {
    String summary = "";

    String ScriptName = "tomcatWithOptimizeIt.bat";
    context.put("ScriptName",ScriptName);
    summary += "- Generate the script file " + ScriptName + " to start Tomcat for profiling with OptimizeIt.";

    return summary;
  }

}
