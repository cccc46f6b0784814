// Stand-in for JBuilder 3's add-in API: a plain
// com.borland.jbuilder.addin.Project: a project file with its paths, properties and nodes.
package com.borland.jbuilder.addin;

import com.borland.jbuilder.jot.JotPackages;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

public class Project implements Container {
    String path;
    String outputDirectory;
    String classPath;
    String sourcePath;
    Properties properties = new Properties();
    JotPackages packages;
    Vector<ProjectListener> listeners = new Vector<ProjectListener>();
    Vector<Node> children = new Vector<Node>();

    /** The project file, its output directory (first on the class path) and its source path. */
    public Project(String path, String outputDirectory, String classPath, String sourcePath) {
        this.path = path;
        this.outputDirectory = outputDirectory;
        this.classPath = outputDirectory + File.pathSeparator + classPath;
        this.sourcePath = sourcePath;
        packages = new JotPackages(this.classPath);
    }

    public String getPath() {
        return path;
    }

    public String getOutputDirectory() {
        return outputDirectory;
    }

    public String getClassPath() {
        return classPath;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    public String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    /** Host: the project's properties dialog. */
    public void setProperty(String key, String value) {
        properties.setProperty(key, value);
    }

    public Node[] getChildren() {
        return children.toArray(new Node[0]);
    }

    /** Host: a file added to the project. */
    public void add(Node node) {
        children.addElement(node);
    }

    public JotPackages getPackages() {
        return packages;
    }

    public void addProjectListener(ProjectListener listener) {
        listeners.addElement(listener);
    }

    public void removeProjectListener(ProjectListener listener) {
        listeners.removeElement(listener);
    }
}
