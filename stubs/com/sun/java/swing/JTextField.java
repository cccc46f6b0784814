// Stand-in for Swing 1.0's com.sun.java.swing.JTextField, handing on to javax.swing.
package com.sun.java.swing;

public class JTextField extends javax.swing.JTextField {
    public JTextField() {
        super();
    }
}
