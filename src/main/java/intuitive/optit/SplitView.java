/*
 * Splits its area into a top and a bottom subview separated by a drag band resizeHeight pixels
 * tall. The two setters clamp one pane's height and give the rest to the other, so topHeight, the
 * band and bottomHeight add up to the view height. layout places both views from those heights and
 * saves the bottom pane's percentage in the application preferences. The first resize to a
 * positive height applies a pending initial ratio, and later height changes keep the panes'
 * proportions. Pressing near the band starts a drag that moves only the band until mouse up lays
 * the views out.
 */
package intuitive.optit;

import netscape.application.Application;
import netscape.application.Color;
import netscape.application.Graphics;
import netscape.application.MouseEvent;
import netscape.application.Rect;
import netscape.application.View;

public class SplitView extends View {
	View topView;
	View bottomView;
	
	/**
	 * Pixels between the two panes; it is subtracted from the view height before the panes are
	 * sized.
	 */
	int resizeHeight = 5;
	
	/**
	 * After either height setter returns, topHeight + resizeHeight + bottomHeight equals the view
	 * height.
	 */
	int topHeight;
	int bottomHeight;
	
	/**
	 * Set from a mouse down on the band until mouse up; while set, drawSubviews paints the band
	 * dark gray.
	 */
	boolean highlight = false;
	
	/**
	 * Distance from the band top to the press point, so the band keeps the same spot under the
	 * pointer while dragging.
	 */
	int yOffset;
	
	/**
	 * Bounds on the pane chosen by limitOnBottomView; the default maxLimit puts no upper bound.
	 */
	int minLimit;
	int maxLimit = Integer.MAX_VALUE;
	boolean limitOnBottomView = true;
	
	/**
	 * Bottom pane percentage applied at the next didSizeBy with a positive height, while
	 * initialRatioSet is true.
	 */
	int initialRatio = 50;
	boolean initialRatioSet = true;

	/**
	 * Preference key for the ratio; while it is null, archiveRatio writes nothing.
	 */
	String archiveString;

	public static final int MIN_HEIGHT = 2;
	
	public SplitView(int x, int y, int width, int height) {
		super(x, y, width, height);
	}

	/**
	 * Keeps the key and, if a stored value exists, makes it the pending initial ratio; a
	 * non-numeric value throws NumberFormatException from Integer.parseInt.
	 */
	public void setArchiveRatioWithString(String s) { archiveString =  s;
		String value = (String) ((OptIt) Application.application()).preferences().valueForKey(s);
		if (value != null) {
			setInitialRatio(Integer.parseInt(value));
		}
	}

	/**
	 * Writes only when a key is set, both panes exist and the view is in a hierarchy, so layouts
	 * done before attaching leave the stored value alone.
	 */
	public void archiveRatio() {
		if (archiveString == null || bottomView == null || topView == null || !isInViewHierarchy()) return;
		// Nearest whole percent of the bottom share of the usable height, e.g. height 205, band 5,
		// bottom 60 gives 60 / 200 * 100 = 30.
		int value = (int) Math.rint(
			((double) bottomView.height() / (double) (localBounds().height - resizeHeight))
			* 100);
		((OptIt) Application.application()).preferences().setKeyValue(archiveString, String.valueOf(value));
	}
	
	public View getTopView() { return topView; }
	public View getBottomView() { return bottomView; }

	/**
	 * Does nothing until both panes are set. The bottom pane starts at topHeight + resizeHeight,
	 * leaving the band uncovered, and each layout also rewrites the stored ratio.
	 */
	public void layout() {
		if (topView == null || bottomView == null) return;
		Rect frame = localBounds();
		Rect rect = new Rect();
		
		rect.x = 0;
		rect.y = 0;
		rect.height = topHeight;
		rect.width = frame.width;

		topView.setBounds(rect);

		rect.y += resizeHeight + topHeight;
		rect.height = bottomHeight;
		
		bottomView.setBounds(rect);
		
		setDirty(true);
		
		archiveRatio();
	}
	
	// The limits are always applied to the bottom view, whatever the argument
	public void setLimitOnBottomView(boolean b) {
		limitOnBottomView = true;
	}
	public boolean limitOnBottomView() { return limitOnBottomView; }
	
	public void setMinLimit(int i) { minLimit = i; }
	public void setMaxLimit(int i) { maxLimit = i; }
	
	public int minLimit() { return minLimit; }
	public int maxLimit() { return maxLimit; }	
	
	/**
	 * First positive size: height 205, band 5, ratio 30 gives bottom floor(200 * 0.3) = 60, top
	 * 140. A width-only change just lays out. A height change to 210 scales bottom to 63 and top
	 * to 147, then sets the smaller pane, so top becomes 210 - 5 - 63 = 142.
	 */
	public void didSizeBy(int dw, int dh) {
		int oldHeight = localBounds().height;
		super.didSizeBy(dw, dh);
		if (initialRatioSet && localBounds().height > 0) {
			initialRatioSet = false;
			setBottomViewHeight((int) Math.floor((localBounds().height - resizeHeight) * ((double) initialRatio) * 0.01), true);
		} else {
			if (dh == 0) {
				layout();
			} else {
				double bottomRatio = (double) bottomHeight / (double) (bottomHeight + topHeight);
				double topRatio = (double) topHeight / (double) (bottomHeight + topHeight);
			
				int newBottomHeight = (int) Math.rint(localBounds().height * bottomRatio);
				int newTopHeight = (int) Math.rint(localBounds().height * topRatio);
				
				if (newBottomHeight < SplitView.MIN_HEIGHT) {
					setBottomViewHeight(SplitView.MIN_HEIGHT, true);
				} else if (newTopHeight < SplitView.MIN_HEIGHT) {
					setTopViewHeight(SplitView.MIN_HEIGHT, true);
				} else if (newBottomHeight < newTopHeight) {
					setBottomViewHeight(newBottomHeight, true);
				} else {
					setTopViewHeight(newTopHeight, true);
				}
			}
		}
	}
	
