package intuitive.table;

import netscape.application.EmptyBorder;
import netscape.application.Rect;
import netscape.application.ScrollGroup;
import netscape.application.View;

/**
 * This scrollable view class automatically renders an enclosing view
 * on its top border, which can contain a TableHeader.
 */
public class TableScrollGroup extends ScrollGroup {

	TableView table;
	TableHeader header;
	int headerOffset;
	/**
	 * Border whose top margin equals the header height, so the scroll group reserves a band above
	 * the content view for the header.
	 */
	class HeaderBorder extends EmptyBorder {
		int topMargin=5;
		HeaderBorder(int height){
			topMargin=height;
		}
		public int topMargin(){
			return topMargin;
		}
	}
	public TableScrollGroup(int x, int y, int width, int height) {
		super(x, y, width, height);
	}

	/**
	 * Set the Header that will be displayed at the top of this
	 * view. 
	 *
	 * see TableHeader 
	 */
	public void setHeader(TableHeader head){
		if(header!=null)
			header.removeFromSuperview();
		header=head;
		if(header!=null){
			// The border is replaced each time a header is set, so the reserved band always
			// matches the current header's height.
			setBorder(new HeaderBorder(header.height()));
			addSubview(header);
		}
		layoutHeader();
	}

	/**
	 * Get the header rendered at the top of this view.
	 *
	 * see setHeader
	 */
	public TableHeader getHeader() { return header; }

	public void setHeaderHeight(int height){
		if(header!=null){
			header.sizeTo(header.width(),height);
			setBorder(new HeaderBorder(height));
			setDirty(true);
		}
	}

	public void setTable(TableView theTable) {
 		table=theTable;
 		super.setContentView(table);
	}

	public void setContentView(View contentView) { 
		if(contentView instanceof TableView)
			table=(TableView)contentView;
		super.setContentView(contentView); 
	}

	public TableView getTable() { return table; }

	public void layoutView(int deltaWidth, int deltaHeight) {
		super.layoutView(deltaWidth, deltaHeight);
		layoutHeader();
		// Moves the vertical scroll bar down and shortens it by the header height so it does not
		// overlap the header; a 20-pixel header turns a bar at y 0, height 200 into y 20, height
		// 180.
		if(vertScrollBar!=null && header!=null){
			vertScrollBar.setBounds(vertScrollBar.x(),
						vertScrollBar.y()+header.height(),
						vertScrollBar.width(),
						vertScrollBar.height()-header.height());
		}
	}
	public void subviewDidMove(View subview) { 
		super.subviewDidMove(subview); 
		if(subview == contentView()){
			// The content view's x changes when the table scrolls sideways; keeping it here lets
			// the header scroll with the columns.
			headerOffset=subview.x();
			layoutHeader();
 		}
	}

	void layoutHeader() {
		if(header!=null) {
			if(table != null) {
				View contentView=table.superview();
				if(contentView!=null){
					Rect localBounds=contentView.localBounds();
					// Header width never drops below its minimum width, even when the visible area
					// is narrower.
					header.setBounds(1+headerOffset,
							 0,
							 Math.max(header.minSize().width,localBounds.width-1), 
							 header.height()); 
					header.setDirty(true);
				}
			}
		}
		else
			if(table !=null){
				View contentView=table.superview();
				if(contentView!=null){
					Rect localBounds=contentView.localBounds();
					// the width of the content view is bigger than
					// the table view.  Resize the columns in the
					// table so that we get rid of this horizontal
					// scroller.
					table.resizeColumns(localBounds.width-2);
					table.sizeToMinSize();
					table.setDirty(true);
				}
			}
	}
}
