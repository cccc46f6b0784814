// Stand-in for Swing 1.0's com.sun.java.swing.JPanel, handing on to javax.swing.
package com.sun.java.swing;

public class JPanel extends javax.swing.JPanel {
    public JPanel() {
        super();
    }
}
