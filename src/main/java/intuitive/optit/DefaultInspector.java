/*
 * Fallback inspector with no behavior. It loads the DefaultInspector plan without a command
 * target, sizes itself to that plan, and ignores the browser view it is given.
 */
package intuitive.optit;

import java.io.IOException;

import netscape.application.Application;
import netscape.application.Size;
import netscape.application.View;
import netscape.constructor.Plan;

public class DefaultInspector extends View implements InspectorView {

	public DefaultInspector() {

		Plan setupPlan;

		try {
			OptIt optit = (OptIt)Application.application();
			setupPlan = optit.loadInterface("DefaultInspector");
            Size aSize = setupPlan.size();
            sizeTo(aSize.width, aSize.height);
			setupPlan.addContentsToView(this);
		}
		catch(IOException e) {

		}
	}

    public void initWithBrowserView(BrowserView browser) {
	}

    public void abortEditing() {
    }

	public String title() {
		// This title shows when a browser view has no inspector of its own.
		return "No inspector";
	}

    public boolean isTransparent() {
		return true;
	}
}
