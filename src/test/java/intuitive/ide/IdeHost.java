/*
 * Helpers shared by the IDE plug-in tests. They put the installation's jar on the class path,
 * create a throwaway project with a hello.Hello main class, and swap a plug-in's Controller for a
 * Recorder. They also drive AWT menus and Swing dialogs on the event thread. Tests call
 * installationOnClassPath, helloProject and properties before the plug-in starts, record before
 * any command is sent, then choose or click, and finally check what the Recorder got through sent
 * and started. options(String) builds the serialized option table that properties stores and that
 * options(Map) expects the dialog to show.
 */
package intuitive.ide;

import intuitive.remote.Controller;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.text.JTextComponent;

/** What the plug-in tests share: a project holding hello/Hello.java, menus, dialogs, a Controller that records. */
public class IdeHost {
    /** Starts no GUI; records every command sent, as {id, argument}. */
    public static class Recorder extends Controller {
        /**
         * Appended in call order; sent(Recorder, int) relies on that order to pick the last match.
         */
        public List<Object[]> sent = new ArrayList<Object[]>();

        public boolean startGUI() {
            // Marks the controller running, so later sendCommand calls return true.
            setRunning(true);
            return true;
        }

        public boolean sendCommand(int id, Object arg) {
            sent.add(new Object[] { id, arg });
            // The command is recorded even when not running; the result only reflects the running
            // flag.
            return isRunning();
        }
    }

    /** The plug-ins find the installation by a class-path entry ending with lib/optit.jar. */
    public static void installationOnClassPath() {
        // Appended rather than replaced, so the test's own classes stay found; made absolute so
        // the lookup does not depend on the working directory.
        System.setProperty("java.class.path", System.getProperty("java.class.path") + File.pathSeparator
                           + new File("target/optit/lib/optit.jar").getAbsolutePath());
    }

    public static File helloProject() throws Exception {
        // Each call gives a new temporary directory holding src/hello/Hello.java, with an empty
        // main, and an empty classes directory.
        File dir = Files.createTempDirectory("project").toFile();
        File source = new File(dir, "src/hello/Hello.java");
        source.getParentFile().mkdirs();
        new File(dir, "classes").mkdirs();
        Files.write(source.toPath(), "package hello;\npublic class Hello { public static void main(String[] a) { } }\n".getBytes());
        return dir;
    }

    public static Recorder record(Object plugin, Class<?> base) throws Exception {
        Recorder recorder = new Recorder();
        // The Controller sits in a field named control declared on base, which may be a superclass
        // of the plug-in, so it is looked up there and opened by reflection.
        Field f = base.getDeclaredField("control");
        f.setAccessible(true);
        f.set(plugin, recorder);
        return recorder;
    }

