// Stand-in for JBuilder 3.5's OpenTools API, plain: com.borland.jbuilder.node.HTMLFileNode, an HTML
// file, which may hold an applet.
package com.borland.jbuilder.node;

import com.borland.primetime.node.FileNode;
import com.borland.primetime.vfs.Url;

import java.io.File;
import java.nio.file.Files;

public class HTMLFileNode extends FileNode {
    public HTMLFileNode(Url url) {
        super(url);
    }

    public boolean searchForApplet() {
        try {
            return new String(Files.readAllBytes(new File(getUrl().getFile()).toPath()), "ISO-8859-1")
                .toLowerCase().indexOf("<applet") >= 0;
        } catch (java.io.IOException e) {
            return false;
        }
    }
}
