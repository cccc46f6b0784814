// Stand-in for JBuilder 3's add-in API: a plain
// com.borland.jbuilder.addin.Url: the location of a project file.
package com.borland.jbuilder.addin;

public class Url {
    String filename;

    public Url(String filename) {
        this.filename = filename;
    }

    public String getFilename() {
        return filename;
    }
}
