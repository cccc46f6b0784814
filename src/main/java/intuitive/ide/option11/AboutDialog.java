/*
 * Builds a fixed-size, non-resizable dialog with four centered text lines and an OK button, all
 * placed by absolute pixel bounds inside a null layout. The constructor lays out the labels, packs
 * the dialog to the size reported by getPreferredSize, and then centers it using that packed size.
 * Pressing OK only hides the dialog, so the same instance can be shown again.
 */
package intuitive.ide.option11;

import com.sun.java.swing.JButton;
import com.sun.java.swing.JDialog;
import com.sun.java.swing.JLabel;
import com.sun.java.swing.SwingConstants;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class AboutDialog extends JDialog implements ActionListener {
    public AboutDialog(Frame frame, String str, boolean modal) {
	super(frame, "OptimizeIt", modal);
	// With a null layout every child needs explicit bounds; the 180-pixel widths below match the
	// content width returned by getPreferredSize.
	getContentPane().setLayout(null);
	setVisible(false);
	setResizable(false);
	getContentPane().setBackground(java.awt.Color.lightGray);

	JLabel titleField     = new JLabel();
	JLabel copyrightField = new JLabel();
	JLabel allRightsField = new JLabel();
	JLabel urlField       = new JLabel();
	JButton okButton      = new JButton();

	titleField.setHorizontalAlignment(SwingConstants.CENTER);
	titleField.setText(str);
	// Labels stack in 24-pixel rows at y = 12, 36, 60 and 84, so the last ends at y = 108, above
	// the button at y = 120.
	titleField.setBounds(0, 12, 180, 24);
	titleField.setFont(new java.awt.Font("Dialog", 0, 12));
	titleField.setForeground(java.awt.Color.black);
	getContentPane().add(titleField);

	copyrightField.setHorizontalAlignment(SwingConstants.CENTER);
	copyrightField.setText("(c) 1999 Sample Corp.");
	copyrightField.setBounds(0, 36, 180, 24);
	copyrightField.setFont(new java.awt.Font("Dialog", 0, 12));
	copyrightField.setForeground(java.awt.Color.black);
	getContentPane().add(copyrightField);
	
	allRightsField.setHorizontalAlignment(SwingConstants.CENTER);
	allRightsField.setText("All rights reserved");
	allRightsField.setBounds(0, 60, 180, 24);
	allRightsField.setFont(new java.awt.Font("Dialog", 0, 12));
	allRightsField.setForeground(java.awt.Color.black);
	getContentPane().add(allRightsField);
	
	urlField.setHorizontalAlignment(SwingConstants.CENTER);
	urlField.setText("www.vendor.example");
	urlField.setBounds(0, 84, 180, 24);
	urlField.setFont(new java.awt.Font("Dialog", 1, 12));
	urlField.setForeground(java.awt.Color.black);
	getContentPane().add(urlField);
	
	okButton.setText("OK");
	// x = 58 with width 65 roughly centers the button in the 180-pixel content area, since (180 -
	// 65) / 2 is 57.5.
	okButton.setBounds(58, 120, 65, 23);
	getContentPane().add(okButton);
	okButton.setFont(new java.awt.Font("Dialog", 1, 11));
	okButton.addActionListener(this);

	// pack sizes the dialog from getPreferredSize, so it must run before centerOnScreen, which
	// reads getSize.
	pack();

	centerOnScreen();
    }

    /**
     * This is for the button event 
     */
    public void actionPerformed(ActionEvent  e) {
	// Hides rather than disposes, so the components are kept and the dialog can be shown again.
	hide();
    } 
    
    public Dimension getPreferredSize() {
	Insets insets = getInsets();
	// Adds the window insets to a 180 by 150 content area so the interior keeps that size whatever
	// the decorations; left and right insets of 4 each give a width of 188.
	return new Dimension(insets.left + insets.right + 180,
			     150 + getInsets().top + getInsets().bottom);
    }
    
    /**
     * Centers this dialog on the screen.
     */
    protected void centerOnScreen() {
	Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	Dimension dialogSize = getSize();
	
	// Splits the leftover space evenly on each axis: on a 1024 by 768 screen a 188 by 180 dialog
	// lands at (418, 294). A dialog larger than the screen gets a negative origin.
	setLocation((screenSize.width - dialogSize.width) / 2,
		(screenSize.height - dialogSize.height) / 2);
    }
}
