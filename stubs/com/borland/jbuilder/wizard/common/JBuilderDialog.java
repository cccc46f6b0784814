// Stand-in for JBuilder 3's com.borland.jbuilder.wizard.common.JBuilderDialog, plain: a Swing
// dialog that can center itself on the screen.
package com.borland.jbuilder.wizard.common;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;

import javax.swing.JDialog;

public class JBuilderDialog extends JDialog {
    public JBuilderDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
    }

    public void centerOnScreen() {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        setLocation((screen.width - getWidth()) / 2, (screen.height - getHeight()) / 2);
    }
}
