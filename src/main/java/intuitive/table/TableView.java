package intuitive.table;

import netscape.application.Color;
import netscape.application.Graphics;
import netscape.application.MouseEvent;
import netscape.application.Point;
import netscape.application.Range;
import netscape.application.Rect;
import netscape.application.Size;
import netscape.application.Target;
import netscape.application.View;
import netscape.util.Hashtable;
import netscape.util.Vector;

/**
 * This view implements a table interface for displaying multiple
 * columns and rows of data objects.  Meant to be used inside of a
 * scrolling view.  Multiple columns can be individually controlled as to how
 * they render their data.
 * 
 */

public class TableView extends View implements FindTarget {

 	TableViewDataSource dataSource;
 	Vector columns;
 	int rowInteriorHeight;
 	Color columnBackgroundColor;
 	Color backgroundColor;
 	Color selectionColor;
 	int selectedRow;
 	int gridThickness;
 	Color gridColor;
 	Target target;
	String command;
 	String doubleClickCommand;
 	boolean isEnabled = true;
	TableHeader header;
	TableViewObserver tvObserver;
	boolean allowsEmptySelection=true;
	Hashtable ratio = new Hashtable();
	public TableView(int x, int y, int width, int height) {
		super(x, y, width, height);
		columns = new Vector();
		columnBackgroundColor = Color.darkGray;
		rowInteriorHeight = 14;
		selectionColor = Color.blue;
		backgroundColor = Color.white;
		selectedRow = -1;
		gridThickness = 1;
		gridColor = Color.lightGray;
	}

	/**
	 * Designed to be overridden.  Return true if the given row contains the target pattern 
	 *
	 * see findPattern
	 */
 	boolean rowMatchesPattern(int row,String pattern,boolean ignoreCase) {
 		if(row >= rowCount() || row < 0)
 			return false;
 		
 		for(int i = 0;i < columns.size();i++) {
 			String str = dataForRow(row,((intuitive.table.Column)columns.elementAt(i)).identifier()).toString();
 			if(ignoreCase) {
 				// Matching is by substring in any column; the case-insensitive form upper-cases
 				// both the cell text and the pattern.
 				if(str.toUpperCase().indexOf(pattern.toUpperCase()) != -1)
 					return true;
 			}
 			else {
 				if(str.indexOf(pattern) != -1)
 					return true;
 			}
 		}
 		return false;
 	}

 	public void setTableViewObserver(TableViewObserver obs) {
 		tvObserver = obs;
 	}

	/**
	 * FindTarget interface 
	 *
	 * see intuitive.table.TreeView
	 */
 	public boolean findTargetReady() {
 		if(tvObserver != null)
 			return tvObserver.tableViewWillStartFind(this);
 		else
 			return true;
 	}

	/**
	 * FindTarget interface 
	 *
	 * see intuitive.table.TreeView
	 */
 	public boolean findPattern(String pattern,boolean ignoreCase,boolean forwards,boolean wrap) {
 		// With wrap set, the search starts just outside the table, before the first row or after
 		// the last, and covers every row once. Otherwise it starts next to the selection; with no
 		// selection (-1), a backward search stops at once.
 		int index;
 		boolean found = false;
 		
 		if(wrap) {
 			if(forwards)
 				index = -1;
 			else
 				index = rowCount();
 		}
 		else
 			index = selectedRow();
 		do {
 			if(forwards) {
 				index += 1;
 				if(index >= rowCount())
 					break;
 			}
 			else {
 				index -= 1;
 				if(index < 0)
 					break;
 			}
 			if(rowMatchesPattern(index,pattern,ignoreCase) == true) {
 				Range r;
 				Rect cellRect; 		
 		
 				selectRow(index);

 				r = new Range(index,1);
 				cellRect = rectForRows(r);

 				Rect visibleRect = new Rect();

 				computeVisibleRect(visibleRect);

 				// Grows the target rect to one visible height, starting half a height above the
 				// row, so scrolling puts the found row near the middle. A row at y 300 in a
 				// 200-high view gives a rect at y 200, height 200.
 				cellRect.y = cellRect.y - visibleRect.height / 2;
 				cellRect.height = visibleRect.height;
 			
 				scrollRectToVisible(cellRect);
 				found = true;
 				break;
 			}
 		}
 		while(true);
 		// The command is sent only when a row matched, after it was selected.
 		if (found)
 			sendCommand();

 		return found;
 	}

