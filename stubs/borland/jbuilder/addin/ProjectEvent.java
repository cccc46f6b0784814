// Stand-in for JBuilder 2's add-in API (also hosting JDeveloper add-ins): a plain
// borland.jbuilder.addin.ProjectEvent.
package borland.jbuilder.addin;

public class ProjectEvent {
    Project project;

    public ProjectEvent(Project project) {
        this.project = project;
    }

    public Project getProject() {
        return project;
    }
}
