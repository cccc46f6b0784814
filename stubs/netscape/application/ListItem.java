// Stand-in for Netscape IFC's netscape.application.ListItem, written on java.awt.
package netscape.application;

/**
 * One titled entry of a ListView or a Popup. A disabled item cannot be chosen.
 */
public class ListItem {
    String title = "";
    String command;
    boolean enabled = true;
    View owner;

    public ListItem() {
    }

    public void setTitle(String title) {
        this.title = title == null ? "" : title;
        if (owner != null) {
            owner.setDirty(true);
        }
    }

    public String title() {
        return title;
    }

    public void setEnabled(boolean flag) {
        enabled = flag;
        if (owner != null) {
            owner.setDirty(true);
        }
    }

    boolean isEnabled() {
        return enabled;
    }
}
