// Stand-in for JBuilder 2's borland.jbuilder.wizard.common.JBuilderDialog, plain: an AWT dialog
// that can center itself on the screen.
package borland.jbuilder.wizard.common;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;

public class JBuilderDialog extends Dialog {
    public JBuilderDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
    }

    public void centerOnScreen() {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        setLocation((screen.width - getWidth()) / 2, (screen.height - getHeight()) / 2);
    }
}
