// Stand-in for JBuilder 2's class browsing API (borland.jbuilder.jot), plain: classes are
// read with reflection from a class path. JotPackages: a project's classes and source files.
package borland.jbuilder.jot;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JotPackages {
    ClassLoader loader;
    HashMap<Class<?>, JotClass> classes = new HashMap<Class<?>, JotClass>();

    public JotPackages(String classPath) {
        List<URL> urls = new ArrayList<URL>();
        try {
            for (String entry : classPath.split(File.pathSeparator))
                if (entry.length() > 0)
                    urls.add(new File(entry).toURI().toURL());
        } catch (java.net.MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
        loader = new URLClassLoader(urls.toArray(new URL[0]), null);
    }

    /** The class of that name, the same object each time, or null if it is not compiled. */
    public JotClass getClass(String name, int kind) {
        try {
            return of(Class.forName(name, false, loader));
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    JotClass of(Class<?> c) {
        JotClass j = classes.get(c);
        if (j == null)
            classes.put(c, j = new JotClass(this, c));
        return j;
    }

    /** The source file: its package statement and its public class (once compiled). */
    public JotFile getFile(String path) {
        String text;
        try {
            text = new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
        } catch (java.io.IOException e) {
            return null;
        }
        Matcher m = Pattern.compile("^\\s*package\\s+([\\w.]+)\\s*;", Pattern.MULTILINE).matcher(text);
        String pkg = m.find() ? m.group(1) : "";
        String name = new File(path).getName().replaceFirst("\\.java$", "");
        JotClass c = getClass(pkg.length() > 0 ? pkg + "." + name : name, 1);
        return new JotFile(pkg, c == null ? new JotClass[0] : new JotClass[] { c });
    }
}
