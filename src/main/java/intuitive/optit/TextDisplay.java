/*
 * A bordered view that stacks a fixed 18-pixel title label above a scrolling text area, with a
 * lowered bezel drawn around both. The constructor builds the subviews and lays them out once, and
 * every resize runs layout() again so the title strip and scroll area keep filling the border's
 * interior.
 */
package intuitive.optit;

import netscape.application.BezelBorder;
import netscape.application.Border;
import netscape.application.Color;
import netscape.application.Font;
import netscape.application.Graphics;
import netscape.application.Rect;
import netscape.application.ScrollGroup;
import netscape.application.TextField;
import netscape.application.TextView;
import netscape.application.View;

public class TextDisplay extends View {
    TextField title;
    ScrollGroup scrollGroup;
    TextView textView;
    Border border;

    public TextDisplay() {
        title = TextField.createLabel("",
                Font.fontNamed("Helvetica", Font.PLAIN, 12));
        title.setBorder(BezelBorder.raisedButtonBezel());
        addSubview(title);

        scrollGroup = new ScrollGroup();
        scrollGroup.setVertScrollBarDisplay(1);
        scrollGroup.setHorizScrollBarDisplay(0);
        scrollGroup.setAutoResizeSubviews(true);
        scrollGroup.setBackgroundColor(Color.white);
        scrollGroup.setBorder(null);
        textView = new TextView(0, 0, 0, 0);
        scrollGroup.setContentView(textView);
        addSubview(scrollGroup);
        border = BezelBorder.loweredBezel();
        layout();
    }

    public void layout() {
        Rect bounds = localBounds();
        Rect tmpBounds = new Rect();
        // Passing the same rect twice shrinks bounds in place to the area inside the bezel, so the
        // title and scroll group are placed inside the drawn frame.
        border.computeInteriorRect(bounds, bounds);
        tmpBounds.setBounds(bounds);
        tmpBounds.height = 18;
        title.setBounds(tmpBounds);
        tmpBounds.y += 18;
        tmpBounds.height = (bounds.x + bounds.height) - tmpBounds.y;
        scrollGroup.setBounds(tmpBounds);
        // The text view is kept as wide as the title strip while its own origin and height are
        // left unchanged, so it tracks the display's width on each resize.
        textView.setBounds(textView.x(), textView.y(), title.width(),
                textView.height());
        textView.setDirty(true);
        setDirty(true);
    }

    public void didSizeBy(int dx, int dy) {
        // The superclass runs first so the new size is in place before layout() reads
        // localBounds().
        super.didSizeBy(dx, dy);
        layout();
        setDirty(true);
    }

    public void setTitle(String s) {
        title.setStringValue(s);
    }

    public String title() {
        return title.stringValue();
    }

    public void drawView(Graphics graphics) {
        // Only the frame is painted here; the title and text area draw themselves as subviews.
        border.drawInRect(graphics, localBounds());
    }

    public TextView textView() {
        return textView;
    }

}
