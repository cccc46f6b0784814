/*
 * Runs the setup wizards page by page as a user would, on one AlertApp whose user.home is a
 * temporary folder. Each wizard is started by a queued command. page waits until the Installer of
 * the innermost modal window shows a page of the wanted class, and press sends a command such as
 * defaultCommand to that Installer on the AWT thread. The tests build fake VM, server and IDE
 * folders with file, walk the wizard, wait until no modal Installer is left, then check the
 * preferences or the files the wizard wrote, including the .oibackup copies of edited files.
 */
package intuitive.optit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static intuitive.optit.LicensedApp.waitFor;

import intuitive.optit.wizard.DirectorySelection;
import intuitive.optit.wizard.ListSelection;
import intuitive.optit.wizard.Text;
import intuitive.optit.wizard.Wizard;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import netscape.application.Application;
import netscape.application.Button;
import netscape.application.Image;
import netscape.application.View;
import netscape.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Java setup, a table-driven server wizard and the servlet wizard, run page by page through
 * their Installer behind the licence (this test's LicensedApp subclass answers alerts with their
 * second button). Needs a display (xvfb-run -a).
 */
public class SetupWizardsTest {
    /**
     * Keeps every alert as title and message, so a test can check what it was asked.
     */
    static class AlertApp extends LicensedApp {
        final java.util.Vector<String> alerts = new java.util.Vector<>();

        public int runAlert(Image image, String title, String message, String opt1, String opt2, String opt3) {
            alerts.add(title + ": " + message);
            // Always returns 2, the second button, whatever the options.
            return 2;
        }
    }

    static AlertApp app;
    static Path dir;

    @BeforeClass public static void start() throws Exception {
        dir = Files.createTempDirectory("wizards");
        // user.home is pointed into the temporary folder before the app is created, so anything
        // resolved against it stays there.
        System.setProperty("user.home", Files.createDirectories(dir.resolve("home")).toString());
        app = new AlertApp();
        LicensedApp.start(app);
        // Startup is over once the info panel is gone.
        waitFor(() -> app.infoPanel == null);
    }

    @AfterClass public static void stop() {
        app.stopRunning();
    }

    /** The Installer of the innermost modal window: the target of its buttons. */
    static Installer installer() {
        // With no modal window open this returns null, which is how the tests detect that a wizard
        // has finished.
        View modal = Application.application().modalView();
        return modal == null ? null : installerIn(modal);
    }

