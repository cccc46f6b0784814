// Stand-in for JBuilder 3's add-in API: a plain
// com.borland.jbuilder.addin.JavaSourceNode: a .java file of a project.
package com.borland.jbuilder.addin;

import com.borland.jbuilder.jot.JotFile;

public class JavaSourceNode extends Node {
    public JavaSourceNode(Project project, String filename) {
        super(project, filename, true, true);
    }

    public JotFile getJotSourceFile() {
        return project.getPackages().getFile(filename);
    }
}
