/*
 * Attaches a FindApp to the heap program that MemoryGraphTest starts, with preferences carrying
 * the agent's port and the find pattern "Heap$Item". Commands go through command on the event
 * thread, and each page is checked with waitFor because its data arrives from the agent. The test
 * goes from the heap page, where Find selects the class, to its allocation sites shown first by
 * method and then by line through the inspector. It then checks the instances tree and the roots.
 */
package intuitive.optit;

import static org.junit.Assert.assertEquals;
import static intuitive.audit.AgentSupport.freePort;
import static intuitive.optit.LicensedApp.newHome;
import static intuitive.optit.LicensedApp.waitFor;

import intuitive.audit.MemoryGraphTest;
import intuitive.msg.ObjectNode;
import intuitive.msg.RootReference;
import intuitive.optit.profiler.AllocBacktrace;
import intuitive.optit.profiler.InstanceCount;
import intuitive.optit.profiler.InstanceCountInfo;
import intuitive.optit.profiler.InstanceDisplay;
import intuitive.optit.profiler.RootsDisplay;

import java.awt.EventQueue;
import netscape.application.Popup;
import netscape.application.Target;
import netscape.application.View;

import org.junit.Test;

/**
 * Behind the licence, the GUI attached to a program running under the agent: a class found by
 * name on the heap page, then its allocation sites, its instances with what holds them, and the
 * roots. Needs a display (xvfb-run -a).
 */
public class MemoryPagesGuiTest {
    /**
     * static so that FindApp's allocatePreferences, called from inside the app, sees the port; it
     * is set before the app is created.
     */
    static int port;

    static class FindApp extends LicensedApp {
        protected Preferences allocatePreferences() {
            Preferences preferences = super.allocatePreferences();
            // The find panel starts from this stored pattern, so findNext searches for it without
            // any typing.
            preferences.setStringValue("FindPanelPattern", "Heap$Item");
            preferences.setDefaultPortNumber(port);
            return preferences;
        }
    }

    /**
     * Sends the command with a null sender on the event thread and waits until it has been
     * handled.
     */
    static void command(Target target, String command) throws Exception {
        EventQueue.invokeAndWait(() -> target.performCommand(command, null));
    }

    @Test
    public void classFoundOnTheHeapPageLeadsToItsAllocationSitesInstancesAndRoots() throws Exception {
        port = freePort();
        Process agent = MemoryGraphTest.startHeapProgram(port, "-noexit");
        newHome();
        FindApp app = new FindApp();
        app.setParametersFromString("{action = attach;}");
        try {
            LicensedApp.start(app);
            waitFor(() -> app.VMProcess() != null && app.VMProcess().status() != 0);
            // The heap page lists the class; Find selects its row.
            InstanceCount heap = (InstanceCount) app.currentView();
            // Waits until the heap page lists Heap$Item with 3 instances; the same 3 shows up
            // later as the AllocCount of its single site.
            waitFor(() -> {
                for (int i = 0; i < heap.instanceCountInfos().count(); i++) {
                    InstanceCountInfo info = (InstanceCountInfo) heap.instanceCountInfos().elementAt(i);
                    if (info.name().equals("Heap$Item") && info.instanceCount() == 3)
                        return true;
                }
                return false;
            });
            command(app, "showFindPanel");
            command(app, "findNext");
            // selectionChanged makes the app take up the row that findNext selected, which sets
            // selectedClassname.
            command(heap, "selectionChanged");
            assertEquals("Heap$Item", app.selectedClassname);

            command(app, "showBacktraces");
            AllocBacktrace backtraces = (AllocBacktrace) app.currentView();
            // One allocation site, Heap.fill(), with all 3 allocations.
            waitFor(() -> backtraces.rowCount(backtraces.currentTableView()) == 1
                    && "Heap.fill()".equals(backtraces.dataForRow(backtraces.currentTableView(), 0, "Name"))
                    && "3".equals(backtraces.dataForRow(backtraces.currentTableView(), 0, "AllocCount")));

            // The inspector's precision pop-up turns the page to lines.
            command(app, "showInspector");
            View inspector = (View) app.inspector().inspectorView();
            // Only direct subviews of the inspector are scanned, and each Popup among them gets
            // item 1 selected.
            for (int i = 0; i < inspector.subviews().count(); i++)
                if (inspector.subviews().elementAt(i) instanceof Popup)
                    ((Popup) inspector.subviews().elementAt(i)).selectItemAt(1);
            command((Target) inspector, "precisionChanged");
            // At line precision the name carries the file and line as well.
            waitFor(() -> "Heap.fill() (Heap.java:7)".equals(backtraces.dataForRow(backtraces.currentTableView(), 0, "Name")));

            command(app, "showInstances");
            InstanceDisplay instances = (InstanceDisplay) app.currentView();
            // The instances tree's root is an ObjectNode with at least one reference, so what
            // holds the instance has arrived.
            waitFor(() -> instances.rootObject(instances.currentTreeView()) instanceof ObjectNode
                    && ((ObjectNode) instances.rootObject(instances.currentTreeView())).referencesCount() > 0);

            command(app, "showRootsDisplay");
            RootsDisplay roots = (RootsDisplay) app.currentView();
            waitFor(() -> {
                // rootObject(null) gives the top RootReference, and the loop looks among its
                // children for the one labelled "Static variables".
                RootReference root = (RootReference) roots.rootObject(null);
                for (int i = 0; i < root.referencesCount(); i++)
                    if ("Static variables".equals(((RootReference) root.referenceAtIndex(i)).label()))
                        return true;
                return false;
            });
        } finally {
            // In finally, the app and the agent are stopped even when a wait times out.
            app.stopRunning();
            agent.destroyForcibly();
        }
    }
}
