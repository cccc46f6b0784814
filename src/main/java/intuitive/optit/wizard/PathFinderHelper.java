/*
 * Contract for the search that PathFinder drives: start, stop, and the display text it reads.
 */
package intuitive.optit.wizard;

import netscape.util.Hashtable;

public interface PathFinderHelper
{
	public void start(Hashtable context, PathFinder pathFinder);
	public void stop();
	public String getCurrentDirectory();
	public String getBottomLine();
}
