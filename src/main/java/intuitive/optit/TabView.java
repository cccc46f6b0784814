/*
 * Shows a row of fixed-width tabs across the top and, below them inside a bevel border, the view
 * of the selected tab. labels, views and enabled are parallel vectors indexed by tab number.
 * Selecting a tab swaps which view is a subview and sizes it to the area under the tabs and inside
 * the border margins. drawView paints the unselected tabs, then the border, then the selected tab
 * on top of the border line. A press in the tab strip selects the enabled tab under the pointer.
 */
package intuitive.optit;

import netscape.application.Border;
import netscape.application.Color;
import netscape.application.Font;
import netscape.application.Graphics;
import netscape.application.MouseEvent;
import netscape.application.Rect;
import netscape.application.View;
import netscape.util.Vector;

public class TabView extends View {
	Vector labels;
	Vector views;
	/**
	 * Holds Integer 1 for enabled and 0 for disabled, one entry per tab.
	 */
	Vector enabled;
	int tabWidth;
	/**
	 * -1 while no tab is selected.
	 */
	int selectedTab;
	
	Border border;
	
	Font tabFont;
	
	static final Color gray = new Color(130, 132, 130);
	
	static final int tabHeight = 23;
	static final int documentHorizMargin = 0;
	static final int documentVertMargin = 0;
	static final int tabOverlap = 0;
	/**
	 * Size of the tab's corner bevel, and how far a selected tab widens on each side and an
	 * unselected tab drops.
	 */
	static final int tabEdgeSize = 2;
	

	/**
	 * Shared by both constructors.
	 */
	void init() {
		labels = new Vector();
		views = new Vector();
		enabled = new Vector();
		tabWidth = 110;
		selectedTab = -1;
		
		border = new TabViewBorder();
		
		tabFont = new Font("Helvetica", Font.PLAIN, 13);
	}

	public TabView() {
		super();
		init();
	}

	public TabView(int x, int y, int width, int height) {
		super(x, y, width, height);
		init();
	}
	
	public void setTabWidth(int i) { tabWidth = i; }
	public int tabWidth() { return tabWidth; }
	
	/**
	 * The view becomes a subview only when its tab is selected; the first tab added is selected
	 * automatically.
	 */
	public void addTab(String label, View view) {
		labels.addElement(label);
		views.addElement(view);
		enabled.addElement(new Integer(1));
		
		setDirty(true);
		if (selectedTab == -1) {
			setSelectedTab(labels.count() - 1);
		}
	}
	
	/**
	 * Reselecting the current tab does nothing, and a disabled index is ignored. The previous view
	 * is removed before the new one is added and sized.
	 */
	public void setSelectedTab(int index) {
		// Only enabled tabs can be selected
		if (selectedTab != index && ((Integer) enabled.elementAt(index)).intValue() != 0) { 
			if (selectedTab != -1) {
				View view = (View) views.elementAt(selectedTab);
				view.removeFromSuperview();
			}
			View view = (View) views.elementAt(index);
			addSubview(view);
			setDirty(true);
			selectedTab = index;
			validateLayout();
		}
	}
	public int selectedTab() { return selectedTab; }

	/**
	 * Disabling the selected tab leaves it selected, and drawView still draws it as enabled.
	 */
	public void enableTabAtIndex(int index, boolean enable) {
		enabled.setElementAt(new Integer(enable?1:0), index);
		setDirty(true);
	}
	
	public boolean isTabEnabled(int index) {
		Integer integer = (Integer) enabled.elementAt(index);
		if (integer.intValue() == 0) return false;
		return true;
	}
	
	/**
	 * Sizes only the selected view; the others are sized when they are selected.
	 */
	void validateLayout() {
		if (selectedTab != -1) {
			View view = (View) views.elementAt(selectedTab);
			view.setBounds(documentX(), documentY(), documentWidth(), documentHeight());
		}
	}
	
	/**
	 * With border margins 1, 1, 2 and 2, a 300 by 200 view gives the document area x 1, y 24,
	 * width 297 and height 174.
	 */
	int documentX() { return documentHorizMargin + border.leftMargin(); }
	int documentY() { return tabHeight + documentVertMargin + border.topMargin(); }
	int documentWidth() { return width() - (2 * documentHorizMargin + border.leftMargin() + border.rightMargin()); }
	int documentHeight() { return height() - (tabHeight + 2 * documentVertMargin + border.topMargin() + border.bottomMargin()); }
	
