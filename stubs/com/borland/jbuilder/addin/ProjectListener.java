// Stand-in for JBuilder 3's add-in API: a plain
// com.borland.jbuilder.addin.ProjectListener, with the members the plug-ins implement.
package com.borland.jbuilder.addin;

public interface ProjectListener {
    void projectClosed(ProjectEvent e);

    void projectClosing(ProjectEvent e);

    void projectPropertyChanged(ProjectEvent e);

    void projectSelected(ProjectEvent e);
}
