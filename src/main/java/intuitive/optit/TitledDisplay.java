/*
 * A bordered view that puts an 18-pixel title label above a scroll group holding a content view
 * supplied by the caller, with a lowered bezel drawn around both. The layout is the same as the
 * text-only display, except that the content view may be absent. setContentView installs the view
 * in the scroll group but does not lay it out, so its width is set on the next layout(), which
 * each resize triggers.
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
import netscape.application.View;

public class TitledDisplay extends View {
    TextField title;
    ScrollGroup scrollGroup;
	View contentView;
    Border border;

    public TitledDisplay() {
		title = TextField.createLabel("", Font.fontNamed("Helvetica", Font.PLAIN, 12));
        title.setBorder(BezelBorder.raisedButtonBezel());
        addSubview(title);

        scrollGroup = new ScrollGroup();
        scrollGroup.setVertScrollBarDisplay(1);
        scrollGroup.setHorizScrollBarDisplay(0);
        scrollGroup.setAutoResizeSubviews(true);
        scrollGroup.setBackgroundColor(Color.white);
        scrollGroup.setBorder(null);
        addSubview(scrollGroup);
        border = BezelBorder.loweredBezel();
        layout();
    }

    public void layout() {
        Rect bounds = localBounds();
        Rect tmpBounds = new Rect();
        // Shrinks bounds in place to the inside of the bezel, so children sit within the drawn
        // frame.
        border.computeInteriorRect(bounds, bounds);
        tmpBounds.setBounds(bounds);
        tmpBounds.height = 18;
        title.setBounds(tmpBounds);
        tmpBounds.y += 18;
        tmpBounds.height = (bounds.x + bounds.height) - tmpBounds.y;
        scrollGroup.setBounds(tmpBounds);
		// Before setContentView there is no content, and only the title and scroll group are
		// placed.
		if(contentView != null) {
	        // The content is made as wide as the title strip; its origin and height stay under its
	        // own control.
	        contentView.setBounds(contentView.x(), contentView.y(), title.width(),
	                contentView.height());
	        contentView.setDirty(true);
		}
        setDirty(true);
    }

    public void didSizeBy(int dx, int dy) {
        // The superclass resize comes first so that layout() reads the new bounds.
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
        border.drawInRect(graphics, localBounds());
    }

	/**
	 * Call layout(), or resize the display, afterwards to give the new view its width.
	 */
	public void setContentView(View view) {
		contentView = view;
		scrollGroup.setContentView(contentView);
	}
	
	public View contentView() {
		return contentView;
	}

}
