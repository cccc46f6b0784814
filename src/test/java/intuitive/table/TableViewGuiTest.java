/*
 * The test class is itself the table's data source, five fixed names in one column, and its
 * target, recording each command it receives. showTable builds the table, header and scroll group
 * on the UI thread and returns only once the renderer has drawn all five names. The test then
 * clicks a row at the screen point onScreen computes, waits for the selection and its command, and
 * reads screen pixels to check the colors. waitFor runs every check on the UI thread, and
 * hideWindow disposes the AWT frame after each test.
 */
package intuitive.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import intuitive.optit.StringRenderer;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import netscape.application.AWTCompatibility;
import netscape.application.Color;
import netscape.application.ExternalWindow;
import netscape.application.Graphics;
import netscape.application.Point;
import netscape.application.Range;
import netscape.application.Rect;
import netscape.application.Size;
import netscape.application.Target;
import netscape.application.View;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * A TableView with a header in a TableScrollGroup, shown in an ExternalWindow: it draws its rows
 * through its column's renderer and a real mouse click (java.awt.Robot) selects a row, paints it in
 * the selection color and sends the table's command. Needs a display (run under xvfb-run -a).
 */
public class TableViewGuiTest implements TableViewDataSource, Target {
    static final String[] NAMES = {"alpha", "beta", "gamma", "delta", "epsilon"};

    @Rule
    public Timeout timeout = Timeout.seconds(60);

    ExternalWindow window;
    TableView table;
    /**
     * Written by the renderer on the UI thread and read by the test thread in the first assertion,
     * hence synchronized.
     */
    final Set<String> drawn = Collections.synchronizedSet(new HashSet<String>());
    final List<String> commands = Collections.synchronizedList(new ArrayList<String>());

    public int rowCount(TableView source) {
        return NAMES.length;
    }

    /**
     * The identifier is ignored: each row's single column shows NAMES[row].
     */
    public Object dataForRow(TableView source, int row, Object identifier) {
        return NAMES[row];
    }

    public void performCommand(String command, Object data) {
        // A command from the table is recorded bare; from anything else the sender is appended, so
        // the check for plain "selectionChanged" fails if another object sent it.
        commands.add(command + (data == table ? "" : " from " + data));
    }

    @Before
    public void showTable() throws Exception {
        // Without a display the test is skipped rather than failed.
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                table = new TableView(0, 0, 0, 0);
                // Dark blue 0,0,128, which the pixel check later accepts as blue above 100 with
                // red and green below 60.
                table.setSelectionColor(new Color(0, 0, 128));
                table.addColumn(new Column("name", new StringRenderer() {
                    public void renderObject(Graphics g, Object obj, Rect r, View v, boolean selected) {
                        // The text is recorded before drawing, so drawn reaching five entries
                        // means every row was rendered.
                        drawn.add(stringForObject(obj));
                        super.renderObject(g, obj, r, v, selected);
                    }
                }));
                TableHeader header = new TableHeader();
                header.setTable(table);
                table.setHeader(header);
                table.setDataSource(TableViewGuiTest.this);
                table.setTarget(TableViewGuiTest.this);
                table.setCommand("selectionChanged");

                TableScrollGroup group = new TableScrollGroup(10, 10, 200, 150);
                group.setVertScrollBarDisplay(2);
                group.setHorizScrollBarDisplay(0);
                group.setContentView(table);
                group.setHeader(header);
                table.sizeToMinSize();

                window = new ExternalWindow();
                // A 220 by 170 content area holds the group at 10,10 of size 200 by 150 with 10
                // pixels to spare each side; the returned size adds the window's frame.
                Size size = window.windowSizeForContentSize(220, 170);
                window.setBounds(0, 0, size.width, size.height);
                window.rootView().addSubview(group);
                window.show();
            }
        });
        // Setup ends only after painting, so the test never clicks on an undrawn table.
        waitFor("the five rows drawn", new Check() {
            public boolean done() {
                return drawn.size() == NAMES.length;
            }
        });
    }

    @After
    public void hideWindow() throws Exception {
        // window is still null when the display assumption skipped the test before it was created.
        if (window != null) {
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    window.hide();
                    // Disposing the AWT frame behind the root view releases its native window,
                    // which hide alone leaves in place.
                    AWTCompatibility.awtFrameForRootView(window.rootView()).dispose();
                }
            });
        }
    }

    @Test
    public void drawsRowsAndSelectsTheClickedRow() throws Exception {
        assertEquals(new HashSet<String>(Arrays.asList(NAMES)), drawn);
        // -1 means no row is selected before the click.
        assertEquals(-1, table.selectedRow());

        // Both screen points are taken before any click changes the table.
        final java.awt.Point row2 = onScreen(2);
        final java.awt.Point row1 = onScreen(1);
        final Robot robot = new Robot();
        robot.mouseMove(row2.x, row2.y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        waitFor("row 2 selected and the command sent", new Check() {
            public boolean done() {
                return table.selectedRow() == 2 && commands.size() == 1;
            }
        });
        assertEquals("selectionChanged", commands.get(0));

        // The mouse is moved off the sampled rows before reading their colors.
        robot.mouseMove(row2.x + 150, row2.y + 100);
        waitFor("row 2 painted in the selection color, row 1 not", new Check() {
            public boolean done() {
                java.awt.Color selected = robot.getPixelColor(row2.x, row2.y);
                java.awt.Color other = robot.getPixelColor(row1.x, row1.y);
                // The selected row must read close to the dark blue, and row 1 close to white,
                // above 200 in each channel.
                return selected.getBlue() > 100 && selected.getRed() < 60 && selected.getGreen() < 60
                    && other.getRed() > 200 && other.getGreen() > 200 && other.getBlue() > 200;
            }
        });
    }

    /** A point of the row's cell right of its text, in screen coordinates. */
    java.awt.Point onScreen(final int row) throws Exception {
        final java.awt.Point[] result = new java.awt.Point[1];
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                // Range(row, 1) covers just that row; the point is 20 pixels left of the cell's
                // right edge and 1 below its middle, e.g. x 0, width 200, y 32, height 16 gives
                // (180, 41), away from the text on the left.
                Rect cell = table.rectForRows(new Range(row, 1));
                Point p = table.convertPointToView(window.rootView(),
                    new Point(cell.x + cell.width - 20, cell.y + cell.height / 2 + 1));
                Frame frame = AWTCompatibility.awtFrameForRootView(window.rootView());
                java.awt.Point origin = frame.getLocationOnScreen();
                Insets insets = frame.getInsets();
                // Root view coordinates start inside the frame's insets, so the screen point is
                // the frame origin plus the insets plus the converted point.
                result[0] = new java.awt.Point(origin.x + insets.left + p.x, origin.y + insets.top + p.y);
            }
        });
        return result[0];
    }

    interface Check {
        boolean done();
    }

    /** Checks on the UI thread every 50 ms, for at most 10 seconds. */
    static void waitFor(String what, final Check check) throws Exception {
        // A 10 second deadline; the check always runs at least once, and after the deadline the
        // next false check fails the assertion.
        long end = System.currentTimeMillis() + 10000;
        final boolean[] done = new boolean[1];
        while (true) {
            // The check runs on the UI thread, so it reads the table and the window while no
            // painting or event handling is running.
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    done[0] = check.done();
                }
            });
            if (done[0]) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
