// Stand-in for JBuilder 2's add-in API (also hosting JDeveloper add-ins): a plain
// borland.jbuilder.addin.MenuLocations: the names of the IDE's own menu categories; the first is
// the navigator's context menu.
package borland.jbuilder.addin;

public class MenuLocations {
    public static String[] menuNames = { "NAVIGATOR_CONTEXT" };
}
