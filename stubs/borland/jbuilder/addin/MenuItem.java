// Stand-in for JBuilder 2's add-in API (also hosting JDeveloper add-ins): a plain
// borland.jbuilder.addin.MenuItem: an AWT menu item ("-" is a separator).
package borland.jbuilder.addin;

public class MenuItem extends java.awt.MenuItem {
    public MenuItem(String label) {
        super(label);
    }
}
