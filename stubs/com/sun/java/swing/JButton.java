// Stand-in for Swing 1.0's com.sun.java.swing.JButton, handing on to javax.swing.
package com.sun.java.swing;

public class JButton extends javax.swing.JButton implements AbstractButton {
    public JButton() {
        super();
    }

    public JButton(String text) {
        super(text);
    }
}
