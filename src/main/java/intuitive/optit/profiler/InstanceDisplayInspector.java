/*
 * Side panel for an InstanceDisplay. The constructor loads its controls from the
 * InstanceDisplayInspector interface plan, initWithBrowserView binds the panel to a display and
 * copies the display's settings into the controls, and performCommand sends user changes back.
 * Controls report through command strings named in the plan and in the popup items, and the
 * reference-kind checkboxes take effect only when the apply command arrives.
 */
package intuitive.optit.profiler;

import intuitive.optit.BrowserView;
import intuitive.optit.InspectorView;
import intuitive.optit.OptIt;

import java.io.IOException;

import netscape.application.Application;
import netscape.application.Button;
import netscape.application.Popup;
import netscape.application.Size;
import netscape.application.Target;
import netscape.application.View;
import netscape.constructor.Plan;

public class InstanceDisplayInspector extends View implements InspectorView, Target
{
	InstanceDisplay display;
	Button sinceLastMark;
	Popup referenceGraphType;
	Button includeSoftReferences;
	Button includeWeakReferences;
	Button includePhantomReferences;
	Button includeFinalizerReferences;
	Button applyReferenceOptions;

	public InstanceDisplayInspector()
	{
		super();

		try
		{
			Plan p = ((OptIt)Application.application()).loadInterface("InstanceDisplayInspector", this);
			Size s = p.size();

			sizeTo(s.width, s.height);
			p.addContentsToView(this);

			// Each field depends on a component name in the plan matching the string used here.
			sinceLastMark = (Button)p.componentNamed("sinceLastMark");

			referenceGraphType = (Popup)p.componentNamed("graphTypePopUp");
			includeSoftReferences = (Button)p.componentNamed("includeSoftReferences");
			includeWeakReferences = (Button)p.componentNamed("includeWeakReferences");
			includePhantomReferences = (Button)p.componentNamed("includePhantomReferences");
			includeFinalizerReferences = (Button)p.componentNamed("includeFinalizerReferences");
			applyReferenceOptions = (Button)p.componentNamed("applyReferenceOptions");
		}
		catch(IOException e)
		{
			// Without its interface the inspector can't be built, so the checked exception is
			// rethrown unchecked.
			throw new RuntimeException("Unable to load InstanceDisplayInspector interface: " + e);
		}
	}

	public void initWithBrowserView(BrowserView browserView)
	{
		display = (InstanceDisplay)browserView;

		initFromDisplay();
	}

	public void abortEditing()
	{
	}

	public String title()
	{
		return("Instance inspector");
	}

	public boolean isTransparent()
	{
		return(true);
	}

	public void performCommand(String cmd, Object obj)
	{
		if(cmd.equals("sinceLastMarkChanged"))
		{
			if(display!=null)
			{
				display.setDisplaySinceLastMark(sinceLastMark.state());
			}
		}
		else if(cmd.equals("referenceGraphTypeChanged"))
		{
			// The popup index goes straight to the display, so the display must read it against
			// the list built in initFromDisplay, where index 0 is the reduced graph only when that
			// item was added.
			display.selectReferenceGraphTypeIndex(referenceGraphType.selectedIndex());
		}
		else if(cmd.equals("applyReferenceOptions"))
		{
			// Bit mask of reference kinds: 1 soft, 2 weak, 4 phantom, 8 finalizer, so soft plus
			// phantom gives 5. initFromDisplay decodes the same bits.
			int flags = 0;

			if(includeSoftReferences.state())
			{
				flags |= 1;
			}

			if(includeWeakReferences.state())
			{
				flags |= 2;
			}

			if(includePhantomReferences.state())
			{
				flags |= 4;
			}

			if(includeFinalizerReferences.state())
			{
				flags |= 8;
			}
	
			display.setReferenceOptions(flags);
		}
	}

	void initFromDisplay()
	{
		sinceLastMark.setState(display.displaySinceLastMark());

		if(display.canChangeDisplaySinceLastMark())
		{
			sinceLastMark.setEnabled(true);
		}
		else
		{
			sinceLastMark.setEnabled(false);
		}

		// Cleared first so binding again doesn't append duplicate items.
		referenceGraphType.removeAllItems();

		// Without the reduced item, incoming becomes index 0 and outgoing index 1.
		if(display.canDisplayReducedRefGraph())
		{
			referenceGraphType.addItem("Reduced reference graph", "referenceGraphTypeChanged");
		}

		referenceGraphType.addItem("Incoming reference graph", "referenceGraphTypeChanged");
		referenceGraphType.addItem("Outgoing reference graph", "referenceGraphTypeChanged");

		referenceGraphType.selectItemAt(display.selectedReferenceGraphTypeIndex());

		// One switch enables or disables all five reference-option controls together.
		boolean enabled = display.canHandleReferenceGraphOptions();

		includeSoftReferences.setEnabled(enabled);
		includeWeakReferences.setEnabled(enabled);
		includePhantomReferences.setEnabled(enabled);
		includeFinalizerReferences.setEnabled(enabled);
		applyReferenceOptions.setEnabled(enabled);

		int options = display.referenceOptions();

		includeSoftReferences.setState((options&1)==1);
		includeWeakReferences.setState((options&2)==2);
		includePhantomReferences.setState((options&4)==4);
		includeFinalizerReferences.setState((options&8)==8);
	}
}
