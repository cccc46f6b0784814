// Plays JBuilder 3.5/4 for the profiler's OpenTool: a project with the package hello holding
// Hello.java (the project itself selected), the IDE window, the OpenTool started as its manifest
// would have it (initOpenTool with major version 4), then the Tools > profiler menu items named on
// the command line chosen in turn (the user may choose others). Build messages go to standard
// output.
import com.borland.jbuilder.node.*;
import com.borland.jbuilder.paths.PathSet;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.vfs.Url;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.*;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;

public class JBuilder35 {
    public static void main(String[] args) throws Exception {
        Path dir = Paths.get(System.getProperty("java.io.tmpdir"), "jbuilder35-example");
        Path source = dir.resolve("src/hello/Hello.java");
        Files.createDirectories(source.getParent());
        Files.createDirectories(dir.resolve("classes"));
        Files.write(source, ("package hello;\npublic class Hello {\n    public static void main(String[] args) {\n"
                             + "        System.out.println(\"Hello\");\n    }\n}\n").getBytes());
        PathSet jdk = new PathSet(new Url(new File(System.getProperty("java.home"))), null, new Url[0], new Url[0], null);
        PathSet paths = new PathSet(null, new Url(dir.resolve("classes").toFile()), new Url[0],
                                    new Url[] { new Url(dir.resolve("src").toFile()) }, jdk);
        JBProject project = new JBProject("hello", paths);
        PackageNode hello = new PackageNode("hello");
        hello.add(new JavaFileNode(new Url(source.toFile())));
        project.add(hello);

        Browser browser = new Browser("JBuilder", project);
        intuitive.ide.inprise.JBuilder35Plugin.initOpenTool((byte) 4, (byte) 0);
        browser.showMenus();
        browser.setSize(500, 200);
        browser.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
        browser.setVisible(true);
        for (String label : args) {
            System.out.println("Tools > Profiler menu > " + label);
            JMenuItem item = find(browser.getJMenuBar(), label);
            if (item != null)
                EventQueue.invokeAndWait(item::doClick);
        }
    }

    static JMenuItem find(MenuElement element, String label) {
        if (element instanceof JMenuItem && !(element instanceof JMenu) && ((JMenuItem) element).getText().equals(label))
            return (JMenuItem) element;
        for (MenuElement child : element.getSubElements()) {
            JMenuItem found = find(child, label);
            if (found != null)
                return found;
        }
        return null;
    }
}
