/*
 * Wraps the shared options panel from Options in a dialog with OK and Cancel buttons. OK hides the
 * dialog, commits the widget state into Options.currentValues and sends it to the shared plugin as
 * a set-parameters command. Cancel hides the dialog and reloads the widgets from the stored
 * values, discarding edits.
 */
package intuitive.ide.option11;

import com.sun.java.swing.JButton;
import com.sun.java.swing.JDialog;
import com.sun.java.swing.JPanel;
import com.sun.java.swing.border.EmptyBorder;

import intuitive.remote.Controller;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class OptionsDialog extends JDialog implements ActionListener {

    JButton ok;
    JButton cancel;

    public OptionsDialog(Frame f, boolean b) {
        super(f, "OptimizeIt Options", b);
        getContentPane().setLayout(new BorderLayout());
        setResizable(false);
        getContentPane().setBackground(java.awt.Color.lightGray);

        JPanel bottom = new JPanel();
        bottom.setBackground(java.awt.Color.lightGray);
        bottom.setLayout(new BorderLayout());
        getContentPane().add("Center", bottom);
        bottom.setBorder(new EmptyBorder(0,3,0,3));
        JPanel buttonPanel = new JPanel();
	buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
	buttonPanel.add(ok = new JButton("OK"));
	ok.setFont(new java.awt.Font("Dialog", 0, 11));
	ok.addActionListener(this);
	buttonPanel.add(cancel = new JButton("Cancel"));
	cancel.setFont(new java.awt.Font("Dialog", 0, 11));
	cancel.addActionListener(this);
	ok.setPreferredSize(new Dimension(65, 23));
	cancel.setPreferredSize(new Dimension(65, 23));
	// The panel is shared, so unsaved edits stay in its widgets until they are committed or
	// reverted.
	bottom.add("Center", Options.optionsPanel());
	bottom.add("South", buttonPanel);
        validate();
        // pack must run before centering because centerOnScreen reads the packed size.
        pack();
        centerOnScreen();

      }
    
    public Dimension getPreferredSize() {
	// Width is fixed at 340, 10 more than the 330-pixel options panel, with no insets added; only
	// the height of 240 gets the top and bottom insets.
	return new Dimension(340, 240 + getInsets().top + 
			     getInsets().bottom);
      }

    protected void centerOnScreen() {
	Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	Dimension dialogSize = getSize();
	
	setLocation((screenSize.width - dialogSize.width) / 2, 
		    (screenSize.height - dialogSize.height) / 2);

    }

    public void actionPerformed(ActionEvent event) {
        Object obj=event.getSource();
        
        if (obj == ok) {
            setVisible(false);
            // Commit comes before SET_PARAMS because parameters() reads currentValues; a plugin
            // constructor must already have set the shared instance.
            Options.commit();
            BasePlugin.sharedInstance().performCommand(Controller.SET_PARAMS, null);
        } else if (obj == cancel) {
            setVisible(false);
            // Same effect as Options.revert.
            Options.setValues(Options.currentValues);
        }

    }
}