	public void drawView(Graphics g) {
		int i, length = views.count();

		for (i = length - 1; i >= 0; i--) {
			if (i != selectedTab) {
				String label = (String) labels.elementAt(i);
				boolean enable = ((Integer) enabled.elementAt(i)).intValue() > 0;
				drawTab(g, i, label, false, enable);
			}
		}
		border.drawInRect(g, 0, tabHeight, width(), height() - tabHeight);
		if (selectedTab != -1) {
			String label = (String) labels.elementAt(selectedTab);
			drawTab(g, selectedTab, label, true, true);
		}
	}
	
	/**
	 * Tests only enabled tabs, and uses the wider rectangle for the selected one. It returns false
	 * in every case.
	 */
	public boolean mouseDown(MouseEvent event) {
		if (event.y < tabHeight) {
			int length = views.count();
			for (int i = 0; i < length; i++) {

				boolean enable = ((Integer) enabled.elementAt(i)).intValue() != 0;
				if (!enable) continue;

				Rect rect = rectForTab(i, (i == selectedTab));				
				if (rect.contains(event.x, event.y)) {
					setSelectedTab(i);
					return false;
				}
			}
		}
		return false;
	}
	
	/**
	 * With tabWidth 110, tab 1 unselected is x 112, y 2, width 110, height 21; selected it is x
	 * 110, y 0, width 114, height 24.
	 */
	Rect rectForTab(int index, boolean selected) {
		Rect rect = new Rect(); 
		rect.x = tabEdgeSize + tabOverlap + tabWidth * index;
		rect.y = 0;
		rect.width = tabWidth;
		rect.height = tabHeight;
		if (selected) {
			rect.height += 1;
			rect.x -= tabEdgeSize;
			rect.width += 2 * tabEdgeSize;
		} else {
			rect.y += tabEdgeSize;
			rect.height -= tabEdgeSize;
		}
		return rect;
	}

	/**
	 * White top and left edges with a diagonal corner, black and gray right edges, then the label
	 * 6 pixels in; because unselected tabs start 2 pixels lower, their labels sit 2 pixels lower.
	 */
	void drawTab(Graphics g, int index, String label, boolean selected, boolean enabled) {

		Rect rect = rectForTab(index, selected);

		// background
		if (enabled) {
			g.setColor(Color.lightGray);
		} else {
			g.setColor(Color.gray);
		}
		g.fillRect(rect.x, rect.y, rect.width, rect.height);
		
		// upper-left border
		g.setColor(Color.white);
		g.fillRect(rect.x, rect.y + tabEdgeSize, 1, rect.height - tabEdgeSize);
		g.fillRect(rect.x + tabEdgeSize, rect.y, rect.width - 2 * tabEdgeSize, 1);
		g.drawLine(rect.x, rect.y + tabEdgeSize, rect.x + tabEdgeSize, rect.y);
		
		// bottom-right border
		g.setColor(Color.black);		
		g.fillRect(rect.x + rect.width - 1, rect.y + tabEdgeSize, 1, rect.height - tabEdgeSize);
		g.drawLine(rect.x + rect.width - tabEdgeSize, rect.y + tabEdgeSize - 1, rect.x + rect.width - 1, rect.y + tabEdgeSize);
		g.setColor(Color.gray);
		g.fillRect(rect.x + rect.width - tabEdgeSize, rect.y + tabEdgeSize, 1, rect.height - tabEdgeSize);
		
		// text
		g.setFont(tabFont);
		if (enabled) {
			g.setColor(Color.black);		
		} else {
			g.setColor(Color.darkGray);		
		}
		g.drawString(label, rect.x + 6, rect.y + tabHeight - 7);
	}
	
	/**
	 * Margins match the lines drawn: 1 white line on the left and top, a black outer and gray
	 * inner line on the right and bottom.
	 */
	static class TabViewBorder extends Border {

		Color light = Color.white;
		Color dark = Color.black;
		Color middle = Color.gray;
		
		public TabViewBorder() {
			super();
		}
		
		public int leftMargin() { return 1; }
		public int topMargin() { return 1; }
		public int rightMargin() { return 2; }
		public int bottomMargin() { return 2; }
		
		public void drawInRect(Graphics g, int x, int y, int width, int height) {
			g.setColor(light);
			g.fillRect(x, y, width - 2, 1);
			g.fillRect(x, y, 1, height - 1);
			g.setColor(dark);
			g.fillRect(x + width - 1, y, 1, height);
			g.fillRect(x, y + height - 1, width, 1);
			g.setColor(middle);
			g.fillRect(x + width - 2, y + 1, 1, height - 2);
			g.fillRect(x + 1, y + height - 2, width - 2, 1);
		}
	}
}
