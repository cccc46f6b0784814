// Stand-in for JBuilder 2's add-in API (also hosting JDeveloper add-ins): a plain
// borland.jbuilder.addin.Browser: a project window, with its selection (the current context) and
// its workspace (itself here, holding one project).
package borland.jbuilder.addin;

public class Browser {
    Project project;
    Context root = new Context(null);
    Context current = root;

    public Browser(Project project) {
        this.project = project;
    }

    public Project getProject() {
        return project;
    }

    public Url getProjectUrl() {
        return new Url(project.getPath());
    }

    public Context getContextRoot() {
        return root;
    }

    public Context getContextCurrent() {
        return current;
    }

    /** Host: the user selects a node, or the root with null. */
    public void select(Node node) {
        current = node == null ? root : new Context(node);
    }

    public Browser getWorkspace() {
        return this;
    }

    public Project getActiveProject() {
        return project;
    }
}