	public void setHeader(TableHeader head) { header=head; }

	/**
	 * Add a Column to the TableView.
	 *
	 * see intuitive.table.Column 
	 * see removeColumn
	 */
	public void addColumn(Column col) { 
		columns.addElement(col); 
		if(header!=null) header.columnAdded(col);
	}

	/**
	 * Remove a Column from the TableView.
	 *
	 * see intuitive.table.Column 
	 * see addColumn
	 */
	public void removeColumn(Column col) { 
		columns.removeElement(col); 
		if(ratio!=null) ratio.remove(col.identifier());
		if(header!=null) header.columnRemoved(col);
	}

	public Column columnAtIndex(int index) {
		if (columns != null) 
			return (Column)columns.elementAt(index);

		return null;
	}

	/**
	 * When a TableView is marked as disabled(false), it will not respond
	 * to mouse clicks. 
	 *
	 * see isEnabled
	 */
	public void setEnabled(boolean flag) { isEnabled = flag; }
		
	/**
	 * An enabled TableView will respond to mouse clicks.  
	 *
	 * see setEnabled
	 */
	public boolean isEnabled() { return isEnabled; }

	/**
	 * Set the thickness of the grid which divides the rows.
	 *
	 * see gridThickness
	 */
	public void setGridThickness(int thickness) { gridThickness = thickness; }

	/**
	 * Get the thickness of the grid which divides the rows.
	 *
	 * see setGridThickness 
	 */
	public int gridThickness() { return gridThickness; }

	/**
	 * Set the color of the grid which divides the rows.
	 *
	 * see gridColor
	 */
	public void setGridColor(Color color) { gridColor = color; }

	/**
	 * Get the color of the grid which divides the rows.
	 *
	 * see setGridColor
	 */
	public Color gridColor() { return gridColor; }

	/**
	 * Set the TableViewDataSource that this TableView will use for
	 * retrieving all information to render and to control for user interaction.
	 *
	 * see intuitive.table.TableViewDataSource
	 * see dataSource
	 */
 	public void setDataSource(TableViewDataSource source) { dataSource = source; }

	/**
	 * Get the table view data source that services calls from this TableView.
	 *
	 * see dataSource
	 * see setDataSource
	 */
 	public TableViewDataSource dataSource() { return dataSource; }

	/**
	 * Set the array of intuitive.table.Column objects which
	 * will dictate how data is rendered and controlled for user
	 * interaction.  
	 *
	 * see intuitive.table.Column
	 * see columns
	 */
 	public void setColumns(Vector cols) { 
		// Stores a clone, so later edits to the caller's vector do not change the table's columns.
		if(cols != columns)
	 		columns = (Vector) cols.clone(); 
	}

	/**
	 * Get the list of columns that control how data is displayed
	 * and handled in this table view.
	 *
	 * see setColumns 
	 */
 	public Vector columns() { return columns; }

	/**
	 * Set the height of the interior of the TableView rows.
	 *
	 * see rowInteriorHeight
	 */
	public void setRowInteriorHeight(int height) { rowInteriorHeight = height; }

	/**
	 * Get the height of the interior of the TableView rows.
	 *
	 * see setRowInteriorHeight
	 */
	public int rowInteriorHeight() { return rowInteriorHeight; }

	int unboundedRowForPoint(int x,int y) {
		// Row pitch is interior height plus grid thickness. With 14 + 1, y 31 gives row 2. The
		// result is not clamped to rowCount, and integer division sends y from -14 to -1 to row 0.
		int row = (int)(y / (rowInteriorHeight + gridThickness));
		
		return row;
	}

