/*
 * Shows a fixed-size about dialog with a caller-supplied first line, three fixed text lines and an
 * OK button, stacked vertically and centred. The constructor builds, sizes, positions and shows
 * the dialog, so callers only need to construct it. Pressing OK hides the dialog and ends the
 * whole JVM. getPreferredSize sets the size that pack uses, and main runs the dialog on its own as
 * a non-modal window whose close box also exits.
 */
package intuitive.ide.ibm;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

public class VAgeJ2About extends JDialog implements ActionListener
{
	public VAgeJ2About(Frame f,String name,boolean modal)
	{
		// The dialog title is fixed here; the name argument only fills the first label. When modal
		// is true, the setVisible call at the end blocks inside this constructor until the dialog
		// is hidden.
		super(f,"OptimizeIt",modal);

		// A Y_AXIS BoxLayout stacks children top to bottom and respects each maximum size, so
		// every label and the button set one. alignmentX 0.5 centres each child horizontally.
		BoxLayout layout = new BoxLayout(this.getContentPane(),BoxLayout.Y_AXIS);
                getContentPane().setLayout(layout);

                setResizable(false);

		this.getContentPane().setBackground(Color.lightGray);

		JLabel l10 = new JLabel();
		JLabel l11 = new JLabel();
		JLabel l12 = new JLabel();
		JLabel l13 = new JLabel();

		JButton okButton = new JButton();

		l10.setHorizontalAlignment(JLabel.CENTER);
		l10.setText(name);
		l10.setMaximumSize(new Dimension(280, 24));
		// Style 0 is Font.PLAIN; the last label and the button use 1, Font.BOLD.
		l10.setFont(new Font("Dialog", 0, 12));
		l10.setForeground(Color.black);
                l10.setAlignmentX((float)0.5);
		getContentPane().add(l10);
		
		l11.setHorizontalAlignment(JLabel.CENTER);
		l11.setText("(c) 2000 Example Vendor Corp.");
		l11.setMaximumSize(new Dimension(180, 24));
		l11.setFont(new Font("Dialog", 0, 12));
		l11.setForeground(Color.black);
		l11.setAlignmentX((float)0.5);
		getContentPane().add(l11);		

		l12.setHorizontalAlignment(JLabel.CENTER);
		l12.setText("All rights reserved");
		l12.setMaximumSize(new Dimension(180, 24));
		l12.setFont(new Font("Dialog", 0, 12));
		l12.setForeground(Color.black);
		l12.setAlignmentX((float)0.5);
		getContentPane().add(l12);	

		l13.setHorizontalAlignment(JLabel.CENTER);
		l13.setText("www.vendor.example");
		l13.setMaximumSize(new Dimension(180, 24));
		l13.setFont(new Font("Dialog", 1, 12));
		l13.setForeground(Color.black);
		l13.setAlignmentX((float)0.5);
		getContentPane().add(l13);

		// Fixed 17-pixel vertical gap between the text lines and the OK button.
		getContentPane().add(Box.createRigidArea(new Dimension(0,17)));

		okButton.setText("OK");
		okButton.setAlignmentX((float)0.5);
		okButton.setFont(new Font("Dialog",1,11));
		// The OK button is the only component that registers this listener, so actionPerformed
		// runs only when OK is pressed.
		okButton.addActionListener(this);
		okButton.setMaximumSize(new Dimension(65,23));
		getContentPane().add(okButton);

		centerOnScreen();
		// pack takes the window size from the overridden getPreferredSize rather than from the
		// stacked children.
		pack();	
		setVisible(true);

	}

	public void actionPerformed(ActionEvent actionEvent)
	{
  		// Every action event ends the process after hiding the dialog, so OK never returns control
  		// to a caller.
  		hide();
		System.exit(0);
	}

        public Dimension getPreferredSize()
        {
                Insets insets = getInsets();
                // Width is 280 plus the left and right insets, and height is 150 plus the top and
                // bottom insets. For example, insets of 23 on top and 4 elsewhere give 288 by 177.
                return new Dimension( insets.left + insets.right + 280, 150 + getInsets().top + getInsets().bottom );
        }

	protected void centerOnScreen()
	{
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension s = this.getSize();
		// Centres the window using its current size. For example, a 288 by 177 window on a 1024 by
		// 768 screen is placed at (368, 295), because integer division drops the half pixel.
		this.setLocation((d.width - s.width)/2 , (d.height - s.height)/2);
        }



public static void main(String[] args) {


        
        // A null owner and modal set to false let the constructor return right after showing the
        // dialog.
        VAgeJ2About p = new VAgeJ2About(null,"OptimizeIt plugin for VisualAge 2.0, 3.0 and 3.5",false);
	
	// Closing the window also exits, just as pressing OK does.
	p.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {					
				System.exit(0);
			}
		});

	p.show();
}
}
