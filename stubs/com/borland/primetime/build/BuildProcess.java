// Stand-in for JBuilder 3.5's OpenTools API, plain: com.borland.primetime.build.BuildProcess: compiles
// the .java files of a project into its output directory, telling its listeners.
package com.borland.primetime.build;

import com.borland.jbuilder.node.JBProject;
import com.borland.jbuilder.node.JavaFileNode;
import com.borland.jbuilder.paths.PathSet;
import com.borland.primetime.node.Node;
import com.borland.primetime.node.Project;
import com.borland.primetime.vfs.Url;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

public class BuildProcess {
    JBProject project;
    Vector<BuildListener> listeners = new Vector<BuildListener>();

    public BuildProcess(Project project) {
        this.project = (JBProject) project;
    }

    public void addBuildListener(BuildListener listener) {
        listeners.addElement(listener);
    }

    /**
     * The rebuild flag is ignored here: each call compiles every .java node in the project tree.
     * JBuilder's own make compiles only out-of-date files unless a rebuild is asked for.
     */
    public void build(boolean rebuild) {
        for (BuildListener l : listeners)
            l.buildStart(this);
        List<File> files = new ArrayList<File>();
        sources(project, files);
        PathSet paths = project.getPaths();
        StringBuilder classPath = new StringBuilder();
        for (Url url : paths.getFullClassPath())
            classPath.append(url.getFile()).append(File.pathSeparator);
        for (BuildListener l : listeners)
            l.buildStatus(this, "Compiling " + files.size() + " file(s)", false);
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        DiagnosticCollector<JavaFileObject> problems = new DiagnosticCollector<JavaFileObject>();
        StandardJavaFileManager fm = compiler.getStandardFileManager(problems, null, null);
        List<String> options = new ArrayList<String>();
        options.add("-d");
        options.add(paths.getOutPath().getFile());
        options.add("-cp");
        options.add(classPath.toString());
        compiler.getTask(null, fm, problems, options, null, fm.getJavaFileObjectsFromFiles(files)).call();
        for (Diagnostic<? extends JavaFileObject> d : problems.getDiagnostics())
            for (BuildListener l : listeners)
                l.buildProblem(this, project, d.getSource() == null ? null : new Url(new File(d.getSource().toUri())),
                               d.getKind() != Diagnostic.Kind.ERROR, d.getMessage(null),
                               (int) d.getLineNumber(), (int) d.getColumnNumber(), null);
        for (BuildListener l : listeners)
            l.buildFinish(this);
    }

    static void sources(Node node, List<File> files) {
        if (node instanceof JavaFileNode)
            files.add(new File(((JavaFileNode) node).getUrl().getFile()));
        for (Node child : node.getChildren())
            sources(child, files);
    }
}
