// Stand-in for JBuilder 3.5's OpenTools API, plain: com.borland.primetime.ide.BrowserAction, a menu
// action performed on the active browser.
package com.borland.primetime.ide;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

public abstract class BrowserAction extends AbstractAction {
    public BrowserAction() {
    }

    public BrowserAction(String name, char mnemonic, String help, Icon icon) {
        super(name, icon);
        putValue(MNEMONIC_KEY, Integer.valueOf(mnemonic));
        putValue(SHORT_DESCRIPTION, help);
    }

    public abstract void actionPerformed(Browser browser);

    public void actionPerformed(ActionEvent e) {
        actionPerformed(Browser.getActiveBrowser());
    }
}
