/*
 * Inspector panel that chooses which kinds of reference the object graph display follows. The
 * constructor loads the "RootsDisplayInspector" interface plan, sizes the view to the plan and
 * looks up four check buttons and an apply button by component name. A load failure becomes a
 * RuntimeException. initWithBrowserView must run before any command arrives, because it sets
 * display and copies the display's option bits into the buttons.
 */
package intuitive.optit.profiler;

import intuitive.optit.BrowserView;
import intuitive.optit.InspectorView;
import intuitive.optit.OptIt;

import java.io.IOException;

import netscape.application.Application;
import netscape.application.Button;
import netscape.application.Size;
import netscape.application.Target;
import netscape.application.View;
import netscape.constructor.Plan;

public class RootsDisplayInspector extends View implements InspectorView, Target
{
RootsDisplay display;
Button includeSoftReferences;
Button includeWeakReferences;
Button includePhantomReferences;
Button applyReferenceOptions;
Button includeFinalizerReferences;

public RootsDisplayInspector()
{
	super();
	try {
		Plan p = ((OptIt) Application.application()).loadInterface("RootsDisplayInspector", this);
		Size s = p.size();
		sizeTo(s.width, s.height);
		p.addContentsToView(this);
		includeSoftReferences = (Button) p.componentNamed("includeSoftReferences");
		includeWeakReferences = (Button) p.componentNamed("includeWeakReferences");
		includePhantomReferences = (Button) p.componentNamed("includePhantomReferences");
		includeFinalizerReferences = (Button) p.componentNamed("includeFinalizerReferences");
		// A missing component name leaves the field as whatever componentNamed returns, which
		// later calls dereference.
		applyReferenceOptions = (Button) p.componentNamed("applyReferenceOptions");
	} catch (IOException x) { throw new RuntimeException("Unable to load RootsDisplayInspector interface: " + x); }
}

public void initWithBrowserView(BrowserView browserView)
{
	display = (RootsDisplay) browserView;
	initFromDisplay();
}

public void abortEditing()
{
	// Nothing
}

public String title()
{
	return "Object graph inspector";
}

public boolean isTransparent()
{
	return true;
}

/**
 * Only the "applyReferenceOptions" command has an effect; any other command string is ignored.
 */
public void performCommand(String commandString, Object source)
{
	if (commandString.equals("applyReferenceOptions")) {
		// Option bits: soft 1, weak 2, phantom 4, finalizer 8. For example, checking only weak and
		// finalizer sends 2 | 8 = 10.
		int options = 0;
		
		if (includeSoftReferences.state())
			options |= 1;
		if (includeWeakReferences.state())
			options |= 2;
		if (includePhantomReferences.state())
			options |= 4;
		if (includeFinalizerReferences.state())
			options |= 8;
		
		display.setReferenceOptions(options);
	}
}

void initFromDisplay()
{
	// This is the inverse of the packing in performCommand: each bit is tested on its own, so a
	// value of 10 checks only the weak and finalizer buttons.
	int referenceOptions = display.referenceOptions();
	
	includeSoftReferences.setState((referenceOptions & 1) == 1);
	includeWeakReferences.setState((referenceOptions & 2) == 2);
	includePhantomReferences.setState((referenceOptions & 4) == 4);
	includeFinalizerReferences.setState((referenceOptions & 8) == 8);
}
}
