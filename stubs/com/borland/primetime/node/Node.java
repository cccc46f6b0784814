// Stand-in for JBuilder 3.5's OpenTools API, plain: com.borland.primetime.node.Node, an element of a
// project's tree, with its properties.
package com.borland.primetime.node;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class Node {
    Vector<Node> children = new Vector<Node>();
    Map<String, String> properties = new HashMap<String, String>();

    public Node[] getChildren() {
        return children.toArray(new Node[0]);
    }

    public Node[] getDisplayChildren() {
        return getChildren();
    }

    public Map getProperties() {
        return properties;
    }

    /** Host: a child added to the tree. */
    public void add(Node child) {
        children.addElement(child);
    }
}
