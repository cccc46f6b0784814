package intuitive.optit;

import static org.junit.Assert.assertTrue;
import static intuitive.audit.AgentSupport.compile;
import static intuitive.audit.AgentSupport.freePort;
import static intuitive.optit.LicensedApp.newHome;
import static intuitive.optit.LicensedApp.waitFor;

import intuitive.optit.profiler.InstanceCount;
import intuitive.optit.profiler.InstanceCountInfo;

import java.awt.EventQueue;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import netscape.application.Application;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Behind the licence, the heap page of a program started from the GUI is exported in each format
 * and saved as snapshots (written by the agent, and streamed back to the GUI), and a snapshot
 * opens in the GUI through SnapAudit. Needs a display (xvfb-run -a).
 */
public class SnapshotGuiTest {
    static class VMApp extends LicensedApp {
        protected Preferences allocatePreferences() {
            Preferences preferences = super.allocatePreferences();
            preferences.setUsesDefaultVM(false);
            preferences.setJDKLocation(System.getProperty("java.home"));
            return preferences;
        }

        volatile int warningAnswer, warnings;

        public int runAlert(netscape.application.Image image, String title, String message, String opt1, String opt2, String opt3) {
            if (!title.equals("Warning"))
                return super.runAlert(image, title, message, opt1, opt2, opt3);
            warnings++;
            return warningAnswer;
        }
    }

    static VMApp app;
    static Path dir;

    static int liveCount(String name) {
        if (!(app.currentView() instanceof InstanceCount))
            return -1;
        InstanceCount page = (InstanceCount) app.currentView();
        for (int i = 0; i < page.rowCount(null); i++)
            if (name.equals(page.dataForRow(null, i, "name")))
                return ((InstanceCountInfo) page.dataForRow(null, i, "instanceCount")).instanceCount();
        return -1;
    }

    static void command(Object target, String name) {
        Application.application().performCommandLater((netscape.application.Target) target, name, null);
    }

    /** True when no window of that title shows, seen from the UI thread. */
    static boolean noWindowTitled(String title) throws Exception {
        boolean[] none = {true};
        EventQueue.invokeAndWait(() -> {
            for (Frame f : Frame.getFrames())
                if (f.isVisible() && title.equals(f.getTitle()))
                    none[0] = false;
        });
        return none[0];
    }

    /** File > Export data of the current page, in a format of the panel, to a file of dir. */
    static File export(int format, String name) throws Exception {
        command(app.currentView(), "exportData");
        waitFor(() -> app.sharedExportPanel != null && app.sharedExportPanel.window.isVisible());
        ExportPanel export = app.sharedExportPanel;
        EventQueue.invokeAndWait(() -> {
            export.formatChoices.selectItemAt(format);
            export.filename.setStringValue(dir.resolve(name).toString());
            export.appendButton.setState(false);
        });
        command(export, "ok");
        return dir.resolve(name).toFile();
    }

    @BeforeClass public static void start() throws Exception {
        newHome();
        dir = compile("Prog",
            "public class Prog {\n" +
            "  static class Thing {}\n" +
            "  static Object[] kept = new Object[777];\n" +
            "  public static void main(String[] args) throws Exception {\n" +
            "    for (int i = 0; i < kept.length; i++) kept[i] = new Thing();\n" +
            "    Thread.sleep(60000);\n" +
            "  }\n" +
            "}\n");
        app = new VMApp();
        LicensedApp.start(app);
        waitFor(() -> app.mainWindow.isVisible() && app.currentView() instanceof InstanceCount);
    }

    @AfterClass public static void stop() {
        app.stopRunning();
    }

    @Test
    public void heapIsExportedSavedAndReopenedFromASnapshot() throws Exception {
        int port = freePort();
        app.runSettings("Prog", dir, port);
        command(app, "showMemory");
        command(app, "startProcess");
        waitFor(() -> liveCount("Prog$Thing") == 777);
        VMProcess process = app.VMProcess();

        // File > Export data: the heap page in each format of the panel, the VM information
        // page's chart as HTML with a GIF image.
        String[] files = {"heap.html", "heap.txt", "heap-importable.txt", "vm.html"};
        for (int format = 0; format < 4; format++) {
            if (format == 3) {
                command(app, "showVMInfo");
                Thread.sleep(1000);
            }
            File file = export(format % 3, files[format]);
            int f = format;
            waitFor(() -> app.sharedExportPanel.exportingState == ExportPanel.IDLE_STATE && file.exists()
                    && new String(Files.readAllBytes(file.toPath())).contains(f == 3 ? ".gif" : "Prog$Thing"));
        }
        assertTrue(new String(Files.readAllBytes(dir.resolve(files[0]))).contains("<TABLE"));
        assertTrue(dir.toFile().list((d, name) -> name.startsWith("vm_") && name.endsWith(".gif")).length > 0);
        command(app, "showMemory");
        // Asked whether to override a file, No (the first button) keeps it, Yes replaces it.
        Files.write(dir.resolve(files[0]), "kept".getBytes());
        for (int answer = 1; answer <= 2; answer++) {
            app.warningAnswer = answer;
            int asked = app.warnings + 1;
            boolean kept = answer == 1;
            File file = export(0, files[0]);
            LicensedApp.Condition answered = () -> app.warnings == asked
                && new String(Files.readAllBytes(file.toPath())).equals("kept") == kept;
            waitFor(answered);
            Thread.sleep(1000);
            assertTrue(answered.holds());
        }
        // A dot in a folder's name is no extension: the format's own follows the file's name.
        Files.createDirectories(dir.resolve("out.d"));
        File dotted = export(1, "out.d/heap");
        waitFor(() -> new File(dotted.getPath() + ".txt").exists());

        // File > Generate snapshot: written by the agent on this machine...
        command(app, "generateSnapshot");
        waitFor(() -> app.sharedSaveSnapshotPanel != null && app.sharedSaveSnapshotPanel.window.isVisible());
        SaveSnapshotPanel save = app.sharedSaveSnapshotPanel;
        EventQueue.invokeAndWait(() -> {
            save.directory.setStringValue(dir.toString());
            save.name.setStringValue("saved");
            save.appendTime.setState(false);
            save.includeMemoryData.setState(true);
        });
        command(save, "save");
        File saved = dir.resolve("saved.snp").toFile();
        waitFor(() -> saved.length() > 0);
        // ... and streamed to the GUI, as for an agent on another machine.
        File streamed = dir.resolve("streamed.snp").toFile();
        EventQueue.invokeAndWait(() ->
            process.generateSnapshot(streamed.getPath(), false, false, true, false, "streamed"));
        waitFor(() -> streamed.length() > 0 && noWindowTitled("Status"));
        process.quit();
        waitFor(() -> process.status() == VMProcess.STATUS_IDLE);

        // File > Open snapshot: SnapAudit serves the file, the heap page shows it.
        command(app, "openSnapshot-" + streamed.getPath());
        waitFor(() -> app.VMProcess().isSnapshot() && app.VMProcess().status() != VMProcess.STATUS_IDLE);
        command(app, "showMemory");
        waitFor(() -> liveCount("Prog$Thing") == 777);
        assertTrue(app.VMProcess().progressWindow != null);
        assertTrue(app.console().console.string().contains("streamed"));
        VMProcess snapshot = app.VMProcess();
        snapshot.quit();
        waitFor(() -> snapshot.status() == VMProcess.STATUS_IDLE);
    }
}
