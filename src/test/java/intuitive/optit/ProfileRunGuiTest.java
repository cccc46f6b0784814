/*
 * Drives the profiler GUI end to end against a small program compiled once in start. One test has
 * the GUI launch the program under the agent and checks its console output, heap counts, class
 * filter and VM charts. The other starts the agent by hand in a paused state and joins it through
 * the Attach panel. Both tests share the static app and compiled directory and end by quitting the
 * process and waiting for idle, so neither leaves a live process for the other.
 */
package intuitive.optit;

import static org.junit.Assert.assertEquals;
import static intuitive.audit.AgentSupport.compile;
import static intuitive.audit.AgentSupport.freePort;
import static intuitive.optit.LicensedApp.newHome;
import static intuitive.optit.LicensedApp.waitFor;

import intuitive.audit.AgentSupport;
import intuitive.optit.profiler.InstanceCount;
import intuitive.optit.profiler.InstanceCountInfo;
import intuitive.optit.profiler.VMInfo;
import intuitive.optit.profiler.VMInfoDisplayInspector;

import java.awt.EventQueue;
import java.nio.file.Path;

import netscape.application.Application;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Behind the licence, the GUI runs programs under the agent on this machine's VM: started from
 * settings made in code, or attached with the Attach panel. Needs a display (xvfb-run -a).
 */
public class ProfileRunGuiTest {
    /**
     * Shared by both tests; created in start and stopped in stop.
     */
    static LicensedApp app;
    static Path dir;

    /**
     * Scans the heap page's rows for the one whose name column equals name and returns its live
     * count; -1 when no row matches yet, so a waitFor comparing with 777 keeps polling until the
     * class appears.
     */
    static int liveCount(InstanceCount page, String name) {
        for (int i = 0; i < page.rowCount(null); i++)
            if (name.equals(page.dataForRow(null, i, "name")))
                return ((InstanceCountInfo) page.dataForRow(null, i, "instanceCount")).instanceCount();
        return -1;
    }

    /**
     * Queues the command as a menu or toolbar would, so it runs later on the UI thread and may
     * open windows without blocking the test.
     */
    static void command(String name) {
        Application.application().performCommandLater(app, name, null);
    }

    @BeforeClass public static void start() throws Exception {
        newHome();
        // Prog keeps exactly 777 Thing objects reachable in a static array, prints the line the
        // console check looks for, then sleeps a minute so the process is still alive while the
        // tests inspect it.
        dir = compile("Prog",
            "public class Prog {\n" +
            "  static class Thing {}\n" +
            "  static Object[] kept = new Object[777];\n" +
            "  public static void main(String[] args) throws Exception {\n" +
            "    for (int i = 0; i < kept.length; i++) kept[i] = new Thing();\n" +
            "    System.out.println(\"hello from Prog\");\n" +
            "    Thread.sleep(60000);\n" +
            "  }\n" +
            "}\n");
        app = new LicensedApp();
        LicensedApp.start(app);
        // Setup is done once the main window shows and the opening view is the instance count
        // page.
        waitFor(() -> app.mainWindow.isVisible() && app.currentView() instanceof InstanceCount);
    }

    @AfterClass public static void stop() {
        app.stopRunning();
    }

    @Test
    public void startedProgramShowsItsOutputHeapAndVMInfo() throws Exception {
        int port = freePort();
        app.runSettings("Prog", dir, port);
        command("showMemory");
        command("startProcess");

        // A process that has run is replaced by a new one at the next start.
        waitFor(() -> app.VMProcess().status() == VMProcess.STATUS_RUNNING);
        VMProcess process = app.VMProcess();
        InstanceCount heap = (InstanceCount) app.currentView();
        // The heap page is captured once and polled until its count equals 777, the array length
        // in Prog.
        waitFor(() -> liveCount(heap, "Prog$Thing") == 777);
        waitFor(() -> app.console().console.string().indexOf("hello from Prog") >= 0);
        // The filter "*g" keeps the classes whose name ends with a g.
        java.lang.reflect.Field filterField = InstanceCount.class.getDeclaredField("filterField");
        filterField.setAccessible(true);
        netscape.application.TextField filter = (netscape.application.TextField) filterField.get(heap);
        // The text change and filterChanged run together on the AWT thread and finish before the
        // assertion; Prog$Thing ends with g, so its row and count of 777 stay.
        java.awt.EventQueue.invokeAndWait(() -> { filter.setStringValue("*g"); heap.filterChanged(); });
        assertEquals(777, liveCount(heap, "Prog$Thing"));
        java.awt.EventQueue.invokeAndWait(() -> { filter.setStringValue(""); heap.filterChanged(); });
        assertEquals("Virtual machine running", app.processStatus.stringValue());

        command("showVMInfo");
        command("showInspector");
        // The VM info view is ready once its GC chart is enabled, and the inspector then switches
        // to the matching VM info inspector.
        waitFor(() -> app.currentView() instanceof VMInfo && ((VMInfo) app.currentView()).gcChartEnabled());
        waitFor(() -> app.inspector().inspectorView() instanceof VMInfoDisplayInspector);
        // The charts fill their scroll views and draw the samples.
        TimeBasedChartView chart = ((VMInfo) app.currentView()).memoryChart().chartView();
        // More than one sample, and a height equal to the scroll view's, show the chart has been
        // laid out and has drawn data.
        waitFor(() -> chart.getSampleCount() > 1 && chart.height() > 0 && chart.height() == chart.superview().height());
        command("runGarbageCollector");

        process.quit();
        waitFor(() -> process.status() == VMProcess.STATUS_IDLE);
    }

    @Test
    public void attachPanelAttachesToAnAgentStartedByHand() throws Exception {
        int port = freePort();
        // The agent runs Prog paused on the given port, so after attaching the GUI must report the
        // paused status.
        Process agent = AgentSupport.audit(dir, port, "-pause", "Prog");
        try {
            command("attach");
            waitFor(() -> app.attachPanel != null && app.attachPanel.window.isVisible());
            EventQueue.invokeAndWait(() -> app.attachPanel.portNumber.setIntValue(port));
            Application.application().performCommandLater(app.attachPanel, "attach", null);

            waitFor(() -> app.VMProcess().status() == VMProcess.STATUS_PAUSED);
            VMProcess process = app.VMProcess();
            command("pauseProcess");  // the toolbar's pause button resumes a paused program
            waitFor(() -> process.status() == VMProcess.STATUS_RUNNING);
            command("showMemory");
            waitFor(() -> liveCount((InstanceCount) app.currentView(), "Prog$Thing") == 777);
            process.quit();
            // The hand-started agent must exit too once the GUI quits it; finally still kills it
            // if any wait fails.
            waitFor(() -> process.status() == VMProcess.STATUS_IDLE && !agent.isAlive());
        } finally {
            agent.destroyForcibly();
        }
    }
}
