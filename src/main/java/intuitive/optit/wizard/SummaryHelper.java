/*
 * Builds the summary text that a Summary step shows for the given values.
 */
package intuitive.optit.wizard;

import netscape.util.Hashtable;

public interface SummaryHelper
{
	public String getSummaryForContext(Hashtable context);
}
