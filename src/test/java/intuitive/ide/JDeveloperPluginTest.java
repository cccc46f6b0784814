package intuitive.ide;

import static org.junit.Assert.assertEquals;

import borland.jbuilder.addin.Browser;
import borland.jbuilder.addin.IdeEnvironment;
import borland.jbuilder.addin.JavaSourceNode;
import borland.jbuilder.addin.Project;

import intuitive.ide.oracle.JDeveloperPlugin;
import intuitive.ide.option12.BasePlugin;

import java.awt.Frame;
import java.awt.Menu;
import java.io.File;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

/** The JDeveloper add-in in the stand-in IDE: its menu, Options, Start profiling. */
public class JDeveloperPluginTest {
    @Test
    public void menuOptionsAndStartProfiling() throws Exception {
        IdeHost.installationOnClassPath();
        File dir = IdeHost.helloProject();
        Properties properties = new Properties();
        properties.put("OptimizeItOptions", IdeHost.options("1471"));
        IdeEnvironment env = new IdeEnvironment(new Frame("JDeveloper"), "JDeveloper", dir.getPath(), properties);
        JDeveloperPlugin plugin = new JDeveloperPlugin();
        plugin.startup(env);
        Menu menu = env.getMenuManager().getMenuCategory("OPTIMIZEIT");
        assertEquals(Arrays.asList("Start profiling", "Stop profiling", "-", "To front", "Close", "-", "Options...",
                                   "About..."), IdeHost.labels(menu));
        Project project = new Project(dir + "/hello.jpr", dir + "/classes", "", dir + "/src");
        Browser browser = new Browser(project);
        env.newBrowser(browser);
        browser.select(new JavaSourceNode(project, dir + "/src/hello/Hello.java"));
        IdeHost.Recorder recorder = IdeHost.record(plugin, BasePlugin.class);

        IdeHost.choose(menu, "Options...");
        IdeHost.options(properties);
        IdeHost.choose(menu, "Start profiling");
        IdeHost.started(recorder, dir + "/hello.jpr");
    }
}
