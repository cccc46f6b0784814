// Stand-in for Swing 1.0's com.sun.java.swing.JLabel, handing on to javax.swing.
package com.sun.java.swing;

public class JLabel extends javax.swing.JLabel {
    public JLabel() {
        super();
    }

    public JLabel(String text) {
        super(text);
    }
}
