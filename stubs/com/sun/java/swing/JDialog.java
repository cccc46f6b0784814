// Stand-in for Swing 1.0's com.sun.java.swing.JDialog, handing on to javax.swing.
package com.sun.java.swing;

import java.awt.Frame;

public class JDialog extends javax.swing.JDialog {
    public JDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
    }
}
