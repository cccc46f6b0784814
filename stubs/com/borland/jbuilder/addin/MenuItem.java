// Stand-in for JBuilder 3's add-in API: a plain
// com.borland.jbuilder.addin.MenuItem: an AWT menu item ("-" is a separator).
package com.borland.jbuilder.addin;

public class MenuItem extends java.awt.MenuItem {
    public MenuItem(String label) {
        super(label);
    }
}