	public Range rowsForRect(Rect localRect) {
		Range r;
		
		// One extra row is added so rows cut at both edges are covered. With pitch 15, y 20 and
		// height 30 give rows 1 to 3. The range is then clipped to the existing rows.
		r = new Range(localRect.y / (rowInteriorHeight + gridThickness),
					  (localRect.height / (rowInteriorHeight + gridThickness)) + 1
					  );

		r.intersectWith(new Range(0,rowCount()));

		return r;
	}

	public Range columnsForRect(Rect localRect) {
		Range r = null;
		int startColX = 0, index = -1,endColX = 0,endIndex = -1;
		int i = 0,num;
		Column col;
 		
		num = columns.count();
		// Each column spans its left margin, interior width, right margin and one grid line; this
		// finds the column holding the rect's left edge.
		for(i = 0;i < num;i++) {
			col = (Column)columns.elementAt(i);
			if((localRect.x >= startColX) &&
			   (localRect.x < (startColX + col.leftMargin() + col.interiorWidth() + col.rightMargin() + gridThickness))
			   ) {
				index = i;
				break;
			}
			startColX += col.leftMargin() + col.interiorWidth() + col.rightMargin() + gridThickness;
		}

		endColX = startColX;
		endIndex = -1;

		// Continues from the first column to find the one holding the right edge; if none does,
		// the range runs to the last column.
		for(;i < num;i++) {
			col = (Column)columns.elementAt(i);
			if((localRect.x + localRect.width) < (endColX + col.leftMargin() + col.interiorWidth() + col.rightMargin() + gridThickness)){
				endIndex = i;
				break;
			}
			endColX += col.leftMargin() + col.interiorWidth() + col.rightMargin() + gridThickness;
		}

		if((endIndex == -1) && (columns.count() > 0))
			endIndex = columns().count() - 1;
 		
		// A left edge past every column gives an empty range.
		if((index != -1) && (endIndex != -1))
			r = new Range(index,(endIndex - index) + 1);
		else
			r = new Range();
		
		return r;
	}

	/**
	 * Spans the full view width and is not limited to existing rows, so it can lie outside the
	 * view.
	 */
	Rect unboundedRectForRow(int row) {
 		Rect myBounds = localBounds();
		Rect boundedRect = new Rect();

		boundedRect.height = rowInteriorHeight + gridThickness;
 		boundedRect.y = row * boundedRect.height;
		boundedRect.x = myBounds.x;
		boundedRect.width = myBounds.width;
		
		return boundedRect;
	}

	public Rect rectForCells(Range rows, Range cols) {
		int i = 0;
		Column col;
		Rect r = new Rect(0,0,0,0);
		
		// An empty row or column range yields a zero rect.
		if((rows.length == 0) || (cols.length == 0))
			return r;

		col = (Column)columns.elementAt(cols.index);

		for(i = cols.index - 1;i >= 0;i--) {
			col = (Column)columns.elementAt(i);
			r.x += col.leftMargin() + col.interiorWidth() + col.rightMargin() + gridThickness;
		}
		for(i = cols.index;i < (cols.index + cols.length);i++) {
			col = (Column)columns.elementAt(i);
			r.width += col.leftMargin() + col.interiorWidth() + col.rightMargin() + gridThickness;
		}
		r.height = (gridThickness + rowInteriorHeight) * rows.length;
 		r.y = rows.index * (gridThickness + rowInteriorHeight);
		
		// The result is clipped to the view's bounds.
		r.intersectWith(localBounds());

		return r;
	}

