// Stand-in for JBuilder 3's add-in API: a plain
// com.borland.jbuilder.addin.MenuManager: the IDE's menus as AWT menus on its main window.
package com.borland.jbuilder.addin;

import java.awt.Frame;
import java.awt.MenuBar;
import java.awt.event.ActionListener;
import java.util.Vector;

public class MenuManager {
    MenuBar bar = new MenuBar();
    Vector<MenuCategory> categories = new Vector<MenuCategory>();

    public MenuManager(Frame frame) {
        frame.setMenuBar(bar);
    }

    public MenuCategory createMenuCategory(String label, String name) {
        return new MenuCategory(label, name);
    }

    /** AWT menu bars only append, so the index is not kept. */
    public void insertMenuCategory(MenuCategory category, int index) {
        categories.addElement(category);
        bar.add(category);
    }

    public MenuCategory getMenuCategory(String name) {
        for (MenuCategory c : categories)
            if (name.equals(c.getName()))
                return c;
        return null;
    }

    public MenuItem createMenuItem(String label, String command, ActionListener listener) {
        MenuItem item = new MenuItem(label);
        item.setActionCommand(command);
        item.addActionListener(listener);
        return item;
    }

    public void insertMenuItem(MenuItem item, MenuCategory category, int index) {
        category.insert(item, index);
    }
}
