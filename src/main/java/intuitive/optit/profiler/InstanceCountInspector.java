/*
 * Builds the heap inspector panel from a loaded interface plan and connects its five checkboxes to
 * an InstanceCount display. initWithBrowserView stores the display and copies its settings into
 * the buttons; afterwards each checkbox command passes the button's new state straight to the
 * matching display setter.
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

public class InstanceCountInspector extends View implements InspectorView, Target
{
	InstanceCount display;
	Button classesWithoutInstances;
	Button alwaysSorted;
	Button showSizes;
	Button showFreedInstances;
	Button relativeInstanceSorting;

public InstanceCountInspector()
{
	try
	{
		// A missing or unreadable interface plan turns the IOException into a RuntimeException, so
		// the inspector cannot be built without it.
		Plan plan=((OptIt)Application.application()).loadInterface("InstanceCountInspector", this);
		Size size = plan.size();
		this.sizeTo(size.width, size.height);
		plan.addContentsToView(this);
		classesWithoutInstances=(Button)plan.componentNamed("classesWithoutInstances");
		alwaysSorted=(Button)plan.componentNamed("alwaysSorted");
		showSizes=(Button)plan.componentNamed("showSizes");
		relativeInstanceSorting=(Button)plan.componentNamed("relativeInstanceSorting");
		showFreedInstances=(Button)plan.componentNamed("showFreedInstances");
	}
	catch (IOException exception) { throw new RuntimeException("Unable to load InstanceCountInspector interface: " + exception); }
}
 /**
  * InspectorView protocol
  */
public void initWithBrowserView(BrowserView view)
{
	display=(InstanceCount)view;
	initFromDisplay();
}
public void abortEditing()
{
}
public String title()
{
	return "Heap inspector";
}
 /**
  * View/Inspector
  */
public boolean isTransparent()
{
	return true;
}
/**
 * Target protocol
 */
public void performCommand(String commandName, Object parameter)
{
	// Each command is ignored until a display has been attached, and unknown command names do
	// nothing; the buttons are not reloaded from the display after a change.
	if (commandName.equals("alwaysSortedChanged"))
	{
		if (display != null) display.setDisplayAlwaysSorted(alwaysSorted.state());
	}
	else if (commandName.equals("classesWithoutInstancesChanged"))
	{
		if (display != null) display.setDisplayClassesWithoutInstances(classesWithoutInstances.state());
	}
	else if (commandName.equals("showSizesChanged"))
	{
		if (display != null) display.setShowSizes(showSizes.state());
	}
	else if (commandName.equals("relativeInstanceCountSortingChanged"))
	{
		if (display != null) display.setSortingRelative(relativeInstanceSorting.state());
	}
	else if (commandName.equals("showFreedInstancesChanged"))
	{
		if (display != null) display.setShowFreedInstances(showFreedInstances.state());
	}
}
void initFromDisplay()
{
	// Needs initWithBrowserView to have set the display; this first setting is read from the
	// display's field directly, the others through accessors.
	classesWithoutInstances.setState(display.displayClassesWithoutInstances);
	alwaysSorted.setState(display.displayAlwaysSorted());
	showSizes.setState(display.isShowingSizes());
	relativeInstanceSorting.setState(display.isInstanceCountSortingRelative());
	showFreedInstances.setState(display.isShowingFreedInstances());
}
}
