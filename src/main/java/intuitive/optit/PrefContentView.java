/*
 * Holds one PreferencesView at a time. setPrefView commits and removes the previous panel before
 * adding the new one. layout then either stretches a resizable panel to fill this view or centers
 * a fixed-size one, and it runs again after every resize.
 */
package intuitive.optit;

import netscape.application.Rect;
import netscape.application.View;

/**
 * A place for preferences panels to live.
 */

class PrefContentView extends View {
    PreferencesView contentView;

    public PrefContentView(Rect bounds) {
        setBounds(bounds);
    }

    public void setPrefView(PreferencesView view) {
        // The outgoing panel is committed before removal so that its edits are kept; passing null
        // only clears the view.
        if (contentView != null) {
            // remove current contents
            contentView.commit();
            contentView.removeFromSuperview();
        }
        if (view != null) {
            addSubview(view);
        }
        contentView = view;

        if (contentView != null) {
            // Subviews are resized automatically only for resizable panels, so fixed-size ones
            // keep their own size.
            if (contentView.isResizable()) {
                setAutoResizeSubviews(true);
            } else {
                setAutoResizeSubviews(false);
            }
            layout();
        }
    }

    public PreferencesView prefView() {
        return contentView;
    }
    
    public void layout() {
        if (contentView != null) {
            if (contentView.isResizable()) {
                // it'll take care of it for itself
                contentView.setBounds(0, 0, width(), height());
            } else {
                // center it
                contentView.moveTo((width() - contentView.width()) / 2,
                                   (height() - contentView.height()) / 2);
            }
        }
    }

    public void didSizeBy(int dw, int dh) {
        super.didSizeBy(dw, dh);
        layout();
    }
}