    /**
     * Fires the listeners of every item whose label matches, each on the event thread, waiting for
     * it before going on. A label with no match does nothing.
     */
    public static void choose(java.awt.Menu menu, String label) throws Exception {
        for (int i = 0; i < menu.getItemCount(); i++) {
            final java.awt.MenuItem item = menu.getItem(i);
            if (item.getLabel().equals(label))
                for (final ActionListener l : item.getActionListeners())
                    EventQueue.invokeAndWait(() -> l.actionPerformed(
                        new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getActionCommand())));
        }
    }

    public static List<String> labels(java.awt.Menu menu) {
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < menu.getItemCount(); i++)
            labels.add(menu.getItem(i).getLabel());
        return labels;
    }

    /** The visible window of that title. */
    public static Window window(String title) {
        // Only showing dialogs and frames are matched by title; any other window gets a null title
        // and never matches.
        for (Window w : Window.getWindows())
            if (w.isShowing() && title.equals(w instanceof java.awt.Dialog ? ((java.awt.Dialog) w).getTitle()
                                              : w instanceof java.awt.Frame ? ((java.awt.Frame) w).getTitle() : null))
                return w;
        return null;
    }

    /** The button or text field showing that text. */
    public static <T extends Component> T find(Container c, Class<T> type, String text) {
        // Depth first through every nested container. A match needs both the requested type and
        // equal text from a button or text component, so a plain label with that text is never
        // returned.
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())
                || child instanceof JTextComponent && text.equals(((JTextComponent) child).getText())))
                return type.cast(child);
            if (child instanceof Container) {
                T found = find((Container) child, type, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    public static void click(final AbstractButton button) throws Exception {
        // doClick runs on the event thread while the caller waits.
        EventQueue.invokeAndWait(button::doClick);
    }

    /** The saved options with pause after launch on and that port. */
    public static String options(String port) {
        // Every value is a string, with the listed flags all false; the table is then turned into
        // text by the library's Serializer, the form kept in the IDE's properties.
        netscape.util.Hashtable h = new netscape.util.Hashtable();
        for (String key : new String[] { "disableMemoryProfiler", "vmCannotExit", "openConsole", "enableAuditAPI",
                                         "autoStartCPUProfiler" })
            h.put(key, "false");
        // Pause after launch is on, which options(Map) checks in the dialog.
        h.put("pauseProgramAfterLaunch", "true");
        h.put("PrependsCorePackages", "true");
        h.put("DefaultPortNumber", port);
        // options(Map) expects a text field showing 10 for this value.
        h.put("ConnectionTimeout", "10000");
        return netscape.util.Serializer.serializeObject(h);
    }

    /** The IDE's properties holding the saved options with port 1471. */
    public static java.util.Properties properties() {
        java.util.Properties properties = new java.util.Properties();
        // The port 1471 is the text options(Map) searches for in the dialog.
        properties.put("OptimizeItOptions", options("1471"));
        return properties;
    }

    /** The add-in's menu, checked for its items. */
    public static java.awt.Menu profilerMenu(java.awt.Menu menu) {
        // Exact labels and order, separators included as "-".
        org.junit.Assert.assertEquals(java.util.Arrays.asList("Start profiling", "Stop profiling", "-", "To front", "Close",
                                                              "-", "Options...", "About..."), labels(menu));
        return menu;
    }

    /** An add-in for the JBuilder 2 add-in interface on hello/Hello.java: its menu, Options, Start profiling after another project closed. */
    public static void addInMenuOptionsAndStart(String ide, java.util.function.Supplier<borland.jbuilder.addin.VersionedAddin> newPlugin,
                                                Class<?> base)
            throws Exception {
        installationOnClassPath();
        File dir = helloProject();
        java.util.Properties properties = properties();
        borland.jbuilder.addin.IdeEnvironment env = new borland.jbuilder.addin.IdeEnvironment(new java.awt.Frame(ide),
                                                                                            ide, dir.getPath(), properties);
        borland.jbuilder.addin.VersionedAddin plugin = newPlugin.get();
        plugin.startup(env);
        java.awt.Menu menu = profilerMenu(env.getMenuManager().getMenuCategory("OPTIMIZEIT"));
        borland.jbuilder.addin.Project project = new borland.jbuilder.addin.Project(dir + "/hello.jpr", dir + "/classes",
                                                                                    "", dir + "/src");
        // This parameter must come back later as extraJavaParameters in the recorded parameters.
        project.setProperty("JavaVmParameters", "-Xmx64m");
        borland.jbuilder.addin.Project other = new borland.jbuilder.addin.Project(dir + "/other.jpr", dir + "/classes",
                                                                                  "", dir + "/src");
        // The other project's browser opens first, so closing it must leave the plug-in on
        // project, whose .jpr path the start is checked against.
        env.newBrowser(new borland.jbuilder.addin.Browser(other));
        borland.jbuilder.addin.Browser browser = new borland.jbuilder.addin.Browser(project);
        env.newBrowser(browser);
        if (plugin instanceof borland.jbuilder.addin.ProjectListener)  // the host closes the project that is not current
            ((borland.jbuilder.addin.ProjectListener) plugin).projectClosed(new borland.jbuilder.addin.ProjectEvent(other));
        browser.select(new borland.jbuilder.addin.JavaSourceNode(project, dir + "/src/hello/Hello.java"));
        // Swapped in after startup and before any menu use, so every command sent by Options and
        // Start profiling is captured.
        Recorder r = record(plugin, base);
        optionsAndStart(menu, properties, r, dir + "/hello.jpr");
        // The project's own VM parameters, which this machine's VM takes.
        org.junit.Assert.assertEquals("-Xmx64m", ((netscape.util.Hashtable) ((netscape.util.Hashtable) sent(
            r, intuitive.remote.RemoteMessage.SET_PARAMS)).get("DefaultProgram")).get("extraJavaParameters"));
    }

    /** Options... then Start profiling from the add-in's menu. */
    public static void optionsAndStart(java.awt.Menu menu, java.util.Map<Object, Object> properties, Recorder r,
                                       Object projectName) throws Exception {
        // Options comes first so the new port is saved before Start profiling runs.
        choose(menu, "Options...");
        options(properties);
        choose(menu, "Start profiling");
        started(r, projectName);
    }

    /** Options: the saved ones are shown, a new port saved with OK into the IDE's properties. */
    public static void options(java.util.Map<Object, Object> properties) throws Exception {
        Window dialog = window("OptimizeIt Options");
        // The dialog opened by Options must be showing by now, with Pause after launch checked as
        // the saved options say.
        org.junit.Assert.assertTrue(find(dialog, javax.swing.JCheckBox.class, "Pause after launch").isSelected());
        final javax.swing.JTextField port = find(dialog, javax.swing.JTextField.class, "1471");
        final javax.swing.JTextField timeout = find(dialog, javax.swing.JTextField.class, "10");
        // A timeout that is not a number is not saved, and Start profiling still works.
        EventQueue.invokeAndWait(() -> { port.setText("1472"); timeout.setText("ten"); });
        click(find(dialog, javax.swing.JButton.class, "OK"));
        // The new port must be stored, read back by deserializing the saved string, even though
        // the timeout text was rejected.
        org.junit.Assert.assertEquals("1472", ((netscape.util.Hashtable) netscape.util.Deserializer.deserializeObject(
            (String) properties.get("OptimizeItOptions"))).get("DefaultPortNumber"));
    }

    /** Start profiling: the project, then the parameters with its main class, then the start. */
    public static void started(Recorder r, Object projectName) {
        // Each check reads the last argument sent with that id: the project name, then the
        // parameter table naming hello.Hello as the application class, then the start command with
        // an empty string.
        org.junit.Assert.assertEquals(projectName, sent(r, intuitive.remote.RemoteMessage.SET_PRJ_NAME));
        netscape.util.Hashtable params = (netscape.util.Hashtable) sent(r, intuitive.remote.RemoteMessage.SET_PARAMS);
        org.junit.Assert.assertEquals("hello.Hello", ((netscape.util.Hashtable) params.get("DefaultProgram")).get("applicationClass"));
        org.junit.Assert.assertEquals("", sent(r, intuitive.remote.RemoteMessage.START_PROFILING));
    }

    /** The argument of the last command of that id, or null. */
    public static Object sent(Recorder r, int id) {
        // Scans the whole list and keeps overwriting, so the last match wins; the stored id is
        // unboxed and compared as an int.
        Object found = null;
        for (Object[] c : r.sent)
            if ((Integer) c[0] == id)
                found = c[1];
        return found;
    }
}
