/*
 * Contract for a PerformAction task: start it and report its status as HTML.
 */
package intuitive.optit.wizard;

import netscape.util.Hashtable;

public interface PerformActionHelper
{
	public void start(Hashtable context, PerformAction action);
	public String getHTMLStatus(Hashtable context);
}
