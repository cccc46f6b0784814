// Stand-in for Swing 1.0's com.sun.java.swing.SwingConstants, handing on to javax.swing.
package com.sun.java.swing;

public interface SwingConstants extends javax.swing.SwingConstants {
}
