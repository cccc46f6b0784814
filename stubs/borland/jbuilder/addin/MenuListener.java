// Stand-in for JBuilder 2's add-in API (also hosting JDeveloper add-ins): a plain
// borland.jbuilder.addin.MenuListener, with the members the plug-ins implement.
package borland.jbuilder.addin;

public interface MenuListener {
    void contextMenuCreation(MenuCategory category, Context context);

    void menuActivated(MenuCategory category, Context context);
}
