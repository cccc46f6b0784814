// Stand-in for JBuilder 3.5's OpenTools API, plain: com.borland.primetime.vfs.Url, a file's location,
// written "file://" followed by the absolute path.
package com.borland.primetime.vfs;

import java.io.File;

public class Url {
    File file;

    public Url(File file) {
        this.file = file.getAbsoluteFile();
    }

    public String getFile() {
        return file.getPath();
    }

    public String toString() {
        return "file://" + file.getPath();
    }
}
