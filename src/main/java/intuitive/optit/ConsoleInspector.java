/*
 * Inspector panel for the console. It loads the ConsoleInspector plan with itself as the command
 * target and sizes itself to that plan. Its one command, clearConsole, empties the Console it was
 * bound to.
 */
package intuitive.optit;

import java.io.IOException;

import netscape.application.Application;
import netscape.application.Size;
import netscape.application.Target;
import netscape.application.View;
import netscape.constructor.Plan;

public class ConsoleInspector extends View implements InspectorView, Target {

	Console console;

	public ConsoleInspector() {

		Plan setupPlan;

		try {
			OptIt optit = (OptIt)Application.application();
			setupPlan = optit.loadInterface("ConsoleInspector", this);
            Size aSize = setupPlan.size();
            sizeTo(aSize.width, aSize.height);
			setupPlan.addContentsToView(this);
		}
		catch(IOException e) {

		}
	}

    public void initWithBrowserView(BrowserView browser) {
		// The browser must be a Console, or this cast throws. The binding has to happen before
		// clearConsole arrives, since performCommand uses console directly.
		console = (Console)browser;

	}

    public void abortEditing() {
    }

	public String title() {
		return "Console inspector";
	}

    public boolean isTransparent() {
		return true;
	}

    public void performCommand(String command, Object argument) {
        if (command.equals("clearConsole")) {
            console.clear();
        }
    }
}
