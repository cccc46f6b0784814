/*
 * Divides this view's width between a left and a right subview, separated by a draggable divider
 * strip resizeWidth pixels wide. The width setters keep leftWidth + resizeWidth + rightWidth equal
 * to the view's width, and then layout() moves the subviews to match. The first resize with a
 * positive width applies a pending percentage ratio, and later resizes rescale both sides. A
 * divider drag runs mouseDown, mouseDragged and mouseUp in turn, changing only the stored widths
 * until mouseUp lays out. Each layout writes the right side's percentage to the application
 * preferences once an archive key has been set.
 */
package intuitive.optit;

import netscape.application.Application;
import netscape.application.Color;
import netscape.application.Graphics;
import netscape.application.MouseEvent;
import netscape.application.Rect;
import netscape.application.View;

public class HorizSplitView extends View {

    View leftView;
    View rightView;
    int resizeWidth = 5;
    int leftWidth;
    int rightWidth;
    boolean highlight = false;
    /**
     * Distance from the divider's left edge to the pointer at mouse down, so a drag keeps the grab
     * point under the pointer.
     */
    int xOffset;
    /**
     * Bounds applied to whichever side limitOnRightView selects, together with maxLimit.
     */
    int minLimit;
    int maxLimit = Integer.MAX_VALUE;
    boolean limitOnRightView = true;
    /**
     * Percentage of the space beside the divider that the right view gets on the first sizing.
     */
    int initialRatio = 50;
    /**
     * While true, the next didSizeBy with a positive width applies initialRatio instead of
     * rescaling the current widths.
     */
    boolean initialRatioSet = true;
    /**
     * Preference key for the archived ratio; while it is null, nothing is archived.
     */
    String archiveString;
    public final static int MIN_WIDTH = 2;

