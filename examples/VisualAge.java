// Plays VisualAge for Java for the profiler's tools: the workspace's tool options are kept in
// <tmp>/visualage-example/tooldata (OILocation naming this installation and ExportDir, as the
// setup wizard writes them) and the class hello.Hello is exported into ExportDir, then each tool
// named on the command line is run in turn, in this VM, as the tools menu of default.ini would
// run it, with the selection that follows its name in the same argument
// ("-c hello.Hello" a class, "-p hello" a package, "-P Hello" a project): VAge2StartProfiling,
// VAge2StopProfiling, VAge2ToFront, VAge2Close, VAgeJ2Options (Options...), VAgeJ2About
// (About...), VAge2Options and VAge2About (the same for VisualAge 2.0). Options saved with OK are
// read back at the next run of an Options tool.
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
        File export = new File((String) ws.getToolOptions("ExportDir").getData()), source = new File(export, "hello/Hello.java");
        source.getParentFile().mkdirs();
        java.nio.file.Files.write(source.toPath(), ("package hello;\npublic class Hello {\n    public static void main(String[] args) {\n"
                                                    + "        System.out.println(\"Hello\");\n    }\n}\n").getBytes());
        javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", export.getPath(), source.getPath());
        for (String choice : args.length > 0 ? args : new String[] { "VAgeJ2Options" }) {
            String[] tool = choice.split(" ");
            System.out.println("Tools > " + choice);
            Class.forName("intuitive.ide.ibm." + tool[0]).getMethod("main", String[].class)
                .invoke(null, (Object) java.util.Arrays.copyOfRange(tool, 1, tool.length));
        }
    }
}
