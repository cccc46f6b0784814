// Stand-in for Netscape IFC's netscape.application.Menu, written on java.awt.
package netscape.application;

import java.util.ArrayList;

/** A list of menu items; separators count as items (without a command or a target). */
public class Menu {
    final ArrayList items = new ArrayList();
    boolean isTopLevel;

    Menu() {
    }

    public Menu(boolean isTopLevel) {
        this.isTopLevel = isTopLevel;
    }

    public MenuItem addItem(String title, String command, Target target) {
        return addItem(title, (char)0, command, target);
    }

    /** key: the key that sends the command with the control (or meta) key, 0 for none. */
    public MenuItem addItem(String title, char key, String command, Target target) {
        MenuItem item = new MenuItem(title, key, command, target);
        items.add(item);
        return item;
    }

    public MenuItem addItemWithSubmenu(String title) {
        MenuItem item = new MenuItem(title, (char)0, null, null);
        item.submenu = new Menu(false);
        items.add(item);
        return item;
    }

    public void addSeparator() {
        MenuItem item = new MenuItem(null, (char)0, null, null);
        item.separator = true;
        items.add(item);
    }

    public MenuItem itemAt(int index) {
        return (MenuItem)items.get(index);
    }

    public int itemCount() {
        return items.size();
    }

    public void removeItemAt(int index) {
        items.remove(index);
    }

    /** The enabled item (in enabled submenus too) with this key equivalent, else null. */
    MenuItem itemForKey(char key) {
        for (int i = 0; i < items.size(); i++) {
            MenuItem item = (MenuItem)items.get(i);
            if (!item.isEnabled()) {
                continue;
            }
            if (item.submenu != null) {
                MenuItem found = item.submenu.itemForKey(key);
                if (found != null) {
                    return found;
                }
            } else if (item.key != 0 && Character.toLowerCase(item.key) == Character.toLowerCase(key)) {
                return item;
            }
        }
        return null;
    }

    /** An AWT menu with these items; picking an enabled item sends its command. */
    void fill(java.awt.Menu awtMenu) {
        for (int i = 0; i < items.size(); i++) {
            final MenuItem item = (MenuItem)items.get(i);
            if (item.separator) {
                awtMenu.addSeparator();
                continue;
            }
            java.awt.MenuItem awtItem;
            if (item.submenu != null) {
                java.awt.Menu sub = new java.awt.Menu(item.title == null ? "" : item.title);
                item.submenu.fill(sub);
                awtItem = sub;
            } else {
                awtItem = new java.awt.MenuItem(item.title == null ? "" : item.title);
                if (item.key != 0) {
                    int code = java.awt.event.KeyEvent.getExtendedKeyCodeForChar(Character.toLowerCase(item.key));
                    awtItem.setShortcut(new java.awt.MenuShortcut(code));
                }
                awtItem.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent e) {
                        Application.deliver(new Event(), new Runnable() {
                            public void run() {
                                item.sendCommand();
                            }
                        });
                    }
                });
            }
            awtItem.setEnabled(item.isEnabled());
            awtMenu.add(awtItem);
        }
    }
}
