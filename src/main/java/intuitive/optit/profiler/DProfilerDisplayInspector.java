/*
 * Builds the inspector panel for a DProfilerDisplay from three loaded interface plans and keeps
 * its controls and the display's settings in step. The main plan is laid into this view at once,
 * while the sampler and instrumentation option views are kept aside and one of them is placed in
 * the extraOptions box depending on the profiler type. initWithBrowserView must run before any
 * command has effect; each handled command pushes one setting to the display, then initFromDisplay
 * reloads every control from the display so the panel shows the display's resulting state.
 */
package intuitive.optit.profiler;

import intuitive.optit.BrowserView;
import intuitive.optit.InspectorView;
import intuitive.optit.OptIt;

import java.io.IOException;

import netscape.application.Application;
import netscape.application.Button;
import netscape.application.Color;
import netscape.application.ContainerView;
import netscape.application.Popup;
import netscape.application.Rect;
import netscape.application.Size;
import netscape.application.Target;
import netscape.application.TextField;
import netscape.application.View;
import netscape.constructor.Plan;

public class DProfilerDisplayInspector extends View implements InspectorView, Target
{
	DProfilerDisplay display;
	Popup profilerType;
	Popup precision;
	Button type;
	ContainerView extraOptions;
	View samplerOptions;
	TextField samplingPeriod;
	View instrumentationOptions;
	Popup timePrecision;
	Button filterDisabled;
	TextField filterDelay;
	TextField filterUnit;

public DProfilerDisplayInspector()
{
	try
	{
		Plan plan;
		 plan= ((OptIt)Application.application()).loadInterface("DProfilerDisplayInspector", this);
		Size size = plan.size();
		sizeTo(size.width, size.height);
		plan.addContentsToView(this);
		profilerType = (Popup)plan.componentNamed("profilerType");
		precision = (Popup)plan.componentNamed("precision");
		type = (Button)plan.componentNamed("cpuUsageOnly");
		extraOptions = (ContainerView)plan.componentNamed("extraOptions");
		// The sampler and instrumentation plans are only turned into detached views here;
		// initFromDisplay attaches one of them through setExtraOptions.
		plan= ((OptIt)Application.application()).loadInterface("SamplerOptions", this);
		samplerOptions = plan.viewWithContents();
		samplingPeriod= (TextField)plan.componentNamed("samplingPeriod");
		plan= ((OptIt)Application.application()).loadInterface("InstrumentationOptions", this);
		instrumentationOptions = plan.viewWithContents();
		timePrecision = (Popup)plan.componentNamed("timePrecision");
		filterDelay=(TextField)plan.componentNamed("filterDuration");
		filterDisabled=(Button)plan.componentNamed("filterDisabled");
		filterUnit=(TextField)plan.componentNamed("filterUnit");
	}
	catch (IOException exception) { throw new RuntimeException("Unable to load DProfilerDisplayInspector interface: " + exception); }
}
public void initWithBrowserView(BrowserView view)
{
	display = (DProfilerDisplay)view;
	initFromDisplay();
}
public void abortEditing() { }
public String title() { return "Profiler inspector"; }
public boolean isTransparent() { return true; }
public void performCommand(String commandName, Object parameter)
{
	// Commands that arrive before initWithBrowserView has set the display are ignored.
	if (display == null) return;
	if (commandName.equals("profilerTypeChanged"))
		display.setProfilerType(profilerType.selectedIndex());
	else if (commandName.equals("precisionChanged"))
	{
		if (precision.selectedIndex() == 0)
			display.setMethodPrecision(true);
		else
			display.setMethodPrecision(false);
	}
	else if (commandName.equals("cpuUsageOnlyChanged"))
	{
		// The cpuUsageOnly button is checked when waiting time is excluded, so its state is
		// inverted into setIncludesWaitState.
		if (type.state())
			display.setIncludesWaitState(false);
		else
			display.setIncludesWaitState(true);
	}
	else if (commandName.equals("samplingPeriodChanged"))
	{
		int tmpInt;
		try
		{
			tmpInt= Integer.parseInt(samplingPeriod.stringValue());
		}
		catch (NumberFormatException exception)
		{
			// An unparsable entry becomes -1, which puts the display's current period back in the
			// field; a typed -1 does the same. Other values are clamped before being shown and
			// applied, e.g. 0 becomes 1 and 5000 becomes 1000.
			tmpInt=-1;
		}
		if (tmpInt == -1) samplingPeriod.setIntValue(display.samplingPeriod());
		else
		{
			// clamp the sampling period to 1..1000
			if (tmpInt < 1) tmpInt = 1;
			else if (tmpInt > 1000) tmpInt = 1000;
			samplingPeriod.setIntValue(tmpInt);
			display.setSamplingPeriod(tmpInt);
		}
	}
	else if (commandName.equals("timePrecisionChanged"))
	{
		if (timePrecision.selectedIndex() == 0)
			display.setProfilePrecision(0);
		else
			display.setProfilePrecision(1);
	}
	else if (commandName.equals("disableFilterChanged"))
	{
		display.setFilterEnabled(!filterDisabled.state());
	}
	else if (commandName.equals("filterDelayChanged"))
	{
		// In millisecond precision (0) the entered number is scaled to microseconds, e.g. 5 is
		// stored as 5000; in precision 1 it is stored unchanged.
		if (display.profilePrecision() == 0)
			display.setFilterDelay(filterDelay.intValue()*1000);
		else
			display.setFilterDelay(filterDelay.intValue());
	}
	// Whatever the command, precision 1 with profiler type 1 forces waiting time to be included;
	// initFromDisplay then disables and clears the cpuUsageOnly button for that case.
	if ((display.profilePrecision() == 1) &&
		(display.profilerType == 1))
		display.setIncludesWaitState(true);
	// Reloading all controls after every command makes the panel show the display's actual
	// settings, including the wait state forced just above.
	initFromDisplay();
	display.validateBrowserTitle();
}
void setExtraOptions(View view)
{
Rect tmpRect, tmpExtraRect;

	tmpRect = extraOptions.interiorRect();
	tmpExtraRect = view.bounds();
	extraOptions.addSubview(view);
	// Centres the added view inside the box's interior, e.g. an interior at x 0 and 200 wide with
	// a view 120 wide puts the view at x 40.
	view.moveTo(tmpRect.x+(tmpRect.width-tmpExtraRect.width)/2, 
				tmpRect.y+(tmpRect.height-tmpExtraRect.height)/2);
	extraOptions.setDirty(true);
}
void initFromDisplay()
{
	profilerType.selectItemAt(display.profilerType());
	// The precision popup applies only to profiler type 0; for any other type it is reset to its
	// first item and disabled.
	if (display.profilerType == 0)
	{
		if (display.methodPrecision())
			precision.selectItemAt(0);
		else
			precision.selectItemAt(1);
		precision.setEnabled(true);
	}
	else
	{
		precision.selectItemAt(0);
		precision.setEnabled(false);
	}
	type.setEnabled(true);
	if (display.includesWaitState())
		type.setState(false);
	else
		type.setState(true);
	if (display.profilerType() == 0)
	{
		// Option views are swapped only when the wanted one is not already shown, so repeated
		// refreshes neither add it twice nor reset the box title.
		if (!samplerOptions.isInViewHierarchy())
		{
			if (instrumentationOptions.isInViewHierarchy())
				instrumentationOptions.removeFromSuperview();
			setExtraOptions(samplerOptions);
			extraOptions.setTitle("Sampler options");
		}
		samplingPeriod.setIntValue(display.samplingPeriod());
	}
	else
	{
		if (!instrumentationOptions.isInViewHierarchy())
		{
			if (samplerOptions.isInViewHierarchy())
				samplerOptions.removeFromSuperview();
			setExtraOptions(instrumentationOptions);
			extraOptions.setTitle("Instrumentation options");
		}
		if (display.profilePrecision() == 0)
			timePrecision.selectItemAt(0);
		else
		{
			timePrecision.selectItemAt(1);
			type.setEnabled(false);
			type.setState(false);
		}
		// The filter controls belong to the instrumentation options, so they are refreshed only on
		// this branch.
		validateFilter();
	}
}
// The filter delay is kept in microseconds; in millisecond precision it is shown divided by 1000.
void validateFilter()
{
	if (display.filterEnabled())
	{
		filterDisabled.setState(false);
		filterDelay.setBackgroundColor(Color.white);
		filterDelay.setTextColor(Color.black);
		filterDelay.setEditable(true);
	}
	else
	{
		filterDisabled.setState(true);
		filterDelay.setBackgroundColor(Color.lightGray);
		filterDelay.setTextColor(Color.darkGray);
		filterDelay.setEditable(false);
	}
	if (display.profilePrecision() == 0)
	{
		filterUnit.setStringValue("milliseconds.");
		filterDelay.setIntValue(display.filterDelay()/1000);
	}
	else
	{
		filterUnit.setStringValue("microseconds.");
		filterDelay.setIntValue(display.filterDelay());
	}
}
}