    /**
     * Depth-first search of the view tree for the first button whose target is an Installer, which
     * finds the Installer without holding a direct reference to it.
     */
    static Installer installerIn(View view) {
        if (view instanceof Button && ((Button) view).target() instanceof Installer)
            return (Installer) ((Button) view).target();
        Vector subviews = view.subviews();
        // subviews may be null for a view without children, hence the check.
        for (int i = 0; subviews != null && i < subviews.count(); i++) {
            Installer found = installerIn((View) subviews.elementAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static <T> T page(Class<T> pageClass) throws Exception {
        // installer() is looked up afresh on each poll, and the wait ends only when the current
        // page is an instance of pageClass.
        waitFor(() -> installer() != null && pageClass.isInstance(installer().currentView));
        return (T) installer().currentView;
    }

    static void onUI(Runnable r) throws Exception {
        EventQueue.invokeAndWait(r);
    }

    static void press(String command) throws Exception {
        // The Installer is found on the test thread; its command then runs on the AWT thread and
        // has finished when press returns.
        Installer installer = installer();
        onUI(() -> installer.performCommand(command, null));
    }

    static Path file(Path path, String... lines) throws Exception {
        // Creates parent folders and writes each line; with no lines it makes an empty file, which
        // is enough for presence checks.
        Files.createDirectories(path.getParent());
        return Files.write(path, Arrays.asList(lines));
    }

    static String canonical(Path p) throws Exception {
        // Wizard results are compared to canonical paths, so links in the temporary folder path do
        // not break equality.
        return p.toFile().getCanonicalPath();
    }

    @Test public void javaSetupFindsTheVMsUnderAFolderAndStoresTheChosenOne() throws Exception {
        Path root = dir.resolve("vms");
        // A JDK 1.2 layout is found as its home, not as its jre; a JDK 9+ has lib/modules; a
        // bin/java without libraries is no VM; a link back up is not followed.
        file(root.resolve("jdk1.2.2/bin/java"), "#!/bin/sh", "echo 'java version \"1.2.2\"' >&2");
        file(root.resolve("jdk1.2.2/jre/bin/java"));
        file(root.resolve("jdk1.2.2/jre/lib/rt.jar"));
        file(root.resolve("java17/bin/java"));
        file(root.resolve("java17/lib/modules"));
        file(root.resolve("tools/bin/java"));
        // The link points back at root, forming a cycle that a folder walk must not follow.
        Files.createSymbolicLink(root.resolve("tools/loop"), root);

        // The path wizard goes welcome, folder, VM choice and finish, each advanced by
        // defaultCommand.
        Application.application().performCommandLater(app, "showPathWizard", null);
        page(PathWizardWelcome.class);
        press("defaultCommand");
        PathWizardVolume volume = page(PathWizardVolume.class);
        onUI(() -> volume.selectedDirectory.setStringValue(root.toString()));
        press("defaultCommand");
        PathWizardVMChoice choice = page(PathWizardVMChoice.class);
        // Exactly two VMs are expected in either order, so the two titles are compared as sets.
        String jdk12 = canonical(root.resolve("jdk1.2.2")), java17 = canonical(root.resolve("java17"));
        assertEquals(new HashSet<>(Arrays.asList(jdk12, java17)),
                new HashSet<>(Arrays.asList(choice.vmList.itemAt(0).title(), choice.vmList.itemAt(1).title())));
        assertEquals(2, ((Vector) installer().objectValue("AvailableVMS")).count());
        // The index of java17 is looked up because the list order is not fixed.
        int index = choice.vmList.itemAt(0).title().equals(java17) ? 0 : 1;
        onUI(() -> choice.vmList.selectItemAt(index));
        press("defaultCommand");
        page(PathWizardFinish.class);
        press("defaultCommand");
        waitFor(() -> installer() == null);

        Preferences prefs = app.preferences();
        assertEquals(java17, prefs.JDKLocation());
        assertFalse(prefs.usesDefaultVM());
        assertTrue(prefs.availableVirtualMachines().indexOf(jdk12) >= 0);
        assertTrue(prefs.availableVirtualMachines().indexOf(java17) >= 0);
        // The last alert named java17, which matches the JDK location stored above.
        assertTrue(app.alerts.lastElement().contains("Do you want to use " + java17));
    }

    @Test public void serverWizardEditsTheInstanceConfigurationWithBackups() throws Exception {
        // A fake server instance: a config folder holding the five files set up below.
        Path https = dir.resolve("nes/https-test");
        Path config = https.resolve("config");
        file(config.resolve("obj.conf"), "Init fn=load-types");
        file(config.resolve("magnus.conf"), "ServerName test", "ExtraPath /opt/bin");
        Path jvm = file(config.resolve("jvm12.conf"), "jvm.option=-Xmx64m", "jvm.classpath=/srv/classes");
        file(config.resolve("servlets.properties"), "servlet.hello.code=Hello");
        file(config.resolve("rules.properties"), "/hello=hello");
        // The app's install folder, which the expected edits refer to.
        String oi = app.optimizeItDirectory();

        Application.application().performCommandLater(app, "showNESWizard", null);
        page(Text.class);
        press("defaultCommand");
        DirectorySelection selection = page(DirectorySelection.class);
        // A folder that is no server instance cannot be chosen.
        onUI(() -> selection.setSelectedDirectory(dir.resolve("nes").toString()));
        assertFalse(installer().canPerformCommand("defaultCommand"));
        press("defaultCommand");
        assertTrue(installer().currentView == selection);
        onUI(() -> selection.setSelectedDirectory(https.toString()));
        assertTrue(installer().canPerformCommand("defaultCommand"));
        press("defaultCommand");
        page(intuitive.optit.wizard.Summary.class);
        press("defaultCommand");
        page(Text.class);
        press("defaultCommand");
        waitFor(() -> installer() == null);

        // magnus.conf gets the install lib folder appended to ExtraPath after a semicolon; the jvm
        // file gains the agent option, the install jars on its class path and three extra lines.
        assertEquals(Arrays.asList("ServerName test", "ExtraPath /opt/bin;" + oi + "/lib"),
                Files.readAllLines(config.resolve("magnus.conf")));
        List<String> jvmLines = Files.readAllLines(jvm);
        assertTrue(jvmLines.contains("jvm.option=-Xrunoii -Xmx64m"));
        assertTrue(jvmLines.contains("jvm.classpath=/srv/classes:" + oi + "/lib/optit.jar:" + oi + "/lib/servlet"));
        assertTrue(jvmLines.containsAll(Arrays.asList("jvm.enableClassGC=0", "java.compiler=NONE", "OPTITDIR=" + oi)));
        assertEquals(Arrays.asList("servlet.hello.code=Hello", "servlet.OptimizeIt.code=OptimizeIt"),
                Files.readAllLines(config.resolve("servlets.properties")));
        assertEquals(Arrays.asList("/hello=hello", "/OptimizeIt=OptimizeIt"),
                Files.readAllLines(config.resolve("rules.properties")));
        // Each edited file is first saved as name.oibackup; the jvm backup still holds the
        // original two lines.
        for (String name : new String[] { "magnus.conf", "jvm12.conf", "servlets.properties", "rules.properties" })
            assertTrue(name, new File(config.toFile(), name + ".oibackup").exists());
        assertEquals(Arrays.asList("jvm.option=-Xmx64m", "jvm.classpath=/srv/classes"),
                Files.readAllLines(config.resolve("jvm12.conf.oibackup")));
    }

    /** An IDE wizard run through on an installation folder: welcome, folder, summary, finish. */
    static void ideWizard(String command, Path folder) throws Exception {
        Application.application().performCommandLater(app, command, null);
        page(Text.class);
        press("defaultCommand");
        DirectorySelection selection = page(DirectorySelection.class);
        onUI(() -> selection.setSelectedDirectory(folder.toString()));
        press("defaultCommand");
        page(intuitive.optit.wizard.Summary.class);
        press("defaultCommand");
        page(Text.class);
        press("defaultCommand");
        waitFor(() -> installer() == null);
    }

    @Test public void visualAgeWizardExtractsThePlugInAndWritesItsTools() throws Exception {
        Path va = dir.resolve("vajava");
        // A fake IDE install: its program, its runtime jar and an empty tools folder to receive
        // the plug-in.
        file(va.resolve("ide/PROGRAM/IDE.EXE"));
        file(va.resolve("ide/PROGRAM/LIB/rt.jar"));
        Files.createDirectories(va.resolve("ide/TOOLS"));
        ideWizard("showVAgeWizard", va);
        Path tool = va.resolve("ide/TOOLS/OptimizeItPlugin");
        assertTrue(Files.exists(tool.resolve("intuitive/ide/ibm/VAge2Plugin.class")));
        assertTrue(Files.readAllLines(tool.resolve("default.ini")).contains("Name=OptimizeIt"));
        // The tool's options are serialized strings, which the plug-in reads back.
        try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(Files.newInputStream(tool.resolve("PrependOption.dat")))) {
            // The first object in the file is the string true.
            assertEquals("true", in.readObject());
        }
    }

    @Test public void ideWizardInstallsThePlugInWithBackups() throws Exception {
        Path jdev = dir.resolve("jdev");
        // An ini whose class path line the wizard edits, and properties with one addin entry and a
        // commented-out addin 4.
        Path ini = file(jdev.resolve("bin/jdeveloper.ini"), "[IDE]", "IDEClassPath=/jdev/lib/jdev.jar", "Heap=64");
        file(jdev.resolve("bin/jdeveloper.exe"));
        Path properties = file(jdev.resolve("lib/jdeveloper.properties"),
                "jdeveloper.addin.1=a.B", "#jdeveloper.addin.4=c.D", "other=x");
        // The profiler's directory the helper copies the agent library from, with the real plans.
        Path oi = dir.resolve("oi");
        // The library name comes from System.mapLibraryName, so the copy check matches the current
        // platform's naming.
        file(oi.resolve("lib").resolve(System.mapLibraryName("oii")), "agent");
        Files.createSymbolicLink(oi.resolve("ui"), new File(app.optimizeItDirectory(), "ui").getAbsoluteFile().toPath());
        // Points the wizard at oi for this run; it is cleared in finally so it does not carry into
        // other tests.
        OptIt.pluginOptimizeItDirectory = oi.toString();
        try {
            ideWizard("showJDeveloperWizard", jdev);
        } finally {
            OptIt.pluginOptimizeItDirectory = null;
        }

        // The jar goes in front of the existing class path.
        assertEquals(Arrays.asList("[IDE]", "IDEClassPath=" + oi + "/lib/optit.jar:/jdev/lib/jdev.jar", "Heap=64"),
                Files.readAllLines(ini));
        List<String> lines = Files.readAllLines(properties);
        // The new addin is numbered 5, one past the commented addin 4, and sits after a comment
        // line inserted at index 1, which pushes the commented line to index 3.
        assertEquals("jdeveloper.addin.5=intuitive.ide.oracle.JDeveloperPlugin", lines.get(2));
        assertTrue(lines.get(1).startsWith("# Added by"));
        assertEquals(Arrays.asList("jdeveloper.addin.1=a.B", "#jdeveloper.addin.4=c.D", "other=x"),
                Files.readAllLines(jdev.resolve("lib/jdeveloper.properties.oibackup")));
        assertTrue(new File(ini + ".oibackup").exists());
        // The agent library was copied into the IDE's bin folder.
        assertEquals(Arrays.asList("agent"), Files.readAllLines(jdev.resolve("bin").resolve(System.mapLibraryName("oii"))));
    }

    /** A server wizard run through: welcome, server folder, VM folder, summary, do not start, finish. */
    static void serverWizard(String command, Path folder, String vm) throws Exception {
        // The page order is Text, the server DirectorySelection, the VM DirectorySelection,
        // Summary, RadioList passed with its default choice, then Text.
        Application.application().performCommandLater(app, command, null);
        page(Text.class);
        press("defaultCommand");
        DirectorySelection selection = page(DirectorySelection.class);
        onUI(() -> selection.setSelectedDirectory(folder.toString()));
        press("defaultCommand");
        DirectorySelection vmSelection = page(DirectorySelection.class);
        // Both folder pages share a class, so the wait also checks that the VM page is a new
        // object before typing into it.
        waitFor(() -> vmSelection != selection);
        onUI(() -> vmSelection.setSelectedDirectory(vm));
        press("defaultCommand");
        page(intuitive.optit.wizard.Summary.class);
        press("defaultCommand");
        page(intuitive.optit.wizard.RadioList.class);
        press("defaultCommand");
        page(Text.class);
        press("defaultCommand");
        waitFor(() -> installer() == null);
    }

    @Test public void dynamoWizardInstallsTheShippedServletAndStartScript() throws Exception {
        Path dynamo = dir.resolve("dynamo");
        Files.createDirectories(dynamo.resolve("localconfig/atg/dynamo"));
        Files.createDirectories(dynamo.resolve("bin"));
        Files.createDirectories(dynamo.resolve("locallib"));
        // The running JVM's home in canonical form, as the script is expected to record it.
        String oi = app.optimizeItDirectory(), vm = canonical(new File(System.getProperty("java.home")).toPath());

        serverWizard("showDynamoWizard", dynamo, vm);

        // The servlet class shipped in the install's lib/servlet is copied byte for byte into
        // locallib.
        assertTrue(Arrays.equals(Files.readAllBytes(new File(oi, "lib/servlet/OptimizeIt.class").toPath()),
                Files.readAllBytes(dynamo.resolve("locallib/OptimizeIt.class"))));
        List<String> script = Files.readAllLines(dynamo.resolve("bin/dynamo_OptIt.bat"));
        assertTrue(script.containsAll(Arrays.asList("set JAVAHOME=" + vm, "set OPTITDIR=" + oi)));
        // The script ends by calling the server's own start script.
        assertTrue(script.get(script.size() - 1).startsWith("call startDynamo.bat"));
    }

    @Test public void servletExecWizardTakesTheOptionsOfItsStartScript() throws Exception {
        Path se = dir.resolve("sexec");
        // The -root, -mimetypes, -port and -name values of this start script become the set lines
        // checked below.
        file(se.resolve("StartServletExec.bat"),
             "java ServletExec -root \"/d/docs\" -mimetypes \"/d/conf/my.types\" -port 8888 -name web");
        serverWizard("showSExecApacheWizard", se, System.getProperty("java.home"));

        assertTrue(Files.readAllLines(se.resolve("ServletExecWithOptimizeIt.bat")).containsAll(Arrays.asList(
            "set ADOC=/d/docs", "set AMIME=/d/conf/my.types", "set SEPORT=8888", "set SENAME=web")));
    }

    @Test public void servletWizardStoresTheChosenServletRunner() throws Exception {
        // Two candidate folders under servlets: jsdk2.1 with lib/jsdk.jar, and other with
        // server.jar.
        Path jsdk = file(dir.resolve("servlets/jsdk2.1/lib/jsdk.jar"));
        file(dir.resolve("servlets/other/server.jar"));

        // The servlet wizard is started by name from a lambda target queued as a command; its
        // ListSelection page is passed with its default item.
        Application.application().performCommandLater((command, data) -> new Wizard("ServletWizard").start(), "", null);
        page(Text.class);
        press("defaultCommand");
        DirectorySelection selection = page(DirectorySelection.class);
        onUI(() -> selection.setSelectedDirectory(dir.resolve("servlets").toString()));
        press("defaultCommand");
        page(ListSelection.class);
        press("defaultCommand");
        page(Text.class);
        press("defaultCommand");
        waitFor(() -> installer() == null);

        // The stored runner is the jsdk jar, in canonical form.
        assertEquals(canonical(jsdk), app.preferences().servletRunnerPath());
    }
}
