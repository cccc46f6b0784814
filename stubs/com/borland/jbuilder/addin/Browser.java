// Stand-in for JBuilder 3's add-in API: a plain
// com.borland.jbuilder.addin.Browser: a project window, with its selection (the current context) and
// selected node, or the project itself at the root.
package com.borland.jbuilder.addin;

public class Browser {
    Project project;
    Object current;

    public Browser(Project project) {
        this.project = project;
        current = project;
    }

    public Project getProject() {
        return project;
    }

    public Url getProjectUrl() {
        return new Url(project.getPath());
    }

    public Object getContextRoot() {
        return project;
    }

    public Object getContextCurrent() {
        return current;
    }

    /** Host: the user selects a node, or the root with null. */
    public void select(Node node) {
        current = node == null ? (Object) project : node;
    }
}
