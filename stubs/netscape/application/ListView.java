// Stand-in for Netscape IFC's netscape.application.ListView, written on java.awt.
package netscape.application;

import java.util.ArrayList;

/**
 * A column of titled rows (usually the content view of a ScrollGroup). A click selects a row and,
 * on release, sends the command to the target with the list as data; selectItemAt selects from
 * code and sends nothing.
 */
public class ListView extends View {
    static final Color SELECTION = new Color(0, 0, 128);

    ArrayList<ListItem> items = new ArrayList<ListItem>();
    int selectedIndex = -1;
    Font font = Font.fontNamed("Helvetica", Font.PLAIN, 12);
    Color backgroundColor = Color.white;
    Target target;
    String command;
    boolean tracking;

    ListView() {
        super();
    }

    int rowHeight() {
        return font.fontMetrics().stringHeight() + 4;
    }

    public ListItem addItem(ListItem item) {
        items.add(item);
        item.owner = this;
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

    public void selectItemAt(int index) {
        selectedIndex = index >= 0 && index < items.size() ? index : -1;
        setDirty(true);
    }

    public int selectedIndex() {
        return selectedIndex;
    }

    public ListItem selectedItem() {
        return itemAt(selectedIndex);
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void setTarget(Target target) {
        this.target = target;
    }

    /** As wide as the widest title or the superview, as high as the rows. */
    public Size minSize() {
        return new Size(fittingWidth(), items.size() * rowHeight());
    }

    int fittingWidth() {
        FontMetrics fm = font.fontMetrics();
        int w = superview() != null ? superview().width() : 0;
        for (int i = 0; i < items.size(); i++) {
            w = Math.max(w, fm.stringWidth(items.get(i).title) + 8);
        }
        return w;
    }

    /** Follows the width of the scroll view holding the list. */
    void fitWidth() {
        int w = fittingWidth();
        if (w != width()) {
            sizeTo(w, height());
        }
    }

    int rowAt(int y) {
        int row = y < 0 ? -1 : y / rowHeight();
        return row < items.size() ? row : -1;
    }

    void trackTo(int y) {
        int row = rowAt(y);
        if (row >= 0 && items.get(row).enabled && row != selectedIndex) {
            selectedIndex = row;
            setDirty(true);
            scrollRectToVisible(new Rect(0, row * rowHeight(), width(), rowHeight()));
        }
    }

    public boolean mouseDown(MouseEvent event) {
        int row = rowAt(event.y);
        if (row < 0 || !items.get(row).enabled) {
            return false;
        }
        tracking = true;
        trackTo(event.y);
        return true;
    }

    public void mouseDragged(MouseEvent event) {
        trackTo(Math.max(0, Math.min(event.y, items.size() * rowHeight() - 1)));
    }

    public void mouseUp(MouseEvent event) {
        if (tracking && target != null && command != null) {
            target.performCommand(command, this);
        }
        tracking = false;
    }

    public void drawView(Graphics g) {
        Rect clip = g.clipRect();
        g.setColor(backgroundColor);
        g.fillRect(clip);
        FontMetrics fm = font.fontMetrics();
        int rh = rowHeight();
        int first = Math.max(0, clip.y / rh);
        int last = Math.min(items.size() - 1, (clip.y + clip.height) / rh);
        g.setFont(font);
        for (int i = first; i <= last; i++) {
            ListItem item = items.get(i);
            int y = i * rh;
            if (i == selectedIndex) {
                g.setColor(SELECTION);
                g.fillRect(0, y, width(), rh);
                g.setColor(Color.white);
            } else {
                g.setColor(item.enabled ? Color.black : Color.gray);
            }
            g.drawString(item.title, 4, y + 2 + fm.ascent());
        }
    }
}
