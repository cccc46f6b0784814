// Stand-in for Netscape IFC's netscape.application.Popup, written on java.awt.
package netscape.application;

import java.awt.Component;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

/**
 * A pop-up menu button showing the title of the selected item. A click opens the items in a
 * java.awt.PopupMenu over the button; choosing one selects it and sends its command to the target
 * with the popup as data. An item added without a command sends the popup's command: the one set
 * with setCommand, else the last command given to an item. selectItemAt selects from code and
 * sends nothing.
 */
public class Popup extends View {
    ArrayList<ListItem> items = new ArrayList<ListItem>();
    int selectedIndex = -1;
    Font font = Font.fontNamed("Helvetica", Font.PLAIN, 12);
    Target target;
    String command;
    boolean enabled = true;
    PopupMenu menu;

    public Popup() {
        super();
    }

    /** The command of the items that have none (package-private: not part of the public API). */
    void setCommand(String command) {
        this.command = command;
    }

    public ListItem addItem(String title, String command) {
        ListItem item = new ListItem();
        item.setTitle(title);
        item.command = command;
        item.owner = this;
        if (command != null) {
            this.command = command;
        }
        items.add(item);
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }
        setDirty(true);
        return item;
    }

    public ListItem itemAt(int index) {
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    public void removeAllItems() {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).owner = null;
        }
        items.clear();
        selectedIndex = -1;
        setDirty(true);
    }

    public void removeItemAt(int index) {
        if (index < 0 || index >= items.size()) {
            return;
        }
        items.remove(index).owner = null;
        if (index < selectedIndex || selectedIndex >= items.size()) {
            selectedIndex--;
        }
        if (selectedIndex < 0 && items.size() > 0) {
            selectedIndex = 0;
        }
        setDirty(true);
    }

    public void selectItemAt(int index) {
        if (index >= 0 && index < items.size()) {
            selectedIndex = index;
            setDirty(true);
        }
    }

    public int selectedIndex() {
        return selectedIndex;
    }

    public ListItem selectedItem() {
        return itemAt(selectedIndex);
    }

    public void setEnabled(boolean flag) {
        enabled = flag;
        setDirty(true);
    }

    public void setTarget(Target target) {
        this.target = target;
    }

    /** Selects item index as the user's choice and sends its command. */
    void choose(int index) {
        if (index < 0 || index >= items.size() || !items.get(index).enabled) {
            return;
        }
        selectItemAt(index);
        String c = items.get(index).command != null ? items.get(index).command : command;
        if (target != null && c != null) {
            target.performCommand(c, this);
        }
    }

    public boolean mouseDown(MouseEvent event) {
        if (!enabled || items.isEmpty()) {
            return false;
        }
        RootView root = rootView();
        Component host = root == null ? null : root.awtComponent();
        if (host == null) {
            return false;
        }
        if (menu != null) {
            host.remove(menu);
        }
        menu = new PopupMenu();
        for (int i = 0; i < items.size(); i++) {
            final int index = i;
            MenuItem mi = new MenuItem(items.get(i).title);
            mi.setEnabled(items.get(i).enabled);
            mi.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Application.deliver(new Event(), new Runnable() {
                        public void run() {
                            choose(index);
                        }
                    });
                }
            });
            menu.add(mi);
        }
        host.add(menu);
        Point p = new Point();
        convertPointToView(root, new Point(0, height()), p);
        menu.show(host, p.x, p.y);
        return false;
    }

    public Size minSize() {
        FontMetrics fm = font.fontMetrics();
        int w = 0;
        for (int i = 0; i < items.size(); i++) {
            w = Math.max(w, fm.stringWidth(items.get(i).title));
        }
        return new Size(w + 30, fm.stringHeight() + 6);
    }

    public void drawView(Graphics g) {
        int w = width(), h = height();
        g.setColor(Color.lightGray);
        g.fillRect(0, 0, w, h);
        BezelBorder.raisedButtonBezel().drawInRect(g, 0, 0, w, h);
        // the pop-up mark: a small raised bar at the right
        int mx = w - 16, my = (h - 6) / 2;
        if (mx > 4) {
            BezelBorder.raisedButtonBezel().drawInRect(g, mx, my, 10, 6);
        }
        ListItem item = selectedItem();
        if (item != null) {
            FontMetrics fm = font.fontMetrics();
            java.awt.Graphics2D a = (java.awt.Graphics2D) g.awt().create();
            try {
                a.clipRect(4, 0, Math.max(0, mx - 6), h);
                a.setFont(font.awtFont());
                a.setColor(enabled && item.enabled ? java.awt.Color.black : java.awt.Color.gray);
                a.drawString(item.title, 6, (h - fm.stringHeight()) / 2 + fm.ascent());
            } finally {
                a.dispose();
            }
        }
    }
}
