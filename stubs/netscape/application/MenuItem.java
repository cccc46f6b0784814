// Stand-in for Netscape IFC's netscape.application.MenuItem, written on java.awt.
package netscape.application;

/** An item of a menu: a title with a command for a target, a submenu, or a separator. */
public class MenuItem {
    String title;
    char key;
    String command;
    Target target;
    Menu submenu;
    boolean enabled = true;
    boolean separator;

    MenuItem() {
    }

    MenuItem(String title, char key, String command, Target target) {
        this.title = title;
        this.key = key;
        this.command = command;
        this.target = target;
    }

    public String command() {
        return command;
    }

    public Target target() {
        return target;
    }

    public boolean hasSubmenu() {
        return submenu != null;
    }

    public Menu submenu() {
        return submenu;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    String title() {
        return title;
    }

    /** A disabled item sends nothing (and a disabled submenu item cannot be opened). */
    public void setEnabled(boolean flag) {
        enabled = flag;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Sends the command to the target when the item is enabled. */
    void sendCommand() {
        if (enabled && target != null && command != null) {
            target.performCommand(command, this);
        }
    }
}
