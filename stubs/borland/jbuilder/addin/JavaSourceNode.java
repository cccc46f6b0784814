// Stand-in for JBuilder 2's add-in API (also hosting JDeveloper add-ins): a plain
// borland.jbuilder.addin.JavaSourceNode: a .java file of a project.
package borland.jbuilder.addin;

import borland.jbuilder.jot.JotFile;

public class JavaSourceNode extends Node {
    public JavaSourceNode(Project project, String filename) {
        super(project, filename, true, true);
    }

    public JotFile getJotSourceFile() {
        return project.getPackages().getFile(filename);
    }
}
