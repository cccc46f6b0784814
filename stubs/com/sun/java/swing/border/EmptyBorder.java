// Stand-in for Swing 1.0's com.sun.java.swing.border.EmptyBorder, handing on to javax.swing.
package com.sun.java.swing.border;

public class EmptyBorder extends javax.swing.border.EmptyBorder {
    public EmptyBorder(int top, int left, int bottom, int right) {
        super(top, left, bottom, right);
    }
}
