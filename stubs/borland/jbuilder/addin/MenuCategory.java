// Stand-in for JBuilder 2's add-in API (also hosting JDeveloper add-ins): a plain
// borland.jbuilder.addin.MenuCategory: a menu, named; "&" marks the mnemonic in its label.
package borland.jbuilder.addin;

public class MenuCategory extends java.awt.Menu {
    public MenuCategory(String label, String name) {
        super(label.replace("&", ""));
        setName(name);
    }
}
