package intuitive.optit.threadd;

import intuitive.optit.PreferencesPanel;

import netscape.util.Hashtable;
import netscape.util.Vector;

/**
 * The thread debugger's preferences pages: the profiler's, less Startup, which chooses among the
 * profiler's own pages.
 */
public class ThreadDPreferencesPanel extends PreferencesPanel {
    protected void createNameToClass() {
	nameToClass = new Hashtable();
	popupOrder = new Vector();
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
