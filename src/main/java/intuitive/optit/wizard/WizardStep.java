/*
 * A wizard view built from a description, with flags that control backward navigation.
 */
package intuitive.optit.wizard;

import intuitive.optit.InstallerView;

import netscape.util.Hashtable;

public interface WizardStep extends InstallerView
{
    public void initFromDescription(Hashtable description);
    public boolean isFinal();
    public boolean isReversible();
}
