package intuitive.ide;

import intuitive.ide.inprise.JBuilderPlugin;
import intuitive.ide.option11.BasePlugin;

import org.junit.Test;

/** The JBuilder 2 add-in in the stand-in IDE: its menu, Options, Start profiling. */
public class JBuilderPluginTest {
    @Test
    public void menuOptionsAndStartProfiling() throws Exception {
        IdeHost.addInMenuOptionsAndStart("JBuilder", JBuilderPlugin::new, BasePlugin.class);
    }
}
