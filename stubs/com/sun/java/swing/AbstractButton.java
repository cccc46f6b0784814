// Stand-in for Swing 1.0's com.sun.java.swing.AbstractButton, handing on to javax.swing.
package com.sun.java.swing;

import java.awt.event.ActionListener;

/**
 * The plug-ins only cast a JButton to this type to add a listener. It is an interface so that the
 * JButton here can stay a javax.swing.JButton and still pass that cast.
 */
public interface AbstractButton {
    void addActionListener(ActionListener listener);
}
