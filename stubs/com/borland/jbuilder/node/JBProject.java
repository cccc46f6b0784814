// Stand-in for JBuilder 3.5's OpenTools API, plain: com.borland.jbuilder.node.JBProject, a Java project
// with its paths and classes.
package com.borland.jbuilder.node;

import com.borland.jbuilder.jot.JotPackages;
import com.borland.jbuilder.paths.PathSet;
import com.borland.primetime.node.Project;
import com.borland.primetime.vfs.Url;

import java.io.File;

public class JBProject extends Project {
    PathSet paths;
    JotPackages packages;

    public JBProject(String title, PathSet paths) {
        setProperty("Title", title);
        this.paths = paths;
        StringBuilder classPath = new StringBuilder();
        for (Url url : paths.getFullClassPath())
            classPath.append(url.getFile()).append(File.pathSeparator);
        packages = new JotPackages(classPath.toString());
    }

    public PathSet getPaths() {
        return paths;
    }

    public JotPackages getJotPackages() {
        return packages;
    }
}
