// Stand-in for Swing 1.0's com.sun.java.swing.JCheckBox, handing on to javax.swing.
package com.sun.java.swing;

public class JCheckBox extends javax.swing.JCheckBox {
    public JCheckBox() {
        super();
    }
}
