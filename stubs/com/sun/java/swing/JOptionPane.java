// Stand-in for Swing 1.0's com.sun.java.swing.JOptionPane, handing on to javax.swing.
package com.sun.java.swing;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * The static show methods are javax.swing's. createDialog returns the JDialog of this package:
 * a modal dialog holding the pane, hidden once the user picks a value.
 */
public class JOptionPane extends javax.swing.JOptionPane {
    public JOptionPane(Object message, int messageType) {
        super(message, messageType);
    }

    public JDialog createDialog(Component parentComponent, String title) {
        final JDialog dialog = new JDialog(getFrameForComponent(parentComponent), title, true);

        dialog.getContentPane().add(this);
        dialog.setResizable(false);
        dialog.pack();
        dialog.setLocationRelativeTo(parentComponent);
        addPropertyChangeListener(VALUE_PROPERTY, new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                if (dialog.isVisible() && e.getNewValue() != UNINITIALIZED_VALUE) {
                    dialog.setVisible(false);
                }
            }
        });
        return dialog;
    }
}
