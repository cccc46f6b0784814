// Stand-in for JBuilder 3's add-in API: a plain
// com.borland.jbuilder.addin.ProjectEvent.
package com.borland.jbuilder.addin;

public class ProjectEvent {
    Project project;

    public ProjectEvent(Project project) {
        this.project = project;
    }

    public Project getProject() {
        return project;
    }
}
