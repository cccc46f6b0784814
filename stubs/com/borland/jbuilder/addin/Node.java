// Stand-in for JBuilder 3's add-in API: a plain
// com.borland.jbuilder.addin.Node: a file of a project; make compiles it into the project's output
// directory and tells the IDE's listeners when the compile starts and ends.
package com.borland.jbuilder.addin;

import javax.tools.ToolProvider;

public class Node {
    Project project;
    String filename;
    boolean buildable;
    boolean runnable;

    public Node(Project project, String filename, boolean buildable, boolean runnable) {
        this.project = project;
        this.filename = filename;
        this.buildable = buildable;
        this.runnable = runnable;
    }

    public boolean isBuildable() {
        return buildable;
    }

    public boolean isRunnable() {
        return runnable;
    }

    public String getFilename() {
        return filename;
    }

    public void make() {
        IdeEnvironment.current.compile(false, true);
        boolean ok = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d",
            project.getOutputDirectory(), "-cp", project.getClassPath(), filename) == 0;
        IdeEnvironment.current.compile(true, ok);
    }
}