	/**
	 * Draw the cell, content included, at the given row and column index in the given graphics context.
	 */
	public void drawCellAt(Graphics g, int row, int col) {
		Rect r = rectForCell(row,col);
		Column column = (Column)columns.elementAt(col);
		
		// make sure that the column is visible 
		if(column.interiorWidth() <= 0)
			return;
		
		if(column != null) {
			Object obj = dataForRow(row,column.identifier());
			Renderer renderer = column.renderer();
			boolean selected = (row == selectedRow);
			Rect clearRect = new Rect(0,0,0,0);
	 		
			// The right grid line and the top grid line of each cell are left for drawView to
			// paint.
			r.width -= gridThickness;
	 		r.y += gridThickness;
	 		
   			// Selected cells get the selection color. A non-opaque renderer gets a background fill
   			// first. An opaque renderer paints its own interior, so only its two margins are
   			// cleared.
   			if(selected) {
 				clearRect.setBounds(r.x,r.y,r.width,r.height);
 				// Only the part inside the clip rect is filled.
 				clearRect.intersectWith(g.clipRect());
				if(!clearRect.isEmpty()){
 					g.setColor(selectionColor);
					g.fillRect(clearRect.x,clearRect.y,clearRect.width,clearRect.height);
				} 
			}
			else
  			if(!renderer.isOpaque()) {
 				clearRect.setBounds(r.x,r.y,r.width,r.height);
 				clearRect.intersectWith(g.clipRect());
				if(!clearRect.isEmpty()){
 					g.setColor(backgroundColor);
					g.fillRect(clearRect.x,clearRect.y,clearRect.width,clearRect.height);
				}
   			} else {
   				clearRect.setBounds(r.x,r.y,column.leftMargin(),r.height);
 				clearRect.intersectWith(g.clipRect());
				// if the column is opaque, then we have to preserve 
				// the left and right margins, so we don't draw over them
				if(!clearRect.isEmpty()){
 					g.setColor(backgroundColor);
					g.fillRect(clearRect.x,clearRect.y,clearRect.width,clearRect.height);
				}
   				clearRect.setBounds(r.x+r.width-column.rightMargin(),r.y,column.rightMargin(),r.height);
 				clearRect.intersectWith(g.clipRect());
				if(!clearRect.isEmpty()){
 					g.setColor(backgroundColor);
					g.fillRect(clearRect.x,clearRect.y,clearRect.width,clearRect.height);
				}
   			}
			
			// The renderer receives the cell rect without grid lines and margins.
			r.x += column.leftMargin();
			r.width -= column.rightMargin() + column.leftMargin();
			renderer.renderObject(g,obj,r,this,selected);
 		}
	}

	/**
	 * Same interior rect that drawCellAt hands to the renderer.
	 */
	Rect interiorRectForCell(int row, int col) {
		Column column = (Column)columns.elementAt(col);
		Rect r = rectForCell(row,col);
 		
		r.width -= gridThickness;
 		r.y += gridThickness;
		r.x += column.leftMargin();
		r.width -= column.leftMargin() + column.rightMargin();

		return r;
	}

	public void selectRow(int row) {
		Range r  = new Range(0,columns.count());
		
		// Both the old and the new row are marked dirty so each repaints. No command is sent here.
		if(selectedRow != -1) {
			Rect rect = rectForCells(new Range(selectedRow,1),r);
 
			addDirtyRect(rect);
   		}
		
		selectedRow = row;
		
		addDirtyRect(rectForCells(new Range(selectedRow,1),r));
	}

	public int selectedRow() { return selectedRow; }

	public void setSelectionColor(Color color) { selectionColor = color; }

	public void setColumnBackgroundColor(Color color) { backgroundColor = color; }

	public Color columnBackgroundColor() { return backgroundColor; }

	public void setBackgroundColor(Color color) { backgroundColor = color; }

	public Color backgroundColor() { return backgroundColor; }

	public void setTarget(Target target) { this.target = target; }

	public Target target() { return target; }

	public void setCommand(String command) { this.command = command; }

	public void setDoubleClickCommand(String command) { doubleClickCommand = command; }

	void sendCommand() {
		if((target != null) && (command != null))
			target.performCommand(command,this);
	}

	void sendDoubleCommand() {
		if((target != null) && (doubleClickCommand != null))
			target.performCommand(doubleClickCommand,this);
	}

 	public int rowCount() {
 		if(dataSource != null)
 			return dataSource.rowCount(this);
 		
 		return  0;
 	}

	Object dataForRow(int row,Object id) {
		if(dataSource != null)
			return dataSource.dataForRow(this,row,id);

		return null;
	}
	
