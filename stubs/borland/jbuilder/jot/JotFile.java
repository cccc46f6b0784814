// Stand-in for JBuilder 2's class browsing API (borland.jbuilder.jot), plain: classes are
// read with reflection from a class path. JotFile: a source file.
package borland.jbuilder.jot;

public class JotFile {
    String packageName;
    JotClass[] classes;

    public JotFile(String packageName, JotClass[] classes) {
        this.packageName = packageName;
        this.classes = classes;
    }

    public String getPackage() {
        return packageName;
    }

    public JotClass[] getClasses() {
        return classes;
    }
}