    public HorizSplitView(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    /**
     * The saved percentage only becomes the pending initial ratio, so it takes effect on the next
     * didSizeBy. A stored value that isn't a decimal integer makes parseInt throw.
     */
    public void setArchiveRatioWithString(String key) {
        this.archiveString = key;
        String ratio = (String)((OptIt)Application.application())
                        .preferences().valueForKey(key);
       if (ratio != null) {
           int savedRatio = Integer.parseInt(ratio);
           setInitialRatio(savedRatio);
       }
    }

    public void archiveRatio() {
        if (archiveString != null && rightView != null && leftView != null &&
                isInViewHierarchy()) {
            // Right view's share of the space beside the divider, as the nearest whole percentage.
            // A 300-pixel right view in a 605-wide split gives 300/600*100 = 50.
            int ratio = (int)Math.rint((rightView.width()/
                               (double)(localBounds().width-resizeWidth))*100);
            ((OptIt)Application.application()).preferences().setKeyValue(
                                             archiveString, String.valueOf(ratio));
        }
    }

    /**
     * Uses the stored widths as they are, so a width setter must have run first. For example,
     * leftWidth 200 and resizeWidth 5 put the right view at x 205. Both subviews take the full
     * height.
     */
    public void layout() {
        if (leftView != null && rightView != null) {
            Rect bounds = localBounds();
            Rect viewBounds = new Rect();
            viewBounds.x = 0;
            viewBounds.y = 0;
            viewBounds.width = leftWidth;
            viewBounds.height = bounds.height;
            leftView.setBounds(viewBounds);
            viewBounds.x += resizeWidth + leftWidth;
            viewBounds.width = rightWidth;
            rightView.setBounds(viewBounds);
            setDirty(true);
            // Every layout also refreshes the archived ratio.
            archiveRatio();
        }
    }

    public void setLimitOnRightView(boolean onRightView) {
        onRightView = true;
        limitOnRightView = onRightView;
    }

    public boolean limitOnRightView() {
        return limitOnRightView;
    }

    public void setMinLimit(int minimum) {
        minLimit = minimum;
    }

    public void setMaxLimit(int maximum) {
        maxLimit = maximum;
    }

    public int minLimit() {
        return minLimit;
    }

    public int maxLimit() {
        return maxLimit;
    }

    public void didSizeBy(int width, int height) {
        localBounds();
        super.didSizeBy(width, height);

        // Example: a width of 605 with ratio 50 gives floor(600 * 0.5) = 300 for the right view,
        // and the setter leaves 300 for the left.
        if (initialRatioSet && localBounds().width > 0) {
            initialRatioSet = false;
            int w = (int)Math.floor((localBounds().width - resizeWidth) * initialRatio * 0.01);
            setRightViewWidth(w, true);
        } else if (width != 0) {
            double leftPer = leftWidth/(double)(leftWidth+rightWidth);
            double rightPer = rightWidth/(double)(leftWidth+rightWidth);
            int rWidth = (int) Math.rint(localBounds().width*rightPer);
            int lWidth = (int) Math.rint(localBounds().width*leftPer);
            if (rWidth < MIN_WIDTH) {
                setRightViewWidth(MIN_WIDTH, true);
            } else if (lWidth < MIN_WIDTH) {
                setLeftViewWidth(MIN_WIDTH, true);
            } else if (rWidth < lWidth) {
                setRightViewWidth(rWidth, true);
            } else {
                setLeftViewWidth(lWidth, true);
            }
        } else {
            layout();
        }
    }

    public void setLeftView(View newView) {
        if (leftView != null) {
            leftView.removeFromSuperview();
        }
        leftView = newView;
        addSubview(leftView);
        layout();
    }

    public void setRightView(View newView) {
        if (rightView != null) {
            rightView.removeFromSuperview();
        }
        rightView = newView;
        addSubview(rightView);
        layout();
    }

    /**
     * Keeps the left width, so the right side absorbs the change.
     */
    public void setResizeRegionWidth(int width) {
        resizeWidth = width;
        setLeftViewWidth(leftWidth, true);
    }

    public int resizeWidth() {
        return resizeWidth;
    }

    /**
     * Clamps the width to MIN_WIDTH, then to the limits when they apply to the left, then to the
     * space beside the divider. When the limits apply to the right, the remainder goes through
     * setRightViewWidth, so the right side's limits win and the left is recomputed. In a 605-wide
     * view with minLimit 100, asking for a left width of 550 yields a right width of 100 and a
     * left width of 500. The two setters call each other only in opposite branches of
     * limitOnRightView, so the call never comes back.
     */
    public void setLeftViewWidth(int newWidth, boolean shouldLayout) {
        Rect bounds = localBounds();
        if (newWidth < MIN_WIDTH) {
            newWidth = MIN_WIDTH;
        }
        if (!limitOnRightView) {
            if (newWidth < minLimit) {
                newWidth = minLimit;
            } else if (newWidth > maxLimit) {
                newWidth = maxLimit;
            }
        }
        if (newWidth > bounds.width-resizeWidth) {
            newWidth = bounds.width-resizeWidth;
        }
        leftWidth = newWidth;
        if (limitOnRightView) {
            setRightViewWidth(bounds.width-resizeWidth-leftWidth, false);
        } else {
            rightWidth = bounds.width-resizeWidth-leftWidth;
        }
        if (shouldLayout) {
            layout();
        }
    }

    /**
     * Mirror of setLeftViewWidth, with the roles of the two sides swapped.
     */
    public void setRightViewWidth(int newWidth, boolean shouldLayout) {
        Rect bounds = localBounds();
        if (newWidth < MIN_WIDTH) {
            newWidth = MIN_WIDTH;
        }
        if (limitOnRightView) {
            if (newWidth < minLimit) {
                newWidth = minLimit;
            } else if (newWidth > maxLimit) {
                newWidth = maxLimit;
            }
        }
        if (newWidth > bounds.width-resizeWidth) {
            newWidth = bounds.width-resizeWidth;
        }
        rightWidth = newWidth;

        if (!limitOnRightView) {
            setLeftViewWidth(bounds.width-resizeWidth-rightWidth, false);
        } else {
            leftWidth = bounds.width-resizeWidth-rightWidth;
        }
        if (shouldLayout) {
            layout();
        }
    }

    /**
     * Divider strip in local coordinates, starting right after the left view.
     */
    public Rect resizeRect() {
        Rect bounds = new Rect();
        Rect localBounds = localBounds();
        bounds.x = leftWidth;
        bounds.y = localBounds.y;
        bounds.width = resizeWidth;
        bounds.height = localBounds.height;
        return bounds;
    }

    /**
     * The hit area reaches 2 pixels past each side of the divider. Returning true lets this view
     * receive the drag and the release.
     */
    public boolean mouseDown(MouseEvent event) {
        Rect rect = resizeRect();
        Rect expandRect = new Rect(rect);
        expandRect.x -= 2;
        expandRect.width += 4;
        if (expandRect.contains(event.x, event.y)) {
            highlight = true;
            xOffset = event.x - rect.x;
            addDirtyRect(rect);
            return true;
        }
        return false;
    }

    /**
     * Marks the divider's old and new positions dirty but defers layout, so only the strip redraws
     * during the drag; mouseUp then moves the subviews.
     */
    public void mouseDragged(MouseEvent event) {
        addDirtyRect(resizeRect());
        setLeftViewWidth(event.x-xOffset, false);
        addDirtyRect(resizeRect());
    }

    public void mouseUp(MouseEvent event) {
        highlight = false;
        addDirtyRect(resizeRect());
        layout();
    }

    /**
     * Draws the highlight after the subviews so it lies on top, limited to the current clip area.
     */
    public void drawSubviews(Graphics gc) {
        super.drawSubviews(gc);
        if (highlight) {
            Rect rect = resizeRect();
            rect.intersectWith(gc.clipRect());
            if (rect.width != 0  && rect.height != 0) {
                gc.setColor(Color.darkGray);
                gc.fillRect(rect);
            }
        }
    }

    public int cursorForPoint(int x, int y) {
        if (resizeRect().contains(x,y)) {
            // Horizontal resize cursor
            return 11;
        } else {
            return super.cursorForPoint(x,y);
        }
    }

    public void setInitialRatio(int ratio) {
        initialRatio = ratio;
        initialRatioSet = true;
    }

}
