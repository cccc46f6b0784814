/*
 * Builds a small fixed-size dialog with a version line, three notice lines and an OK button, all
 * placed with absolute pixel bounds on a null layout. The constructor adds the components and
 * registers the dialog as the button's listener. It then packs and centers the window. pack uses
 * the getPreferredSize override to size the window to a 180 by 150 content area plus the frame
 * insets. centerOnScreen reads that packed size, so pack must run first.
 */
package intuitive.ide.option12;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class AboutDialog extends JDialog implements ActionListener {
    public AboutDialog(Frame frame, String versionString, boolean modal) {
        super(frame, "OptimizeIt", modal);
        // With a null layout every child needs explicit setBounds, or it gets zero size and never
        // appears.
        getContentPane().setLayout(null);
        setVisible(false);
        setResizable(false);

        getContentPane().setBackground(Color.lightGray);
        JLabel tmpLabel;
        
        tmpLabel = new JLabel();
        JLabel tmpLabel2 = new JLabel();
        JLabel tmpLabel3 = new JLabel();
        JLabel tmpLabel4 = new JLabel();
        JButton tmpButton;
        tmpButton = new JButton();
        tmpLabel.setHorizontalAlignment(SwingConstants.CENTER);
        
        tmpLabel.setText(versionString);
        // The labels span the full 180-pixel width and step down by 24 pixels (12, 36, 60, 84), so
        // the centered text lines up above the button.
        tmpLabel.setBounds(0,12,180,24);
        tmpLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
        tmpLabel.setForeground(Color.black);
        getContentPane().add(tmpLabel);
        tmpLabel2.setHorizontalAlignment(SwingConstants.CENTER);
        tmpLabel2.setText("(c) 2000 Acme Widgets Corp.");
        tmpLabel2.setBounds(0,36,180,24);
        tmpLabel2.setFont(new Font("Dialog", Font.PLAIN, 12));
        tmpLabel2.setForeground(Color.black);
        getContentPane().add(tmpLabel2);
        tmpLabel3.setHorizontalAlignment(SwingConstants.CENTER);
        tmpLabel3.setText("All rights reserved");
        tmpLabel3.setBounds(0,60,180,24);
        tmpLabel3.setFont(new Font("Dialog", Font.PLAIN, 12));
        tmpLabel3.setForeground(Color.black);
        getContentPane().add(tmpLabel3);
        tmpLabel4.setHorizontalAlignment(SwingConstants.CENTER);
        tmpLabel4.setText("www.vendor.example");
        tmpLabel4.setBounds(0,84,180,24);
        tmpLabel4.setFont(new Font("Dialog", Font.BOLD, 12));
        tmpLabel4.setForeground(Color.black);
        getContentPane().add(tmpLabel4);
        tmpButton.setText("OK");
        // An x of 58 with a width of 65 roughly centers the button, since (180 - 65) / 2 is 57.
        tmpButton.setBounds(58,120,65,23);
        getContentPane().add(tmpButton);
        
        tmpButton.setFont(new Font("Dialog", Font.BOLD, 11));
        // The dialog is the button's only action source, so any action event it receives closes
        // it.
        tmpButton.addActionListener(this);

        pack();
        centerOnScreen();
    }
    
    public void actionPerformed(ActionEvent e) {
        // The dialog is hidden, not disposed, so the same object can be shown again.
        hide();
    }
    
    public Dimension getPreferredSize() {
        // The content area is a fixed 180 by 150 pixels plus the border insets, which lets the
        // hard-coded child coordinates fit after pack.
        Insets i = getInsets();
        return new Dimension(180 + i.left + i.right,
                             150 + getInsets().top + getInsets().bottom);
    }

    protected void centerOnScreen () {
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension w = getSize();
        
        // The window gets half the free space on each axis, using integer division. A 1024x768
        // screen and a 190x180 window give (417, 294). A window larger than the screen gets
        // negative coordinates.
        setLocation((d.width - w.width) / 2, (d.height - w.height) / 2);
    }
}
