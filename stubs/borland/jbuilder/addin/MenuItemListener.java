// Stand-in for JBuilder 2's add-in API (also hosting JDeveloper add-ins): a plain
// borland.jbuilder.addin.MenuItemListener: a menu item's ActionListener, asked before and told
// after each action.
package borland.jbuilder.addin;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public interface MenuItemListener extends ActionListener {
    boolean actionPending(ActionEvent e);

    void actionCompleted(ActionEvent e);

    void itemValidate(MenuItem item, MenuCategory category, Context context);
}