	public Rect rectForCell(int row,int col) {
		return rectForCells(new Range(row,1),new Range(col,1));
	}

	public Rect rectForRows(Range rows) {
		return rectForCells(rows,new Range(0,columns.count()));
	}
 	
	/**
	 * Returns -1 when the point lies right of every column.
	 */
	public int columnIndexForPoint(Point p) {
		Range r = columnsForRect(new Rect(p.x, p.y,1,1));

		if(r.isNullRange())
			return -1;
		else
			if(r.index < 0 && r.index >= columns.count())
				return -1;

		return r.index;
	}

	/**
	 * Sometimes it is important to find the column object when you already know its identifer.
	 *
	 */
	public int columnIndexForIdentifier(Object id){
		Vector cols = columns();
		int count= cols.count();
		for(int i=0;i<count;i++){
			if(((Column)cols.elementAt(i)).identifier().equals(id))
				return i;
		}
		return -1;
	}

 	public Size minSize() {
 		int i,num;
 		int totalWidth = 0,totalHeight;
 		Column col;
		
		num = columns.count();
		for(i = 0;i < num;i++) {
			col = (Column)columns.elementAt(i);
			totalWidth += col.leftMargin() + col.interiorWidth() + col.rightMargin() + gridThickness;
		}
 
		// One extra grid thickness for the bottom line; 3 rows at 14 + 1 give 46.
		totalHeight = (gridThickness + rowInteriorHeight) * rowCount() + gridThickness;
		
		return new Size(totalWidth,totalHeight);
	}

 	public boolean isTransparent() { return false; }
	
	public void drawView(Graphics g) {
		Rect r = g.clipRect();
		Range rows,cols;
		int i = 0,j = 0,l = 0;
		Rect rect;
		Range r0,r1,r2;
		int rowCount;
		
		rows = rowsForRect(r);
		cols = columnsForRect(r);
		r0 = new Range();
		r1 = new Range();
		r2 = new Range();
 		Rect localRect = localBounds();
 		
		if(rows.isNullRange() || cols.isNullRange())
			return;
 		
		
 		rowCount = rowCount();
 		// Draws one row past the computed range, but never beyond the last row.
 		l = rows.index + rows.length + 1;
 		if(l > rowCount)
 			l= rowCount;
 		
 		for(i = rows.index;i < l;i++) {
 			for(j = cols.index;j < (cols.index + cols.length);j++) {
 				drawCellAt(g,i,j);
 			}

 			// Each row's horizontal grid line is painted along its top edge, across the visible
 			// columns only.
 			r0.index = i;
 			r0.length = 1;
 			rect = rectForCells(r0,cols);
 			rect.height = gridThickness;
 			
 	 			rect.intersectWith(r);
 	 			
 			g.setColor(gridColor);
			if((rect.width > 0) && (rect.height > 0))//make sure we do not try to paint an empty area
				g.fillRect(rect);
 		}

 		// draw the last bottom horizontal grid line
 		g.setColor(gridColor);
 		// Reuses the last row drawn to place the line under it.
 		rect = rectForCells(r0,cols);
 		rect.y += rect.height;
 		rect.height = gridThickness;

 		rect.intersectWith(r);
 		if((rect.width > 0) && (rect.height > 0))//make sure we do not try to paint an empty area
 			g.fillRect(rect);

 		for(i = cols.index;i < (cols.index + cols.length);i++) {
 			r1.index = i;
 			r1.length = 1;
			
 			r2.index = 0;
 			r2.length = 1;
			
 			// Row 0 only supplies each column's x and width; the vertical line is drawn at the
 			// column's right edge over the full view height.
 			rect = rectForCells(r2,r1);
 			rect.x += rect.width - gridThickness;
 			rect.width = gridThickness;
 			rect.y = 0;
 			rect.height = localRect.height;

 			rect.intersectWith(r);

 			if((rect.width > 0) && (rect.height > 0))
 				g.fillRect(rect);
 		}
	}

 	public void setAllowsEmptySelection(boolean flag) { allowsEmptySelection = flag;  }

