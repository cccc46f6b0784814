/*
 * Embeds a View inside text as an attachment. The text layout takes its size from the view, or
 * zero width and height when no view is set, and drawing only moves the view to the rectangle the
 * layout assigns, so the view renders itself.
 */
package intuitive.optit;

import netscape.application.Graphics;
import netscape.application.Rect;
import netscape.application.TextAttachment;
import netscape.application.View;

public class ViewAttachment extends TextAttachment {
    private View view;

    public ViewAttachment() {
        view = null;
    }

    public ViewAttachment(View newView) {
        view = newView;
    }

    public void setView(View newView) {
        view = newView;
    }

    public View view() {
        return view;
    }

    public int width() {
        return view != null ? view.width() : 0;
    }

    public int height() {
        return view != null ? view.height() : 0;
    }

    public void drawInRect(Graphics g, Rect rect) {
        if (g == null || rect == null)
            return;
        if (view != null)
            view.setBounds(rect);
    }
}
