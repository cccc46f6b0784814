/*
 * Registers the profiler's preference pages: each popup label maps to the name of the class for
 * that page, and popupOrder lists the labels in the order they were added.
 */
package intuitive.optit.profiler;

import intuitive.optit.PreferencesPanel;

import netscape.util.Hashtable;
import netscape.util.Vector;

public class ProfilerPreferencesPanel extends PreferencesPanel {
    protected void createNameToClass() {
	nameToClass=new Hashtable();
	popupOrder=new Vector();
	// Each label goes into both structures so the map and the order list stay in step; class names
	// are stored as plain strings.
	nameToClass.put("Startup", "intuitive.optit.profiler.ProfilerStartupPreferences");
	popupOrder.addElement("Startup");
	nameToClass.put("Launch", "intuitive.optit.LaunchPreferences");
	popupOrder.addElement("Launch");
	nameToClass.put("Default source path", "intuitive.optit.SourceCodePreferences");
	popupOrder.addElement("Default source path");
	nameToClass.put("Default class path", "intuitive.optit.ClasspathPreferences");
	popupOrder.addElement("Default class path");
	nameToClass.put("Virtual machine", "intuitive.optit.JDKLocationPreferences");
	popupOrder.addElement("Virtual machine");
	nameToClass.put("Servlet", "intuitive.optit.ServletPreferences");
	popupOrder.addElement("Servlet");
	nameToClass.put("Miscellaneous", "intuitive.optit.MiscPreferences");
	popupOrder.addElement("Miscellaneous");
    }
}
