// Stand-in for JBuilder 3's add-in API: a plain
// com.borland.jbuilder.addin.MenuCategory: a menu, named; "&" marks the mnemonic in its label.
package com.borland.jbuilder.addin;

public class MenuCategory extends java.awt.Menu {
    public MenuCategory(String label, String name) {
        super(label.replace("&", ""));
        setName(name);
    }
}
