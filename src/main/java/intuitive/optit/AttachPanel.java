/*
 * Window for entering a host and port to attach to a program. The header label is built in code,
 * and the remaining controls come from the interface plan "AttachPanel", with this object as their
 * target. The hostname and portNumber fields are looked up by name in that plan. show fills any
 * empty field from the preferences. attach asks the application to attach, then saves the entered
 * values as the new defaults.
 */
package intuitive.optit;

import java.io.IOException;

import netscape.application.Application;
import netscape.application.Color;
import netscape.application.ExternalWindow;
import netscape.application.Font;
import netscape.application.Rect;
import netscape.application.RootView;
import netscape.application.Size;
import netscape.application.Target;
import netscape.application.TextField;
import netscape.application.View;
import netscape.constructor.Plan;

public class AttachPanel implements Target {
ExternalWindow window;
View content;
TextField hostname;
TextField portNumber;
TextField label;

public AttachPanel() {
	super();
	
	// The window is sized so its content area is 345 by 173, then centered.
	window = new ExternalWindow(1);
	window.setTitle("Attach");
	Size s = window.windowSizeForContentSize(345, 173);
	window.setBounds(0, 0, s.width, s.height);
	window.center();
	setupUI();
}
public void setupUI() {
	RootView rootView = window.rootView();
	Rect basicBounds;
	Font buttonFont = Font.fontNamed("Helvetica", 0, 12);
	Font headerFont = new Font(buttonFont.name(), 1, 18);

	basicBounds = rootView.localBounds();	
	rootView.setBuffered(true);
	rootView.setColor(Color.lightGray);
	rootView.setAutoResizeSubviews(true);

	label = TextField.createLabel("Attach to program", headerFont);
	Rect r = new Rect(5, 5, basicBounds.width, 30);
	label.setBounds(r);
	rootView.addSubview(label);

	try {
		// The plan's content is placed below the 40-pixel header area and resizes with the window.
		Plan plan = ((OptIt)Application.application()).loadInterface("AttachPanel", this);
		plan.unarchiveObjects(this);
		this.content = plan.viewWithContents();
		content.setAutoResizeSubviews(true);
		content.setHorizResizeInstruction(2);
		content.setVertResizeInstruction(16);		
		content.moveTo(0, 40);
		rootView.addSubview(content);
		
		hostname = (TextField)plan.componentNamed("hostname");
		portNumber = (TextField)plan.componentNamed("portNumber");
	} catch (IOException e) {
	}
}

/**
 * Only empty fields take the preference defaults, so values typed earlier stay. The window is
 * hidden, resized and recentered each time it is shown.
 */
public void show() {
	Preferences prefs = ((OptIt)Application.application()).preferences();
	if (portNumber.stringValue().length() == 0) {
		portNumber.setIntValue(prefs.defaultPortNumber());
	}
	if (hostname.stringValue().length() == 0) {
		hostname.setStringValue(prefs.defaultHostname());
	}
	if (window.isVisible()) {
		window.hide();
	}

	Size s = window.windowSizeForContentSize(345, 173);
	window.setBounds(0, 0, s.width, s.height);
	window.center();
	window.show();
}

public void hide() {
	window.hide();
}

/**
 * The "attach" and "cancel" commands come from the plan's controls; any other command is ignored.
 */
public void performCommand(String command, Object owner) {
	if (command.equals("attach")) {
		attach();
	} else if (command.equals("cancel")) {
		cancel();
	}
}

/**
 * The window cannot be closed while attachProcess runs. The entered values are stored as defaults
 * only after that call, and prefs.flush then writes them.
 */
public void attach() {
	Preferences prefs = ((OptIt)Application.application()).preferences();

	window.setCloseable(false);
	((OptIt)Application.application()).attachProcess(hostname.stringValue(), portNumber.intValue());
	window.setCloseable(true);
	window.hide();
	
	// Store the new values as the defaults
	prefs.setDefaultPortNumber(portNumber.intValue());
	prefs.setDefaultHostname(hostname.stringValue());
	prefs.flush();
}

public void cancel() {
	window.hide();
}

}
