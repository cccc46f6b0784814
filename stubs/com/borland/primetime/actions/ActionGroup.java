// Stand-in for JBuilder 3.5's OpenTools API, plain: com.borland.primetime.actions.ActionGroup, a group of
// menu actions: a submenu when it pops up, else its items between separators.
package com.borland.primetime.actions;

import java.util.Vector;

import javax.swing.Action;
import javax.swing.JMenu;

public class ActionGroup {
    String name;
    boolean popup;
    Vector<Object> items = new Vector<Object>();

    public ActionGroup(String name) {
        this.name = name;
    }

    public ActionGroup(String name, char mnemonic, String description) {
        this(name);
    }

    public void setPopup(boolean popup) {
        this.popup = popup;
    }

    public void add(Action action) {
        items.addElement(action);
    }

    public void add(ActionGroup group) {
        items.addElement(group);
    }

    public void add(int index, ActionGroup group) {
        items.insertElementAt(group, index);
    }

    /** Host: the group as a Swing menu. */
    public JMenu menu() {
        JMenu menu = new JMenu(name);
        fill(menu);
        return menu;
    }

    void fill(JMenu menu) {
        for (Object item : items)
            if (item instanceof Action)
                menu.add((Action) item);
            else if (((ActionGroup) item).popup)
                menu.add(((ActionGroup) item).menu());
            else {
                if (menu.getItemCount() > 0)
                    menu.addSeparator();
                ((ActionGroup) item).fill(menu);
            }
    }
}