 	public boolean mouseDown(MouseEvent e) {
 		Range rows;
		int ci;
 		Column column;
		
		if(!isEnabled)
			return false;
 		
 		e.clickCount();
		
 		rows = rowsForRect(new Rect(e.x,e.y,0,0));
 		ci = columnIndexForPoint(new Point(e.x,e.y));
 		
 		// When empty selection is not allowed, clicks outside the existing rows are ignored.
 		if(allowsEmptySelection == false) {
 			if((rows.index < 0) || (rows.index >= rowCount()))
 				return false;
 		}
 		
		if(ci == -1) {
 			System.out.println("*** Index is -1 ***");
			return false;
		}

 		column = (Column)columns.elementAt(ci);

 		// The row is selected before the editor gets the event, so the editor sees the new
 		// selection.
 		selectRow(rows.index);
		
 		setFocusedView();

 		if(column.editor() != null) {
 			column.editor().mouseDown(this,e,rows.index,ci);
		}

		return true;
	}

	public void mouseDragged(MouseEvent e) {
 		// The row is computed before clamping, so dragging past an edge can scroll toward rows not
 		// yet shown. It is then clamped to 0 to rowCount-1; with no rows it becomes -1, which
 		// clears the selection.
 		int deltaRow = unboundedRowForPoint(e.x,e.y);
 		int rcount = rowCount();
 		Rect r = unboundedRectForRow(deltaRow);

		Rect visibleRect = new Rect();

		computeVisibleRect(visibleRect);

 		if(!visibleRect.contains(r))
 			scrollRectToVisible(r);
 		
 		if(deltaRow < 0)
 			deltaRow = 0;

		else if(deltaRow > (rcount - 1))
			deltaRow = rcount - 1;

 		selectRow(deltaRow);
	}
	
	public void mouseUp(MouseEvent event) {
		// Commands go out on mouse up: the double-click command on a second click, otherwise the
		// normal command.
		if(event.clickCount() == 2)
			sendDoubleCommand();
		else
			sendCommand();
	}

	/**
	 * Lets drags outside the view keep arriving, which drives scrolling in mouseDragged.
	 */
	public boolean wantsAutoscrollEvents() { return true; }

	public void dirtyRows(Range rows) { addDirtyRect(rectForRows(rows)); }

	/**
	 * Scroll the table view to make the given row visible.
	 *
	 * see netscape.application.View#scrollRectToVisible
	 */
	public void scrollRowToVisible(int rowIndex) {
		Rect rowRect;

		rowRect = rectForRows(new Range(rowIndex,1));

		scrollRectToVisible(rowRect);
	}

	private boolean rangeContainsRange(Range r1, Range r2) {
		if(r1.contains(r2.index)){
			if(r1.contains(r2.lastIndex()))
				return true;
		}
		return false;
	}

