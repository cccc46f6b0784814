// Stand-in for Netscape IFC's netscape.application.Alert, written on java.awt.
package netscape.application;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * A modal alert box.
 */
public class Alert {
    private Alert() {
    }

    /**
     * Shows image (may be null), message (lines split at '\n') and one button per non-null option,
     * and blocks until one is chosen. Returns 1 for defaultOption, 2 for alternateOption, 3 for
     * otherOption. Return picks the default; Escape or closing the window picks the last option
     * given (the "No" or "Cancel" one). On the AWT event thread the modal dialog keeps events
     * flowing while it waits.
     */
    public static int runAlertExternally(final Image image, String title, String message,
                                         String defaultOption, String alternateOption,
                                         String otherOption) {
        String[] options = { defaultOption, alternateOption, otherOption };
        final int[] choice = new int[1];
        int last = 1;
        for (int i = 0; i < options.length; i++) {
            if (options[i] != null) {
                last = i + 1;
            }
        }
        final int cancelChoice = last;

        Window owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        Frame ownFrame = null;
        if (owner == null) {
            owner = ownFrame = new Frame(title);
        }
        final Dialog dialog = new Dialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setBackground(java.awt.Color.lightGray);
        dialog.setLayout(new BorderLayout(12, 12));
        dialog.setResizable(false);

        if (image != null && image.width() > 0 && image.height() > 0) {
            Canvas icon = new Canvas() {
                public void paint(java.awt.Graphics g) {
                    image.drawAt(new Graphics(g), 0, 0);
                }
            };
            icon.setPreferredSize(new Dimension(image.width(), image.height()));
            Panel iconPanel = new Panel(new FlowLayout(FlowLayout.CENTER, 12, 12));
            iconPanel.add(icon);
            dialog.add(iconPanel, BorderLayout.WEST);
        }

        String[] lines = (message == null ? "" : message).split("\n", -1);
        Panel text = new Panel(new GridLayout(0, 1));
        for (int i = 0; i < lines.length; i++) {
            text.add(new Label(lines[i].length() == 0 ? " " : lines[i]));
        }
        Panel textPanel = new Panel(new FlowLayout(FlowLayout.LEFT, 12, 12));
        textPanel.add(text);
        dialog.add(textPanel, BorderLayout.CENTER);

        KeyAdapter keys = new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER && choice[0] == 0) {
                    choice[0] = 1;
                    dialog.setVisible(false);
                } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE && choice[0] == 0) {
                    choice[0] = cancelChoice;
                    dialog.setVisible(false);
                }
            }
        };
        dialog.addKeyListener(keys);

        Panel buttons = new Panel(new FlowLayout(FlowLayout.RIGHT, 8, 8));
        Button defaultButton = null;
        for (int i = 0; i < options.length; i++) {
            if (options[i] == null) {
                continue;
            }
            final int code = i + 1;
            Button button = new Button(options[i]);
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (choice[0] == 0) {
                        choice[0] = code;
                        dialog.setVisible(false);
                    }
                }
            });
            button.addKeyListener(keys);
            buttons.add(button);
            if (code == 1) {
                defaultButton = button;
            }
        }
        dialog.add(buttons, BorderLayout.SOUTH);

        final Button focus = defaultButton;
        dialog.addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                if (focus != null) {
                    focus.requestFocus();
                }
            }

            public void windowClosing(WindowEvent e) {
                if (choice[0] == 0) {
                    choice[0] = cancelChoice;
                }
                dialog.setVisible(false);
            }
        });

        dialog.pack();
        dialog.setLocationRelativeTo(ownFrame != null ? null : owner);
        dialog.setVisible(true);

        dialog.dispose();
        if (ownFrame != null) {
            ownFrame.dispose();
        }
        return choice[0] == 0 ? cancelChoice : choice[0];
    }
}
