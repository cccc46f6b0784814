// Stand-in for JBuilder 3.5's OpenTools API, plain: com.borland.jbuilder.node.JavaFileNode, a .java file.
package com.borland.jbuilder.node;

import com.borland.primetime.node.FileNode;
import com.borland.primetime.vfs.Url;

public class JavaFileNode extends FileNode {
    public JavaFileNode(Url url) {
        super(url);
    }
}
