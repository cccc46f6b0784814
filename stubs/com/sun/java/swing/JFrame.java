// Stand-in for Swing 1.0's com.sun.java.swing.JFrame, handing on to javax.swing.
package com.sun.java.swing;

public class JFrame extends javax.swing.JFrame {
    public JFrame() {
        super();
    }
}
