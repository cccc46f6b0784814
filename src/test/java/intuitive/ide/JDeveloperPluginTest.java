package intuitive.ide;

import intuitive.ide.oracle.JDeveloperPlugin;
import intuitive.ide.option12.BasePlugin;

import org.junit.Test;

/** The JDeveloper add-in in the stand-in IDE: its menu, Options, Start profiling. */
public class JDeveloperPluginTest {
    @Test
    public void menuOptionsAndStartProfiling() throws Exception {
        IdeHost.addInMenuOptionsAndStart("JDeveloper", JDeveloperPlugin::new, BasePlugin.class);
    }
}
