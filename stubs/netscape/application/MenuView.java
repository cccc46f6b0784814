// Stand-in for Netscape IFC's netscape.application.MenuView, written on java.awt.
package netscape.application;

import java.awt.PopupMenu;

/**
 * A menu bar drawn inside a window: the titles of the menu's items side by side. A click on a
 * title opens its submenu as a java.awt.PopupMenu below it; an item without a submenu sends its
 * command at once.
 */
public class MenuView extends View {
    static final int HEIGHT = 18;
    static final int PADDING = 8;

    Menu menu;
    PopupMenu popup;

    MenuView() {
    }

    public MenuView(int x, int y, int width, int height, Menu menu) {
        super(x, y, width, height);
        this.menu = menu;
    }

    public Menu menu() {
        return menu;
    }

    static Font font() {
        return Font.fontNamed("Helvetica", Font.PLAIN, 12);
    }

    /** The rect of the title of the menu's item at index, in this view's coordinates (a new Rect). */
    public Rect rectForItemAt(int index) {
        FontMetrics metrics = font().fontMetrics();
        int x = 0;
        for (int i = 0; i < index; i++) {
            x += titleWidth(metrics, menu.itemAt(i));
        }
        return new Rect(x, 0, titleWidth(metrics, menu.itemAt(index)), height);
    }

    static int titleWidth(FontMetrics metrics, MenuItem item) {
        return metrics.stringWidth(item.title() == null ? "" : item.title()) + 2 * PADDING;
    }

    /** Wide enough for every title, HEIGHT pixels high. */
    public Size minSize() {
        int count = menu == null ? 0 : menu.itemCount();
        if (count == 0) {
            return new Size(0, HEIGHT);
        }
        int saved = height;
        height = HEIGHT;
        Rect last = rectForItemAt(count - 1);
        height = saved;
        return new Size(last.x + last.width + PADDING, HEIGHT);
    }

    public void drawView(Graphics g) {
        g.setColor(Color.lightGray);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.gray);
        g.drawLine(0, height - 1, width, height - 1);
        if (menu == null) {
            return;
        }
        Font font = font();
        FontMetrics metrics = font.fontMetrics();
        g.setFont(font);
        for (int i = 0; i < menu.itemCount(); i++) {
            MenuItem item = menu.itemAt(i);
            if (item.title() == null) {
                continue;
            }
            Rect r = rectForItemAt(i);
            g.setColor(item.isEnabled() ? Color.black : Color.gray);
            int baseline = r.y + (r.height + metrics.ascent() - metrics.descent()) / 2;
            g.drawString(item.title(), r.x + PADDING, baseline);
        }
    }

    public boolean mouseDown(MouseEvent event) {
        if (menu == null) {
            return false;
        }
        for (int i = 0; i < menu.itemCount(); i++) {
            Rect r = rectForItemAt(i);
            if (r.contains(event.x, event.y)) {
                MenuItem item = menu.itemAt(i);
                if (item.isEnabled() && item.hasSubmenu()) {
                    openSubmenu(item.submenu(), r);
                } else {
                    item.sendCommand();
                }
                return false;
            }
        }
        return false;
    }

    void openSubmenu(Menu submenu, Rect titleRect) {
        RootView root = rootView();
        java.awt.Component host = root == null ? null : root.awtComponent();
        if (host == null) {
            return;
        }
        if (popup != null) {
            host.remove(popup);
        }
        popup = new PopupMenu();
        submenu.fill(popup);
        host.add(popup);
        Point p = convertPointToView(null, new Point(titleRect.x, titleRect.y + titleRect.height));
        popup.show(host, p.x, p.y);
    }
}
