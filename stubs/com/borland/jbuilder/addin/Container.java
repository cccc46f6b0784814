// Stand-in for JBuilder 3's add-in API: a plain com.borland.jbuilder.addin.Container, a node
// holding others (a project).
package com.borland.jbuilder.addin;

public interface Container {
    Node[] getChildren();
}
