// Stand-in for JBuilder 2's add-in API (also hosting JDeveloper add-ins): a plain
// borland.jbuilder.addin.ProjectListener, with the members the plug-ins implement.
package borland.jbuilder.addin;

public interface ProjectListener {
    void projectClosed(ProjectEvent e);

    void projectClosing(ProjectEvent e);

    void projectPropertyChanged(ProjectEvent e);

    void projectSelected(ProjectEvent e);
}
