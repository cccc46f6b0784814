// Stand-in for JBuilder 3.5's OpenTools API, plain: com.borland.primetime.node.FileNode, a file of a
// project.
package com.borland.primetime.node;

import com.borland.primetime.vfs.Url;

public class FileNode extends Node {
    Url url;

    public FileNode(Url url) {
        this.url = url;
    }

    public Url getUrl() {
        return url;
    }

    public String getDisplayName() {
        return new java.io.File(url.getFile()).getName();
    }
}
