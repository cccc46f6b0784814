/*
 * Starts the version 3 add-in in an IDE environment built in memory over the hello project and
 * checks its menu. It then opens a second project and closes it before selecting Hello.java in the
 * first. Finally it runs Options and Start profiling with a Recorder in place of the add-in's
 * controller.
 */
package intuitive.ide;

import com.borland.jbuilder.addin.Browser;
import com.borland.jbuilder.addin.IdeEnvironment;
import com.borland.jbuilder.addin.JavaSourceNode;
import com.borland.jbuilder.addin.Project;
import com.borland.jbuilder.addin.ProjectEvent;

import intuitive.ide.inprise.JBuilder3Plugin;
import intuitive.ide.option12.BasePlugin;

import java.awt.Frame;
import java.awt.Menu;
import java.io.File;
import java.util.Properties;

import org.junit.Test;

/** The JBuilder 3 add-in in the stand-in IDE: its menu, Options, Start profiling after another project closed. */
public class JBuilder3PluginTest {
    @Test
    public void menuOptionsAndStartProfiling() throws Exception {
        IdeHost.installationOnClassPath();
        File dir = IdeHost.helloProject();
        Properties properties = IdeHost.properties();
        // The properties hold the saved options with port 1471, which the Options dialog must
        // show.
        IdeEnvironment env = new IdeEnvironment(new Frame("JBuilder"), "JBuilder", dir.getPath(), properties);
        JBuilder3Plugin plugin = new JBuilder3Plugin();
        plugin.startup(env);
        Menu menu = IdeHost.profilerMenu(env.getMenuManager().getMenuCategory("OPTIMIZEIT"));
        Project project = new Project(dir + "/hello.jpr", dir + "/classes", "", dir + "/src");
        Project other = new Project(dir + "/other.jpr", dir + "/classes", "", dir + "/src");
        env.newBrowser(new Browser(other));
        Browser browser = new Browser(project);
        env.newBrowser(browser);
        plugin.projectClosed(new ProjectEvent(other));  // the host closes the project that is not current
        JavaSourceNode node = new JavaSourceNode(project, dir + "/src/hello/Hello.java");
        // The source node is added to the project before it is selected.
        project.add(node);
        browser.select(node);
        // The project name expected in the recorded commands is the full .jpr path, not a short
        // name.
        IdeHost.optionsAndStart(menu, properties, IdeHost.record(plugin, BasePlugin.class), dir + "/hello.jpr");
    }
}
