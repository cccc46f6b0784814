// Stand-in for JBuilder 3's class browsing API (com.borland.jbuilder.jot), plain: classes are
// read with reflection from a class path. JotFile: a source file.
package com.borland.jbuilder.jot;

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