	/**
	 * Removes any previous top view first; layout waits until the bottom view is also set.
	 */
	public void setTopView(View v) {
		if (topView != null) {
			topView.removeFromSuperview();
		}
		topView = v;
		addSubview(topView);
		layout();
	}

	public void setBottomView(View v) {
		if (bottomView != null) {
			bottomView.removeFromSuperview();
		}
		bottomView = v;
		addSubview(bottomView);
		layout();
	}

	/**
	 * Reapplies the current top height so the bottom pane absorbs the change in band height.
	 */
	public void setResizeRegionHeight(int height) {
		resizeHeight = height; 
		setTopViewHeight(topHeight, true);
	}
	
	public int resizeHeight() { return resizeHeight; }

	/**
	 * Clamps in order: MIN_HEIGHT, the limits when the top pane is limited, then the usable
	 * height. With bottom limits, height 205, band 5, maxLimit 50, a request of 100 leaves bottom
	 * 100, clamped to 50, so top ends at 150.
	 */
	public void setTopViewHeight(int h, boolean doLayout) {
		Rect rect = localBounds();
		if (h < MIN_HEIGHT) h = MIN_HEIGHT;
		
		if (!limitOnBottomView) {
			if (h < minLimit) h = minLimit;
			else if (h > maxLimit) h = maxLimit;
		}
			
		if (h > rect.height - resizeHeight) h = rect.height - resizeHeight;

		topHeight = h;
		if (limitOnBottomView) {
			setBottomViewHeight(rect.height - resizeHeight - topHeight, false);
		} else {
			bottomHeight = rect.height - resizeHeight - topHeight;
		}
		if (doLayout) layout();
	}
	
	/**
	 * Mirror of setTopViewHeight, with the limits applied here when limitOnBottomView is true.
	 */
	public void setBottomViewHeight(int h, boolean doLayout) {
		Rect rect = localBounds();
		if (h < MIN_HEIGHT) h = MIN_HEIGHT;
		
		if (limitOnBottomView) {
			if (h < minLimit) h = minLimit;
			else if (h > maxLimit) h = maxLimit;
		}
			
		if (h > rect.height - resizeHeight) h = rect.height - resizeHeight;

		bottomHeight = h;
		if (!limitOnBottomView) {
			setTopViewHeight(rect.height - resizeHeight - bottomHeight, false);
		} else {
			topHeight = rect.height - resizeHeight - bottomHeight;
		}
		if (doLayout) layout();
	}
	
	/**
	 * The band at y = topHeight across the full width; also the cursor region.
	 */
	public Rect resizeRect() {
		Rect rect = new Rect();
		rect.x = 0;
		rect.y = topHeight;
		rect.width = localBounds().width;
		rect.height = resizeHeight;
		return rect;
	}

	/**
	 * The hit area reaches 2 pixels above and below the band; only a press inside it returns true
	 * and starts a drag.
	 */
	public boolean mouseDown(MouseEvent event) {
		Rect resize = resizeRect();
		Rect featured = new Rect(resize);
		featured.y -= 2;
		featured.height += 4;
		if (featured.contains(event.x, event.y)) {
			highlight = true;
			yOffset = event.y - resize.y;
			addDirtyRect(resize);
			return true;
		}
		return false;
	}
	
	/**
	 * Dirties the old and new band positions and changes heights without layout, so the panes keep
	 * their bounds until mouse up.
	 */
	public void mouseDragged(MouseEvent event) {
		addDirtyRect(resizeRect());
		setTopViewHeight(event.y - yOffset, false);
		addDirtyRect(resizeRect());
	}
	
	/**
	 * Laying out here also stores the new ratio.
	 */
	public void mouseUp(MouseEvent event) {
		highlight = false;
		addDirtyRect(resizeRect());
		layout();
	}

	/**
	 * Paints the band after the subviews, and only the part inside the clip.
	 */
	public void drawSubviews(Graphics g) {
		super.drawSubviews(g);
		if (highlight) {
			Rect rect = resizeRect();
			rect.intersectWith(g.clipRect());
			if (rect.width != 0 && rect.height != 0) {
				g.setColor(Color.darkGray);
				g.fillRect(rect);
			}
		}
	}

	public int cursorForPoint(int x, int y) {
		if (resizeRect().contains(x, y))
			return 8; // vertical resize cursor
		return super.cursorForPoint(x, y);
	}
	
	/**
	 * The ratio is the bottom pane's percent of the height minus the band.
	 */
	public void setInitialRatio(int ratio) {
		initialRatio = ratio;
		initialRatioSet = true;
	}

}
