/*
 * Returns the fixed one-item summary for the IDE plugin setup; the context is neither read nor
 * changed.
 */
package intuitive.optit.wizard.helper;

import intuitive.optit.wizard.SummaryHelper;

import netscape.util.Hashtable;

public class VAgeSummary implements SummaryHelper
{
  public String getSummaryForContext( Hashtable context )
  {
    String summary = "";

    summary += "- Add OptimizeIt plugin files to the Visual Age Tools directory so "+
                 "Visual Age integrates OptimizeIt plugin.\n\n";

    return summary;
  }

}
