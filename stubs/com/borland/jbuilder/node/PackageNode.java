// Stand-in for JBuilder 3.5's OpenTools API, plain: com.borland.jbuilder.node.PackageNode, a package of a
// project holding its files.
package com.borland.jbuilder.node;

import com.borland.primetime.node.Node;

public class PackageNode extends Node {
    String name;

    public PackageNode(String name) {
        this.name = name;
    }
}
