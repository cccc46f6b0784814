/*
 * Applet that lets the user pick a port and two switches, starts the audit system once, and shows
 * the outcome. init builds every component, and updateStatus swaps between the input form and five
 * status labels according to the static profilerStarted flag. The applet is its own LayoutManager,
 * so layoutContainer places whichever set is currently added. Pressing the button runs
 * actionPerformed, which reads the form through getPortNumber and the two should... methods and
 * passes the values to AuditStarterThread.start. It then records the outcome in the static flags
 * and calls updateStatus again.
 */
package intuitive.applet;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class AuditStarter extends Applet implements LayoutManager, ActionListener
  {
  Label pnLabel;		// "port number:" label
  TextField pnField;		// port number field

  Checkbox disableMemProf;
  Checkbox enableAuditAPI;

  Button startButton;		// press to turn on a profiler

  Label status1;
  Label status2;
  Label status3;
  Label status4;
  Label status5;

  /**
   * Inset in pixels: status labels start margin/2 from each side and margin from the top, and form
   * rows start margin from the left.
   */
  final int margin = 8;		// margin between the border and the status

  /**
   * Static, so the started state and its result outlive this instance; a new applet instance in
   * the same loaded class shows the status labels instead of the form.
   */
  static boolean profilerStarted = false;
  static boolean profilerStartedSuccess = false;
  /**
   * Port shown in the field at startup, and the fallback when the typed port does not parse.
   */
  static int profilerPortNumber = 1470;

  public AuditStarter()
    {
    super();
    }

  public void init()
    {
    setBackground(Color.lightGray);

    // Children are placed by layoutContainer below, not by a stock layout.
    setLayout(this);

    pnLabel = new Label("Port number:", Label.LEFT);
    pnField = new TextField(String.valueOf(profilerPortNumber));

    disableMemProf = new Checkbox("Disable memory profiler");
    enableAuditAPI = new Checkbox("Enable audit API");

    startButton = new Button("Start audit system");
    startButton.addActionListener(this);

    status1 = new Label("", Label.CENTER);
    status1.setFont(new Font("Helvetica", Font.BOLD, 14));
    status2 = new Label("", Label.LEFT);
    status3 = new Label("", Label.LEFT);
    status4 = new Label("", Label.LEFT);
    status5 = new Label("", Label.LEFT);

    // Adds either the form or the status labels; every component must exist before this call
    // because layoutContainer touches them.
    updateStatus();
    }

  // Update the UI depending on profiler status & outcome.
  //
  void updateStatus()
    {
    // Everything is removed first so a repeat call never adds a component twice; AWT remove does
    // nothing for a component that is not a child.
    remove(status1);
    remove(status2);
    remove(status3);
    remove(status4);
    remove(status5);

    remove(pnLabel);
    remove(pnField);
    remove(disableMemProf);
    remove(enableAuditAPI);
    remove(startButton);

    if (profilerStarted == true)
      {
      add(status1);
      add(status2);
      add(status3);
      add(status4);
      add(status5);
      }
    else
      {
      add(pnLabel);
      add(pnField);
      add(disableMemProf);
      add(enableAuditAPI);
      add(startButton);
      }

    // The failure text is also written while not started, but the status labels are not added
    // then, so it stays hidden until a start attempt fails.
    if (profilerStartedSuccess == true)
      {
      status1.setText("Profiler running");
      status2.setText("Start OptimizeIt and attach on");
      status3.setText("port " + profilerPortNumber);
      status4.setText("");
      status5.setText("");
      }
    else
      {
      status1.setText("Cannot start profiler");
      status2.setText("Make sure that your PATH includes");
      status3.setText("<OptItDir>\\lib (step 2.2 above).");
      status4.setText("JDK1.2 - make sure that OPTITDIR ");
      status5.setText("is defined in the control panel.");
      }

    // validate runs layoutContainer for the newly added set, and repaint redraws the border.
    invalidate();
    validate();
    repaint();
    }

  // Read the port number entered by the user and return it as an int.
  //
  int getPortNumber()
    {
    String pnStr = pnField.getText();

    try
      {
      // For example "abc" becomes 1470 and the field is rewritten to show it, so the user sees the
      // port actually used.
      profilerPortNumber = Integer.parseInt(pnStr);
      }
    catch (NumberFormatException e)
      {
      profilerPortNumber = 1470;
      }

    pnField.setText(String.valueOf(profilerPortNumber));

    return profilerPortNumber;
    }

  // Tells if the memory profiler should be turned off.
  //
  boolean shouldDisableMemoryProfiler()
    {
    return disableMemProf.getState();
    }

  // Tells if the audit API should be enabled.
  //
  boolean shouldEnableAuditAPI()
    {
    return enableAuditAPI.getState();
    }

  public void actionPerformed(ActionEvent ev)
    {
    AuditStarterThread thread = new AuditStarterThread(getPortNumber(), shouldDisableMemoryProfiler(), shouldEnableAuditAPI());
    // Set before the outcome is known, so the form is replaced by status labels even on failure
    // and the button is no longer shown for another attempt.
    profilerStarted = true;
    profilerStartedSuccess = thread.start();

    updateStatus();
    }

  //
  // --- LayoutManager packet ---
  //

  public void addLayoutComponent(String name, Component comp) {}

  /**
   * Nothing is tracked: layoutContainer reaches the components through fields, not through a
   * registry.
   */
  public void removeLayoutComponent(Component comp) {}

  /**
   * Fixed 200 by 300 size, because layoutContainer uses absolute pixel offsets.
   */
  public Dimension preferredLayoutSize(Container parent)
    {
    return new Dimension(200, 300);
    }

  public Dimension minimumLayoutSize(Container parent)
    {
    return preferredLayoutSize(parent);
    }

  /**
   * Draws a 1-pixel black frame, one fillRect per edge: top, right, left, bottom.
   */
  public void paint(Graphics g)
    {
    Dimension d = getSize();

    g.setColor(Color.black);
    g.fillRect(       0,        0, d.width,      1);
    g.fillRect(d.width-1,       0,       1, d.height);
    g.fillRect(       0,        0,       1, d.height);
    g.fillRect(       0, d.height-1, d.width,      1);
    }

  public void layoutContainer(Container theContainer)
    {
    Point place = new Point();
    Dimension size = theContainer.getSize();

    // A status label has a parent only after updateStatus added the status set, so this tells
    // which set to place.
    if (status1.getParent() != null)
      {
      status1.setBounds(
        margin/2,
        margin,
        size.width-margin,
        status1.getPreferredSize().height);

      // Rows sit 22, 38, 62 and 78 pixels below the top margin; the wider gap before status4
      // separates the second pair of lines. In a 200-pixel container each label is 192 pixels wide
      // starting at x 4.
      status2.setBounds(
        margin/2,
        margin+22,
        size.width-margin,
        status2.getPreferredSize().height);

      status3.setBounds(
        margin/2,
        margin+38,
        size.width-margin,
        status3.getPreferredSize().height);

      status4.setBounds(
        margin/2,
        margin+62,
        size.width-margin,
        status4.getPreferredSize().height);

      status5.setBounds(
        margin/2,
        margin+78,
        size.width-margin,
        status5.getPreferredSize().height);

      return;
      }

    // place works as a cursor: x advances along a row and y moves down by the row spacing.
    place.x = margin;
    place.y = 10;
    pnLabel.setLocation(place.x, place.y);
    Dimension pnLabelSize = pnLabel.getPreferredSize();
    pnLabel.setSize(pnLabelSize.width, pnLabelSize.height);
    // The field starts 2 pixels right of the label's preferred width.
    place.x += pnLabelSize.width + 2;
    pnField.setLocation(place.x, place.y);
    pnField.setSize(pnField.getPreferredSize());

    place.y += 30;
    place.x = margin;
    disableMemProf.setLocation(place.x, place.y);
    disableMemProf.setSize(disableMemProf.getPreferredSize());

    place.y += 20;
    enableAuditAPI.setLocation(place.x, place.y);
    enableAuditAPI.setSize(enableAuditAPI.getPreferredSize());

    place.y += 30;
    Dimension bSize = startButton.getPreferredSize();
    startButton.setSize(bSize.width, bSize.height);
    // Centered horizontally: in a 200-wide container an 80-wide button gets x 60, and its y is 90
    // (10+30+20+30).
    startButton.setLocation((size.width-bSize.width)/2, place.y);
    place.y += 25;
    }

}
