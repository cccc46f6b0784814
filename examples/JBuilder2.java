// Plays JBuilder 2 for the profiler's add-in: a project with hello/Hello.java selected, the IDE
// window with its menus, the add-in started as lib/jbuilder.properties would name it, then the
// profiler's menu items named on the command line chosen in turn (the user may choose others).
// The IDE's properties are kept in <tmp>/jbuilder2-example/jbuilder.properties, so options
// saved with OK are read back at the next run.
import borland.jbuilder.addin.*;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.*;
import java.nio.file.*;
import java.util.Properties;

public class JBuilder2 {
    public static void main(String[] args) throws Exception {
        Path dir = Paths.get(System.getProperty("java.io.tmpdir"), "jbuilder2-example");
        Path source = dir.resolve("src/hello/Hello.java");
        Files.createDirectories(source.getParent());
        Files.createDirectories(dir.resolve("classes"));
        Files.write(source, ("package hello;\npublic class Hello {\n    public static void main(String[] args) {\n"
                             + "        System.out.println(\"Hello\");\n    }\n}\n").getBytes());
        File saved = dir.resolve("jbuilder.properties").toFile();
        Properties properties = new Properties();
        if (saved.exists())
            try (InputStream in = new FileInputStream(saved)) { properties.load(in); }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try (OutputStream out = new FileOutputStream(saved)) { properties.store(out, "JBuilder"); }
            catch (IOException e) { e.printStackTrace(); }
        }));

        Frame frame = new Frame("JBuilder");
        IdeEnvironment env = new IdeEnvironment(frame, "JBuilder", dir.toString(), properties);
        Project project = new Project(dir + "/hello.jpr", dir + "/classes", "", dir + "/src");
        new intuitive.ide.inprise.JBuilderPlugin().startup(env);
        Browser browser = new Browser(project);
        env.newBrowser(browser);
        browser.select(new JavaSourceNode(project, source.toString()));
        frame.setSize(500, 200);
        frame.setVisible(true);
        frame.addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent e) {
                env.shuttingDown();
                System.exit(0);
            }
        });
        for (String label : args)
            choose(env.getMenuManager().getMenuCategory("OPTIMIZEIT"), label);
    }

    static void choose(java.awt.Menu menu, String label) throws Exception {
        System.out.println("Profiler menu > " + label);
        for (int i = 0; i < menu.getItemCount(); i++) {
            java.awt.MenuItem item = menu.getItem(i);
            if (item.getLabel().equals(label))
                for (ActionListener l : item.getActionListeners())
                    EventQueue.invokeAndWait(() -> l.actionPerformed(
                        new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getActionCommand())));
        }
    }
}
