package intuitive.optit.threadd;

import intuitive.optit.profiler.ProfilerPreferencesPanel;

/**
 * The thread debugger's preferences pages: the profiler's, less Startup, which chooses among the
 * profiler's own pages.
 */
public class ThreadDPreferencesPanel extends ProfilerPreferencesPanel {
    protected void createNameToClass() {
	super.createNameToClass();
	nameToClass.remove("Startup");
	popupOrder.removeElement("Startup");
    }
}
