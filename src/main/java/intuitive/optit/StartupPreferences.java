/*
 * Builds a startup preferences panel from the interface plan named StartupPreferences, with this
 * object as target. It sizes itself to the plan's bounding rectangle, adds the plan contents and
 * keeps the two popups. If loading throws IOException, the stack trace is printed and both popups
 * stay null. The second startup item is disabled when there is no native implementation or
 * Native.isStandardVersion0() is true.
 */
package intuitive.optit;

import java.io.IOException;

import netscape.application.Application;
import netscape.application.Popup;
import netscape.application.Rect;
import netscape.application.Target;
import netscape.constructor.Plan;

public class StartupPreferences extends PreferencesView implements Target {
	
	protected Popup defaultPage;
	protected Popup atStartupOpen;
	
	public StartupPreferences() {
		OptIt optIt = (OptIt) Application.application();
		Plan plan;
		try {
			plan = optIt.loadInterface("StartupPreferences", this);
			plan.unarchiveObjects(this);
			plan.sizeToFit();
			Rect boundingRect = plan.boundingRect();
			sizeTo(boundingRect.width, boundingRect.height);
			plan.addContentsToView(this);
			defaultPage = (Popup) plan.componentNamed("defaultPage");
			atStartupOpen = (Popup) plan.componentNamed("atStartupOpen");
		} catch (IOException ioException) {
			ioException.printStackTrace();
		}

		if (atStartupOpen != null && (!Native.hasNativeImplementation || Native.isStandardVersion0())) {
			atStartupOpen.itemAt(1).setEnabled(false);
		}
	}
	
	public void commit() {
	}
	
	public void revert() { }
	
	public void performCommand(String command, Object parameter) {
	}

}
