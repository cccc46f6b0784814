// Stand-in for Swing 1.0's com.sun.java.swing.border.TitledBorder, handing on to javax.swing.
package com.sun.java.swing.border;

public class TitledBorder extends javax.swing.border.TitledBorder {
    public TitledBorder(String title) {
        super(title);
    }
}
