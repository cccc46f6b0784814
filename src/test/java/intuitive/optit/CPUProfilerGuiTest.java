/*
 * Compiles a small program, Hot, runs it under the agent on a free port, and attaches a PortApp
 * whose preferences carry that port. The test opens the CPU page and starts and stops profiling
 * with the cpuStartStop toolbar button. It waits for the worker thread's hot spots, then uses
 * hotSpotTable to find the row for Hot.spin() and checks its share. Last it opens the source
 * window and reads the highlighted range through reflection. UI state is changed inside
 * EventQueue.invokeAndWait, and the app and the agent are stopped in finally.
 */
package intuitive.optit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static intuitive.audit.AgentSupport.compile;
import static intuitive.audit.AgentSupport.freePort;
import static intuitive.optit.LicensedApp.newHome;
import static intuitive.optit.LicensedApp.waitFor;

import intuitive.audit.AgentSupport;
import intuitive.optit.profiler.DProfilerDisplay;
import intuitive.optit.profiler.DProfilerDisplayInspector;
import intuitive.table.TableView;

import java.awt.EventQueue;
import java.lang.reflect.Field;
import java.nio.file.Path;

import netscape.application.Range;
import netscape.application.View;
import netscape.util.Vector;

import org.junit.Test;

/**
 * Behind the licence, the GUI attaches to a program running under the agent, starts and stops
 * the CPU profiler from its CPU page, finds the method the program's thread spends its time in,
 * and the source viewer shows that method's lines of the source file made here. Needs a display
 * (xvfb-run -a).
 */
public class CPUProfilerGuiTest {
    /**
     * static so that PortApp's allocatePreferences, called from inside the app, sees the port; it
     * must be set before the app is created.
     */
    static int port;

    static class PortApp extends LicensedApp {
        protected Preferences allocatePreferences() {
            Preferences preferences = super.allocatePreferences();
            preferences.setDefaultPortNumber(port);
            return preferences;
        }
    }

    /**
     * Carries the matching row index from the event thread back to the polling lambda; null means
     * no match yet.
     */
    static Object found;

    /**
     * Depth-first search of the view tree for the TableView whose data source is the given object;
     * it returns the first match in subview order, or null.
     */
    static TableView hotSpotTable(View view, Object source) {
        if (view instanceof TableView && ((TableView) view).dataSource() == source)
            return (TableView) view;
        for (int i = 0; i < view.subviews().count(); i++) {
            TableView t = hotSpotTable((View) view.subviews().elementAt(i), source);
            if (t != null)
                return t;
        }
        return null;
    }

    @Test
    public void theCPUPageFindsTheHotMethodAndTheSourceViewerShowsIt() throws Exception {
        // The worker thread calls spin in an endless loop while main joins it, so samples fall in
        // spin and the page title names the thread worker.
        Path dir = compile("Hot", "public class Hot {\n" +
            "  static double sink;\n" +
            "  static void spin() {\n" +
            "    for (int i = 0; i < 200000; i++) sink += Math.sqrt(i);\n" +
            "  }\n" +
            "  public static void main(String[] args) throws Exception {\n" +
            "    Thread t = new Thread(() -> { for (;;) spin(); }, \"worker\");\n" +
            "    t.start();\n" +
            "    t.join();\n" +
            "  }\n" +
            "}\n");
        // The port is chosen before the agent starts and before PortApp is built, since both read
        // it.
        port = freePort();
        Process agent = AgentSupport.audit(dir, port, "Hot");
        newHome();
        PortApp app = new PortApp();
        try {
            Thread.sleep(1000);
            app.setParametersFromString("{action = attach;}");
            LicensedApp.start(app);
            // Attached here means a nonzero status and the hello answer received.
            waitFor(() -> app.VMProcess().status() != 0 && app.VMProcess().hiThereAnswerReceived());

            Vector sourcePath = new Vector();
            sourcePath.addElement(dir.toString());
            EventQueue.invokeAndWait(() -> {
                // The source path is the compile directory, which is where the viewer later finds
                // Hot.java.
                app.settings().setSourcepath(sourcePath);
                app.showCPU();
            });
            DProfilerDisplay page = (DProfilerDisplay) app.currentView();
            EventQueue.invokeAndWait(() -> {  // the inspector's sampler and instrumentation options
                app.inspector().show();
                // Switching to type 1 and back to 0, validating after each, makes the inspector
                // build its view for both and leaves the page on type 0.
                page.setProfilerType(1);
                app.inspector().validateInspector();
                page.setProfilerType(0);
                app.inspector().validateInspector();
            });
            assertTrue(app.inspector().inspectorView() instanceof DProfilerDisplayInspector);
            ToolBarButton startStop = ToolBarButton.buttonNamed("cpuStartStop");
            waitFor(() -> startStop.isEnabled());
            // The same command toggles profiling: this first press starts it, the second press
            // below stops it, and isActive follows each press.
            EventQueue.invokeAndWait(() -> startStop.target().performCommand(startStop.command(), startStop));
            assertTrue(startStop.isActive() && page.isProfiling());
            Thread.sleep(1500);
            EventQueue.invokeAndWait(() -> startStop.target().performCommand(startStop.command(), startStop));
            assertTrue(!startStop.isActive() && !page.isProfiling());
            // The expected title ends with a space after the thread name.
            waitFor(() -> page.title().equals("Description of CPU usage for thread worker "));

            TableView hotSpots = hotSpotTable(page, page);
            // Rows are read on the event thread, and the whole scan repeats until the table has a
            // Hot.spin() row.
            waitFor(() -> {
                found = null;
                EventQueue.invokeAndWait(() -> {
                    for (int i = 0; i < page.rowCount(hotSpots); i++)
                        if (page.dataForRow(hotSpots, i, "Name").equals("Hot.spin()"))
                            found = i;
                });
                return found != null;
            });
            int row = (Integer) found;
            // Percentage comes back as a String, and spin must account for more than half of the
            // samples.
            assertTrue(Double.parseDouble((String) page.dataForRow(hotSpots, row, "Percentage")) > 50);

            SourceWindow sources = SourceWindow.sharedInstance();
            EventQueue.invokeAndWait(() -> {
                // Selecting the row, then sending hotSpotSelectionChanged, and only then
                // showSourceCode follows the page through the same steps as a user selection
                // before the source is asked for.
                hotSpots.selectRow(row);
                page.performCommand("hotSpotSelectionChanged", null);
                page.performCommand("showSourceCode", null);
            });
            assertTrue(sources.isVisible());
            // highlightRanges is private to SourceViewer, so it is read through reflection.
            Field ranges = SourceViewer.class.getDeclaredField("highlightRanges");
            ranges.setAccessible(true);
            waitFor(() -> ((Vector) ranges.get(sources.viewer)).count() == 1);
            Range lines = (Range) ((Vector) ranges.get(sources.viewer)).elementAt(0);
            // A Range is an index and a length into the viewer's text, so this substring is the
            // highlighted text, which must begin with spin's loop line.
            String shown = sources.viewer.string().substring(lines.index, lines.index + lines.length);
            assertEquals("Hot - Hot.java", sources.label.stringValue());
            assertTrue(shown, shown.startsWith("    for (int i = 0; i < 200000; i++) sink += Math.sqrt(i);\n"));
        } finally {
            // In finally, both are stopped even when an assertion fails; destroyForcibly ends the
            // agent, whose worker never finishes on its own.
            app.stopRunning();
            agent.destroyForcibly();
        }
    }
}
