/*
 * Builds a project in memory with a hello package holding Hello.java, starts the 3.5 OpenTool
 * plug-in, and checks its submenu under Tools. It then starts profiling from that menu with the
 * plug-in's controller replaced by a Recorder. The plug-in instance is reached through its static
 * pluginInstance field, so initOpenTool must run before record.
 */
package intuitive.ide;

import static org.junit.Assert.assertEquals;

import com.borland.jbuilder.JBuilderMenu;
import com.borland.jbuilder.node.JBProject;
import com.borland.jbuilder.node.JavaFileNode;
import com.borland.jbuilder.node.PackageNode;
import com.borland.jbuilder.paths.PathSet;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.vfs.Url;

import intuitive.ide.inprise.JBuilder35Plugin;
import intuitive.ide.option12.BasePlugin;

import java.awt.Component;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import netscape.util.Hashtable;

import org.junit.Test;

/** The JBuilder 3.5 OpenTool in the stand-in IDE: its Tools menu, Start profiling from the project. */
public class JBuilder35PluginTest {
    @Test
    public void menuAndStartProfiling() throws Exception {
        IdeHost.installationOnClassPath();
        File dir = IdeHost.helloProject();
        // A compile warning does not fail the build that Start profiling runs.
        java.nio.file.Files.write(new File(dir, "src/hello/Hello.java").toPath(),
            "package hello;\npublic class Hello { public static void main(String[] a) { new Integer(1); } }\n".getBytes());
        // The JDK path set points at the running JVM's home, so the build that Start profiling
        // runs uses that JDK.
        PathSet jdk = new PathSet(new Url(new File(System.getProperty("java.home"))), null, new Url[0], new Url[0], null);
        // Output goes to classes and sources come from src; the recorded ApplicationCWD must later
        // equal the absolute classes path.
        JBProject project = new JBProject("hello", new PathSet(null, new Url(new File(dir, "classes")), new Url[0],
                                                                new Url[] { new Url(new File(dir, "src")) }, jdk));
        PackageNode hello = new PackageNode("hello");
        hello.add(new JavaFileNode(new Url(new File(dir, "src/hello/Hello.java"))));
        project.add(hello);
        Browser browser = new Browser("JBuilder", project);

        JBuilder35Plugin.initOpenTool((byte) 4, (byte) 0);
        JMenu tools = JBuilderMenu.GROUP_Tools.menu();
        // The profiler submenu must be the first entry of Tools.
        JMenu profilerMenu = (JMenu) tools.getMenuComponent(0);
        List<String> labels = new ArrayList<String>();
        for (Component c : profilerMenu.getMenuComponents())
            labels.add(c instanceof JMenuItem ? ((JMenuItem) c).getText() : "-");
        // About... carries a leading space in this menu, unlike the add-in menu that profilerMenu
        // checks.
        assertEquals(Arrays.asList("Start profiling", "Stop profiling", "-", "To front", "Close", "-", "Options...",
                                   " About..."), labels);
        Field instance = JBuilder35Plugin.class.getDeclaredField("pluginInstance");
        instance.setAccessible(true);
        // The Recorder goes into the control field declared on BasePlugin.
        IdeHost.Recorder recorder = IdeHost.record(instance.get(null), BasePlugin.class);

        // Start profiling is the first entry of the submenu.
        IdeHost.click((JMenuItem) profilerMenu.getMenuComponent(0));
        IdeHost.started(recorder, "hello");
        Hashtable program = (Hashtable) ((Hashtable) IdeHost.sent(recorder, 4)).get("DefaultProgram");
        // The working directory sent for the program must be the absolute classes directory.
        assertEquals(new File(dir, "classes").getAbsolutePath(), program.get("ApplicationCWD"));
    }
}