	public Hashtable ratio() { return ratio; }
	public void setRatio(Hashtable ratio) { 
		this.ratio = ratio; 
		// Applies the new ratios right away using the current view width.
		resizeColumns(width(),0,columns().count()-1);
	}
	Vector getResizableColumns(int mini, int maxi){
		Vector cols = new Vector();
		Column column = null;
		for(int i=mini; i<maxi+1; i++){
			column = (Column)columnAtIndex(i);
			if(column.isResizable()) cols.addElement(column);
		}
		return cols;
	}
	/**
	 * Returns the table's last resizable column
	 */
	public Column getLastResizableColumn(){
		Column column = null;
		for(int i=columns.count()-1; i>=0; i--){
			column = (Column)columnAtIndex(i);
			if(column.isResizable()) 
				return column;
		}
		return null;
	}
	/**
	 * Tries to resize the columns between mini and maxi until newWidth is achieved
	 */
	public void resizeColumns(int newWidth, int mini, int maxi){
		int w;
		// w is the width left for resizable columns after fixed ones. Every resizable column in
		// the range needs a Double entry in ratio under its identifier.
		w = newWidth - calcFixedWidth(mini,maxi);
		Column column = null;
		int adoptedW = 0;
		for(int i=mini; i<maxi+1; i++){
			column = (Column)columnAtIndex(i);
			if(column.isResizable()){
				// Each resizable column takes its ratio share of w, but not less than its minimum
				// width.
				column.setWidth(Math.max(column.getMinWidth(),
						(int)(w*((Double)ratio.get(column.identifier())).doubleValue())));
				adoptedW += column.getWidth();
			}
		}
		// Rounding and minimums leave a remainder, which may be negative. It goes to the last
		// resizable column that stays at or above its minimum; if none can, it is dropped. Three
		// columns at 0.333 of 300 get 99 each, and the last one becomes 102.
		column = getLastPossibleResizableColumn(w-adoptedW);
		if(column!=null)
			column.setWidth(Math.max(column.getMinWidth(), 
						column.getWidth()+w-adoptedW));
	}
	/**
	 * Returns the last resizable column that stays at or above its minimum
	 * width when changed by dw
	 */
	public Column getLastPossibleResizableColumn(int dw){
		Column column = null;
		for(int i=columns.count()-1; i>=0; i--){
			column = (Column)columnAtIndex(i);
			if(column.isResizable() && column.getMinWidth()<=column.getWidth()+dw) 
				return column;
		}
		return null;
	}
	/**
	 * Tries to resize all columns to fit the given width
	 */
	public void resizeColumns(int newWidth){
		// Ratios are rebuilt whenever their count no longer matches the column count.
		if(ratio==null || ratio.count()!=columns.count()) computeRatio(0,columns.count()-1);
		resizeColumns(newWidth, 0, columns.count()-1);
	}
	public int calcWidth(int mini, int maxi){
		if(columns==null) return 0;
		int w = 0;
		Column col = null;
		for(int i=mini; i<maxi+1; i++){
			col = (Column)columnAtIndex(i);
			w += col.getWidth();
		}
		return w;
	}
	/**
	 * Returns the sum of the Column.minWidths for the given column range
	 */
	public int calcMinWidth(int mini, int maxi){
		if(columns==null) return 0;
		int minw = 0;
		Column col = null;
		for(int i=mini; i<maxi+1; i++){
			col = (Column)columnAtIndex(i);
			minw += col.getMinWidth();
		}
		return minw;
	}
	public int calcFixedWidth(int mini, int maxi){
		if(columns==null) return 0;
		int w = 0;
		Column col = null;
		for(int i=mini; i<maxi+1; i++){
			col = (Column)columnAtIndex(i);
			if(!col.isResizable()) w += col.getWidth();
		}
		return w;
	}
	/**
	 * Computes the ratio between the Columns widths
	 */
	public void computeRatio(int mini, int maxi){
		int w = calcWidth(mini,maxi);
		// Resizable columns get their share of the total resizable width; widths 100 and 300 give
		// 0.25 and 0.75. Fixed columns get 1.0, which resizeColumns never reads.
		int adoptedW = w - calcFixedWidth(mini,maxi);
		Column column = null;
		for(int i=mini; i<maxi+1; i++){
			column = (Column)columnAtIndex(i);
			if(column.isResizable())
				ratio.put(column.identifier(),new Double(((double)column.getWidth())/adoptedW));
			else
				ratio.put(column.identifier(),new Double(1.0));
		}
	}
	public void computeAllRatio(){
		computeRatio(0,columns.count()-1);
	}
	/**
	 * Tries not to change the width of others columns when col is resized
	 */
	public void columnResized(Column col){
		if(columns==null) return;
		int index = columns.indexOf(col);
		if(index==-1) return;
		int tableWidth = calcWidth(0,index);
		// Requires a header; its width is the target total.
		int headerWidth=header.width();
		// Width left for columns after the resized one: header width minus the columns up to and
		// including it, minus one pixel per column. A 500 header, 200 used and 4 columns leave
		// 296.
		int otherColumnsWidth = headerWidth-tableWidth-columns.count();
		tableWidth = calcWidth(index+1,columns.size()-1);
		resizeColumns(otherColumnsWidth,index+1, columns.size()-1);
	}

}
