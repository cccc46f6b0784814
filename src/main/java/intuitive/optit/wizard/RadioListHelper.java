/*
 * Supplies the default radio index and receives the chosen one, -1 for none.
 */
package intuitive.optit.wizard;

import netscape.util.Hashtable;

public interface RadioListHelper
{
	public int defaultButtonSelected(Hashtable context);
	public void setButtonSelected(Hashtable context, int i);
}
