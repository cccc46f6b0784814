// Plays VisualAge for Java for the profiler's tools: the workspace's tool options are kept in
// <tmp>/visualage-example/tooldata (OILocation naming this installation and ExportDir, as the
// setup wizard writes them), then the tool named on the command line is run as the
// profiler's menu under Workspace > Tools of default.ini would run it: VAgeJ2Options (Options...),
// VAgeJ2About (About...), VAge2Options and VAge2About (the same for VisualAge 2.0) or VAge2Close
// (Close...). Options saved with OK are read back at the next run of an Options tool.
import com.ibm.ivj.util.base.ToolData;
import com.ibm.ivj.util.base.ToolEnv;
import com.ibm.ivj.util.base.Workspace;

import java.io.File;

public class VisualAge {
    public static void main(String[] args) throws Exception {
        File dir = new File(System.getProperty("java.io.tmpdir"), "visualage-example");
        System.setProperty("ivj.tooldata", new File(dir, "tooldata").getPath());
        Workspace ws = ToolEnv.connectToWorkspace();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
            if (entry.endsWith("lib/optit.jar"))
                ws.setToolOptions(new ToolData("OILocation", new File(entry).getAbsoluteFile().getParentFile().getParent()));
        if (!ws.testToolOptions("ExportDir")) {
            new File(dir, "export").mkdirs();
            ws.setToolOptions(new ToolData("ExportDir", new File(dir, "export").getPath()));
        }
        String tool = args.length > 0 ? args[0] : "VAgeJ2Options";
        System.out.println("Tools > Profiler menu > " + tool);
        Class.forName("intuitive.ide.ibm." + tool).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
    }
}
