// Stand-in for JBuilder 3's class browsing API (com.borland.jbuilder.jot), plain: classes are
// read with reflection from a class path. JotSourceFile: a .java file.
package com.borland.jbuilder.jot;

public class JotSourceFile extends JotFile {
    public JotSourceFile(String packageName, JotClass[] classes) {
        super(packageName, classes);
    }
}
