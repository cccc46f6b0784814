// Stand-in for Swing 1.0's com.sun.java.swing.border.EtchedBorder, handing on to javax.swing.
package com.sun.java.swing.border;

public class EtchedBorder extends javax.swing.border.EtchedBorder {
    public EtchedBorder() {
        super();
    }
}
