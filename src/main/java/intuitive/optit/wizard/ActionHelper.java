/*
 * Receives the installer's values whenever a DefaultWizardStep button action runs, before the step
 * navigates.
 */
package intuitive.optit.wizard;

import netscape.util.Hashtable;

public interface ActionHelper
{
	public void performDefaultAction(Hashtable context);
	public void performFirstAltAction(Hashtable context);
	public void performSecondAltAction(Hashtable context);
}
