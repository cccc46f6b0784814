/*
 * Dialog that wraps the shared options panel from Options and adds OK and Cancel buttons. OK hides
 * the dialog, commits the panel into Options.currentValues and has the first plugin instance send
 * the parameters to the Controller. Cancel hides it and reloads the controls from the stored
 * values, discarding edits. A BasePlugin must already exist before OK is pressed, since OK goes
 * through BasePlugin.theInstance.
 */
package intuitive.ide.option12;

import intuitive.remote.Controller;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class OptionsDialog extends JDialog implements ActionListener {
    JButton ok, cancel;
    
    public OptionsDialog(Frame frame, boolean modal) {
        super(frame, "OptimizeIt Options", modal);
        getContentPane().setLayout(new BorderLayout());
        
        setResizable(false);

        getContentPane().setBackground(Color.lightGray);
        JPanel p = new JPanel();
        p.setBackground(Color.lightGray);
        p.setLayout(new BorderLayout());
        getContentPane().add("Center", p);
        p.setBorder(new EmptyBorder(0, 3, 0, 3));
        JPanel horizPadding = new JPanel();
        horizPadding.setLayout(new FlowLayout(FlowLayout.RIGHT));
        horizPadding.add(ok = new JButton("OK"));
        ok.setFont(new Font("Dialog", Font.PLAIN, 11));
        ok.addActionListener(this);
        horizPadding.add(cancel = new JButton("Cancel"));
        cancel.setFont(new Font("Dialog", Font.PLAIN, 11));
        cancel.addActionListener(this);
        ok.setPreferredSize(new Dimension(70, 23));
        cancel.setPreferredSize(new Dimension(70, 23));
        // optionsPanel returns one cached panel. Adding it here removes it from any container that
        // held it before, as Swing allows only one parent.
        p.add("Center", Options.optionsPanel());
        p.add("South", horizPadding);
        validate();
        pack();
        centerOnScreen();
    }

    public Dimension getPreferredSize() {
        // The width is fixed at 340. A height of 240 plus the vertical insets leaves room for the
        // 190-pixel options panel and the button row.
        return new Dimension(340, 240 + getInsets().top + getInsets().bottom);
    }

    protected void centerOnScreen () {
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension w = getSize();
        
        setLocation((d.width - w.width) / 2, (d.height - w.height) / 2);
    }

    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == ok) {
            setVisible(false);
            Options.commit();
            // SET_PARAMS sends the project name and parameters(), which commits again, so the
            // values just written are the ones sent.
            BasePlugin.theInstance.performCommand(Controller.SET_PARAMS, null);
        } else if (source == cancel) {
            setVisible(false);
            // Nothing was committed, so reloading the controls from the stored map throws away the
            // unsaved edits.
            Options.setValues(Options.currentValues);
        }
    }
}
