/*
 * Abstract page shown inside PreferencesPanel, which calls its revert and commit.
 */
package intuitive.optit;

import netscape.application.View;

public abstract class PreferencesView extends View {
    public abstract void revert();
    public abstract void commit();
    
    public boolean isResizable() {
        return false;
    }
}
