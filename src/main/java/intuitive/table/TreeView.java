package intuitive.table;

import netscape.application.Application;
import netscape.application.Bitmap;
import netscape.application.Color;
import netscape.application.Graphics;
import netscape.application.Image;
import netscape.application.MouseEvent;
import netscape.application.Point;
import netscape.application.Range;
import netscape.application.Rect;
import netscape.application.Size;
import netscape.application.Target;
import netscape.application.View;
import netscape.util.Hashtable;
import netscape.util.Vector;

/** A view which displays hierarchical data. */

public class TreeView extends View implements Target, FindTarget {

	/**
	 * Height of every row in pixels. All row-to-pixel conversions multiply or divide by it.
	 */
	int lineHeight = 18;
	TreeViewDataSource dataSource;
	Sizer sizer;
	boolean computesWidthLazy;
	/**
	 * Keys are node objects, so lookups follow their equals and hashCode. A node is open exactly
	 * when it maps to NODE_IS_OPEN.
	 */
	Hashtable openNodes;
	/**
	 * Maps open nodes to their total visible line count. The whole table is dropped whenever any
	 * node opens or closes.
	 */
	Hashtable lineCountCache;
	Color backgroundColor = Color.white;
	Color selectionColor = new Color (0, 0, 128);
	int indentation = 20;
	Vector selectedPath;
	Renderer renderer, accessoryRenderer;
	int accessoryRendererWidthRatio = 20;
	boolean cascadeOpenEnabled = true;
	Size imageSize = new Size();
	TreeViewObserver observer;
	boolean selecting, drawsOpenCloseBoxes = true, popupSelectionMode = false, firstTemporarySelection = true;
	boolean dragOccured = false, notifiesDuringDrag = false;
	int wasSelectedRow, selectedRowOnMouseDown;
	boolean shouldDisplayRoot = true;
	boolean shouldAvoidCallingObjectIsLeaf = false;
	String command, doubleCommand;
	Target target;
	boolean slowDataSource = false;
	public static Size openerSize;
	ObjectToStringConverter objectToStringConverter;
	static Bitmap plusIcon, minusIcon;

	/** The key used to identify open nodes in the tree */

	public static final String NODE_IS_OPEN = "open";
	public static final int OPENER_LEFT_MARGIN = 6, OPENER_RIGHT_MARGIN = 6, OPENER_OFFSET = 12;
	public static final int IMAGE_RIGHT_MARGIN = 6;
	/**
	 * Only subtrees taller than this many lines are cached, which keeps small nodes out of the
	 * table.
	 */
	public static final int CACHEABLE_LINE_COUNT = 10;


	/** Tells the TreeView not to call the data source's 
	    [objectIsLeaf]; it then relies on [nodeIsOpen] alone to decide 
	    whether a node has visible children. The default is false. */

        public void setShouldAvoidCallingObjectIsLeaf (boolean shouldAvoidCallingObjectIsLeaf) {
                this.shouldAvoidCallingObjectIsLeaf = shouldAvoidCallingObjectIsLeaf;
        }

	/** Returns the value that was passed to 
	[setShouldAvoidCallingObjectIsLeaf]. */

        public boolean shouldAvoidCallingObjectIsLeaf () {
                return shouldAvoidCallingObjectIsLeaf;
        }

	public void invalidateLineCountCache () {

		lineCountCache	= null;

	}

	/**
	 * Returns -1 when no cache exists yet or the object has no cached count.
	 */
	public int cachedLineCountForObject (Object object) {


		Integer number;

		if (lineCountCache == null)
			return -1;

		number	= (Integer)lineCountCache.get (object);

		if (number != null)
			return number.intValue();
		else
			return -1;

	}

	public void cacheLineCountForObject (int lineCount, Object object) {

		// The table is created on first use and discarded again by invalidateLineCountCache.
		if (lineCountCache == null)
			lineCountCache	= new Hashtable (1024);

		lineCountCache.put (object, new Integer (lineCount));


	}

	/** Indicates whether the TreeView computes its width lazily. When 
	enabled, the width is not measured over the whole tree; instead the 
	view widens itself while drawing lines that don't fit. */

	public void setComputesWidthLazy (boolean lazy) {

		computesWidthLazy	= lazy;

	}

	/** Returns whether lazy computing of the tree width is enabled. */

	public boolean computesWidthLazy () {

		return computesWidthLazy;

	}

	void clearOpenNodes () {

		openNodes	= null;

	}

	void markNodeAsOpen (Object object) {

		if (openNodes == null)
			openNodes	= new Hashtable();

		// The observer hears of the opening even when the node is already open.
		if (observer !=null)
			observer.treeOpeningNode (this, object);

		// An identity compare is enough because only the NODE_IS_OPEN constant is ever stored.
		if (openNodes.get (object) == NODE_IS_OPEN)
			return;	// the node is already open, so leave the linecount cache alone.

		openNodes.put (object, NODE_IS_OPEN);

		// Every line count above this node changes, so the whole cache goes.
		invalidateLineCountCache();

	}

	void markNodeAsClosed (Object object) {

		if (openNodes == null)
			openNodes	= new Hashtable();

		// As with opening, the observer is notified before the already-closed check.
		if (observer != null)
			observer.treeClosingNode (this, object);

		if (openNodes.get (object) != NODE_IS_OPEN)
			return;	// the node is already closed.

		openNodes.remove (object);

		invalidateLineCountCache();

	}

	/** Returns whether the node is open. Every node counts as open 
	when the TreeView doesn't draw open/close boxes. */

	public boolean nodeIsOpen (Object object) {

		// Without open/close boxes nothing can be collapsed, so the whole tree shows expanded.
		if (!drawsOpenCloseBoxes)
			return true;

		if (openNodes == null || openNodes.get (object) == null)
			return false;
		else
			return true;

	}

	/**
	 * Returns the number of visible lines for the object: 1 for itself, plus the lines of every
	 * child when it is open. A closed node or a leaf counts as 1.
	 */
	int lineCountForObject (Object object) {

		// count all lines below and including this object; expensive when invoked at the top of the tree.

		boolean isOpen;
		int i, lineCount, childCount;
		Object child;

		// When objectIsLeaf is skipped, an open node with no children still counts as 1, since the
		// child loop adds nothing.
		if (shouldAvoidCallingObjectIsLeaf)
			isOpen	= nodeIsOpen (object);
		else
			isOpen	= !dataSource.objectIsLeaf (this, object) && nodeIsOpen (object);

		if (isOpen) {

			lineCount	= 1;

			// The cache is consulted only for open nodes. A closed node is 1 line whatever the
			// cache holds.
			i = cachedLineCountForObject (object);

			if (i != -1)
				return i;

			for (i=0, childCount = dataSource.childrenCountForObject (this, object);
				i<childCount;
				i++) {


				child	= dataSource.childAtIndex (this, object, i);
				lineCount	+= lineCountForObject (child);

			}

			// For example, an open node with 12 one-line children is 13 lines and gets cached. One
			// with 5 children (6 lines) is recounted every time.
			if (lineCount > CACHEABLE_LINE_COUNT)
				cacheLineCountForObject (lineCount, object);

			return lineCount;

		} else


		return 1;	// itself!

	}

	/**
	 * Appends PathElements until the last element is the node at lineNumber, counted from the
	 * current last element (line 0 is that element itself). Returns false when the line lies past
	 * that subtree, leaving the partial path in pathList.
	 */
	boolean fillPathForLine (int lineNumber, Vector pathList) {

		boolean isOpen;
		int i, lineCount, linesPassed, childCount;
		Object object, child;

		if (lineNumber == 0)
			return true;	// found

		object	= ((PathElement) pathList.lastElement()).object;

		if (shouldAvoidCallingObjectIsLeaf)
			isOpen	= nodeIsOpen (object);
		else
			isOpen	= !dataSource.objectIsLeaf (this, object) && nodeIsOpen (object);

		if (isOpen) {

			linesPassed	= 1;

			for (i=0, childCount = dataSource.childrenCountForObject (this, object);
				i<childCount;
				i++) {

				child	= dataSource.childAtIndex (this, object, i);

				// Example: children of 1, 3 and 1 lines with lineNumber 3. The first child covers
				// line 1 (linesPassed becomes 2). The second covers lines 2 to 4, so the search
				// descends into it with line 3 - 2 = 1, its first child.
				if ((lineCount = lineCountForObject (child)) + linesPassed > lineNumber) {

					pathList.addElement (new PathElement (child, i));
					return fillPathForLine (lineNumber-linesPassed, pathList);

				} else
					linesPassed	+= lineCount;

			}

			return false;	// could not find object at requested index

		} else


		return false;	// no children, so you can't descend anymore

	}

	/**
	 * Returns the line number of a path of plain objects, relative to its first element. Each step
	 * finds the next object among the children by equals. If it isn't found, the lines of all
	 * siblings are counted and the search goes on below anyway.
	 */
	int lineNumberForRegularPath (Vector pathList) {

		Object root;
		int start, i, childCount;
		Object child;
		Vector subPathList;

		if (pathList.count() <= 1)
			return 0;


		root	= pathList.elementAt (0);
		start	= 0;

		for (i=0, childCount = dataSource.childrenCountForObject (this, root);
			i<childCount;
			i++) {

			child	= dataSource.childAtIndex (this, root, i);

			if (child.equals (pathList.elementAt (1)))
				break;

			start	+= lineCountForObject (child);

		}

		subPathList	= (Vector)pathList.clone();
		subPathList.removeElementAt (0);

		// Each level adds the lines of the earlier siblings, plus 1 for the parent's own line.
		return start + lineNumberForRegularPath (subPathList) + 1;

	}

	/**
	 * Same as lineNumberForRegularPath, but the path holds PathElements and each step uses the
	 * stored child index instead of comparing objects. The result is only right while those
	 * indexes still match the data source.
	 */
	int lineNumberForPath (Vector pathList) {

		// pathList should be a pathList describing a (maybe unopened) portion of ancestry to an object

		Object root;
		PathElement rootPE, nextPE;
		int start, i;

		if (pathList.count() <= 1)
			return 0;

		rootPE	= (PathElement) pathList.elementAt (0);
		root	= rootPE.object;
		nextPE	= (PathElement) pathList.elementAt (1);
		start	= 0;

		for (i=0; i<nextPE.index; i++)
			start	+= lineCountForObject (dataSource.childAtIndex (this, root, i));

		// Cloned so the caller's path isn't shortened.
		pathList	= (Vector)pathList.clone();
		pathList.removeElementAt (0);

		return start + lineNumberForPath (pathList) + 1;

	}

	/**
	 * Keeps the first closed node on the path and removes everything after it. A path through open
	 * nodes only is left untouched.
	 */
	void validatePath (Vector pathList) {

		// cuts the path off after its first closed node

		PathElement pe;
		int i, count;

		for (i=0, count = pathList.count();
			i<count;
			i++) {

			pe	= (PathElement) pathList.elementAt (i);

			if (!nodeIsOpen (pe.object)) {

				// Step past the closed node so it stays in the path.
				i++;

				while (pathList.count() > i)
					pathList.removeLastElement();

				return;

			}

		}

	}

	/**
	 * Returns the PathElement path from the root to the given line, or null if the tree has fewer
	 * lines.
	 */
	Vector pathForLine (int lineNumber) {

		Vector pathList;

		pathList	= new Vector();

		pathList.addElement (new PathElement (dataSource.rootObject (this), 0));

		if (fillPathForLine (lineNumber, pathList))
			return pathList;
		else
			return null;


	}

	/** Returns a Vector whose elements are the chain of objects from 
            the <EM>rootObject</EM> down to the object on the line under 
            [aPoint]. The first object in the [Vector] is the root object; 
            the last is the object under the point. The Vector is empty 
            if there is no line at [aPoint].
	*/

	public Vector pathForPoint (Point aPoint) {

		Range range;
		Vector pathList, pathList2;
		int i;

		// Holds the objects, not the PathElements used internally.
		pathList	= new Vector();

		range	= lineRangeForRect (new Rect (aPoint.x, aPoint.y, 1, 1));

		if (range.index < lineCount()) {

			pathList2	= pathForLine (range.index);

			for (i=0; i<pathList2.count(); i++)
				pathList.addElement (((PathElement) pathList2.elementAt (i)).object);

		}

		return pathList;

	}

	/**
	 * Advances pathList in place to the next visible line and returns it. Returns null once the
	 * path is used up past the last line. The order is: the first child if lookDeep is set and the
	 * node shows children; else the next sibling; else the parent's next sibling, and so on
	 * upward.
	 */
	Vector _pathAfter (Vector pathList, boolean lookDeep) {

		// lookDeep tells whether to descend into the children of the last element.


		int count, index, childrenCount;
		Object parentObject, object;
		PathElement object_pe;

		count	= pathList.count();

		if (count == 0)
			return null;

		object_pe	= (PathElement) pathList.lastElement();
		object	= object_pe.object;

		// More than one line means the node is open and shows at least one child.
		if (lookDeep && lineCountForObject (object) > 1) {

			pathList.addElement (new PathElement (dataSource.childAtIndex (this, object, 0), 0));
			return pathList;

		}

		if (count > 1) {

			parentObject	= ((PathElement) pathList.elementAt (count-2)).object;
			index	= ((PathElement) pathList.elementAt (count-1)).index;
			index++;

			if (index < dataSource.childrenCountForObject (this, parentObject)) {

				pathList.removeLastElement();
				pathList.addElement (new PathElement (dataSource.childAtIndex (this, parentObject, index), index));

				return pathList;

			}

		}

		pathList.removeLastElement();
		// lookDeep is false here so the parent's children aren't entered again.
		return _pathAfter (pathList, false);

	}

	Vector pathAfter (Vector pathList) {

		return _pathAfter (pathList, true);

	}

	/**
	 * This equals indentation - opener width/2 - image width/2. It centres a node's image over the
	 * openers of its children, one indentation further in. With indentation 20, opener width 10
	 * and image width 16: 20 + 5 - 10 - 8 = 7.
	 */
	int openerRightMargin () {



			return indentation() + openerSize.width/2 - openerSize.width - imageSize.width/2;


	}

	/** Returns the Range of the lines to repaint when you're trying 
	to determine which lines to display using the rect passed in. */

	public Range lineRangeForRect (Rect aRect) {

		// A rect above the top of the view yields an empty default Range.
		if (aRect.y < 0)
			return new Range();
		else {
			int from,to;

			// A 1 pixel high rect within one row gives length 0, so callers use the index, and
			// drawView draws one line further.
			from = aRect.y/lineHeight();
			to	= (aRect.y+aRect.height)/lineHeight();
			// With the root hidden, pixel row 0 shows line 1, since line 0 is the root.
			if (!shouldDisplayRoot) {
				from++;
				to++;
			}

			return new Range (from, to-from);
		}

	}

	/** Returns the rectangle that the TreeView will draw for 
	[lineNumber], not counting branches of open nodes. */

	public Rect rectForLine (int lineNumber) {

		int lineHeight;

		lineHeight	= lineHeight();

		// With the root hidden, transformRect moves the result up one line, so line 1 starts at y
		// 0.
		return transformRect (new Rect (0, lineNumber * lineHeight, localBounds().width, lineHeight));

	}

	/**
	 * Returns the rect of the vertical gray line from below a node's image down to the middle of
	 * its last child's line. It is an empty rect for a leaf, a closed node or a node without
	 * children.
	 */
	Rect rectForHierarchyLine (Rect lineRect, Vector pathList) {

		Object object;
		Rect aRect;
		int lineCount, i, lastIndex;
		boolean isLeaf;
		Point point;

		object	= ((PathElement) pathList.lastElement()).object;

	        aRect	= new Rect();
		point	= new Point();
		transformPoint (point);

		if (shouldAvoidCallingObjectIsLeaf)
			isLeaf	= !nodeIsOpen (object);
		else
			isLeaf	= dataSource.objectIsLeaf (this, object) || !nodeIsOpen (object);


		if (isLeaf) {

			aRect.setBounds (0, 0, 0, 0);
			return transformRect (aRect);

		} else if (dataSource.childrenCountForObject (this, object) == 0) {

			aRect.setBounds (0, 0, 0, 0);
			return transformRect (aRect);

		}

		// Counts the node's own line and all lines of every child but the last. The line therefore
		// stops at the last child's first line, not at that child's descendants.
		lineCount	= 1;
		lastIndex	= dataSource.childrenCountForObject (this, object) - 1;

		for (i=0; i<lastIndex; i++)
			lineCount	= lineCount + lineCountForObject (dataSource.childAtIndex (this, object, i));


 
			// The x of the node's image centre.
			aRect.x	= (pathList.count()-1) * indentation() + TreeView.OPENER_LEFT_MARGIN + openerSize.width + openerRightMargin() + imageSize.width/2;

		aRect.x	+= point.x;

		// Starts at the image's bottom edge.
		aRect.y	= lineRect.y + (int)java.lang.Math.floor ((lineHeight() - imageSize.height) / 2.0);
		aRect.y	+= imageSize.height;
		aRect.width	= 1;
		// Ends half a line into the last child's line. Example: line height 18 with three one-line
		// children gives lineCount 3 and height 3*18 - 9 + 1 = 46.
		aRect.height	= lineCount * lineHeight() - lineHeight()/2 + 1;

		// Without boxes everything shifts left by OPENER_OFFSET.
		if (!drawsOpenCloseBoxes)
			aRect.x	-= OPENER_OFFSET;

		return aRect;

	}

	Rect rectForAccessory (Rect lineRect, Vector pathList) {

		Rect aRect;

		aRect	= new Rect();
		aRect.x	= accessoryRendererX();
		aRect.width	= width() - aRect.x;
		aRect.y	= lineRect.y;
		aRect.height	= lineRect.height;

		return aRect;

	}

	int accessoryRendererX () {

		Point aPoint;

		// Example: width 500 and ratio 20 give 500 - 20*500/100 = 400, so the accessory gets the
		// right 100 pixels.
		aPoint	= new Point (width() - accessoryRendererWidthRatio * width()/100, 0);
		transformPoint (aPoint);

		return aPoint.x;

	}

	Rect rectForUserData (Rect lineRect, Vector pathList) {

		Rect aRect;
		Point point;

		aRect	= new Rect();
		point	= new Point();
		transformPoint (point);

			// Starts right of the image plus IMAGE_RIGHT_MARGIN, matching the x layout of
			// rectForImage and rectForOpener.
			aRect.x	= (pathList.count()-1) * indentation() + TreeView.OPENER_LEFT_MARGIN + openerSize.width + openerRightMargin() + imageSize.width + TreeView.IMAGE_RIGHT_MARGIN;

		aRect.x	+= point.x;

		aRect.y	= lineRect.y;
		aRect.height	= lineRect.height;
		aRect.width	= localBounds().width - aRect.x;

		if (!drawsOpenCloseBoxes)
			aRect.x	-= OPENER_OFFSET;

		return aRect;

	}

	Rect rectForSelection (Rect lineRect, Vector pathList) {

		// this differs from rectForUserData in that it doesn't suck up all available width.

		Rect aRect;

		aRect	= rectForUserData (lineRect, pathList);

		// The width comes from the sizer, so a sizer must be set before this is called.
		aRect.width	= sizer.requiredWidthToDisplayObject (((PathElement) pathList.lastElement()).object);

		// Widened by 3 pixels on each side of the text.
		aRect.x	-= 3;
		aRect.width	+= 6;

		return aRect;

	}

	Rect rectForOpener (Rect lineRect, Vector pathList) {

		Rect aRect;
		Point point;

		aRect	= new Rect();
		point	= new Point();
		transformPoint (point);

		aRect.x	= (pathList.count()-1) * indentation() + TreeView.OPENER_LEFT_MARGIN;
		aRect.x	+= point.x;

		aRect.y	= lineRect.y + (int)java.lang.Math.floor ((lineRect.height - openerSize.height) / 2.0);
		aRect.width	= openerSize.width;
		aRect.height	= openerSize.height;

		if (!drawsOpenCloseBoxes)
			aRect.x	-= OPENER_OFFSET;

		return aRect;

	}

	Rect rectForOpenerClick (Rect lineRect, Vector pathList) {

		// this differs from rectForOpener in that its dimensions are larger.

		Rect aRect;

		aRect	= rectForOpener (lineRect, pathList);

		// 3 pixels of slop on every side make the small box easier to hit.
		aRect.x	-= 3;
		aRect.width	+= 6;
		aRect.y	-= 3;
		aRect.height	+= 6;

		return aRect;

	}

	Rect rectForImage (Rect lineRect, Vector pathList) {

		Rect aRect;
		Point point;

		aRect	= new Rect();
		point	= new Point();
		transformPoint (point);

			aRect.x	= (pathList.count()-1) * indentation() + TreeView.OPENER_LEFT_MARGIN + openerSize.width + openerRightMargin();

		aRect.x	+= point.x;

		aRect.y	= lineRect.y + (int)java.lang.Math.floor ((lineRect.height - imageSize.height)/  2.0);
		aRect.width	= imageSize.width;
		aRect.height	= imageSize.height;

		if (!drawsOpenCloseBoxes)
			aRect.x	-= OPENER_OFFSET;

		return aRect;

	}

	/**
	 * Opens each only child in turn, down to the first node with no children or more than one. The
	 * only child is opened even if it is a leaf.
	 */
	void cascadeOpen (Object object) {

		int childrenCount;
		Object child;

		childrenCount	= dataSource.childrenCountForObject (this, object);

		if (childrenCount == 1) {

			child	= dataSource.childAtIndex (this, object, 0);
			markNodeAsOpen (child);

			cascadeOpen (child);

		}

	}

	void validateSelection () {

		int count;

		if (selectedPath != null) {

			count	= selectedPath.count();
			validatePath (selectedPath);

			// A shorter path means the selection was inside a node that just closed. The closed
			// node itself becomes selected.
			if (count != selectedPath.count()) {

				// validatePath had to chop off the selection; now re-select

				Vector svector;

				svector	= selectedPath;
				// With selectedPath null, selectRow skips dirtying the old line, and the line is
				// taken from svector instead.
				selectedPath	= null;
				selectRow (lineNumberForPath (svector), false, true);

			}

		}

	}

	void markNodesAsOpenRecursively (Object object) {

		int childrenCount, i;

		markNodeAsOpen (object);

		if (!dataSource.objectIsLeaf (this, object)) {

		 	for (i=0, childrenCount = dataSource.childrenCountForObject (this, object);
				i<childrenCount;
				i++)

				markNodesAsOpenRecursively (dataSource.childAtIndex (this, object, i));

		} else
			return;

	}

	void markNodesAsClosedRecursively (Object object) {

		int childrenCount, i;

		markNodeAsClosed (object);

		if (!dataSource.objectIsLeaf (this, object)) {

		 	for (i=0, childrenCount = dataSource.childrenCountForObject (this, object);
				i<childrenCount;
				i++)

				markNodesAsClosedRecursively (dataSource.childAtIndex (this, object, i));

		} else
			return;

	}

	void toggleOpenClose (int line, Vector pathList, boolean allSubObjects) {

		Object object;
		Rect rect;

		object	= ((PathElement) pathList.lastElement()).object;

		if (nodeIsOpen (object))
			if (allSubObjects)
				markNodesAsClosedRecursively (object);
			else
				markNodeAsClosed (object);
		else {

			if (allSubObjects)
				markNodesAsOpenRecursively (object);
			else {

				markNodeAsOpen (object);

				if (cascadeOpenEnabled)
					cascadeOpen (object);

			}

		}

		validateSelection();
		sizeToMinSize();

		// Opening or closing moves every line below, so everything from this line to the bottom is
		// repainted.
		rect	= rectForLine (line);
		rect.height	= localBounds().height - rect.y;

		addDirtyRect (rect);

	}

	/**
	 * Returns the widest line, in pixels, among the visible descendants of an open rootObject, or
	 * the width of rootObject's own line when it is closed. parentPathList only supplies the depth
	 * through its count, and it is restored before returning.
	 */
	int requiredWidthToDisplayObject (Object rootObject, Vector parentPathList) {

		int childrenCount, i, max, w, childWidth;
		Object object;

		max	= 0;	// start out small and keep going.

		w	= parentPathList.count() * indentation() + TreeView.OPENER_LEFT_MARGIN + openerSize.width + openerRightMargin() + imageSize.width + TreeView.IMAGE_RIGHT_MARGIN;

		if (nodeIsOpen (rootObject)) {

			for (i=0, childrenCount = dataSource.childrenCountForObject (this, rootObject);
				i<childrenCount;
				i++) {

				object	= dataSource.childAtIndex (this, rootObject, i);

				// 20 pixels of slack are added to every measured line.
				childWidth	= w + sizer.requiredWidthToDisplayObject (dataSource.childAtIndex (this, rootObject, i)) + 20;	// 20 pixels of extra room

				if (childWidth > max)
					max	= childWidth;

				boolean isLeaf;

				if (shouldAvoidCallingObjectIsLeaf)
					isLeaf	= !nodeIsOpen (object);
				else
					isLeaf	= dataSource.objectIsLeaf (this, object) || !nodeIsOpen (object);


				if (!isLeaf) {

					// Pushed for the recursive call and popped right after, so the count is one
					// deeper below this node.
					parentPathList.addElement (rootObject);

					if ((childWidth = requiredWidthToDisplayObject (object, parentPathList)) > max)
						max	= childWidth;

					parentPathList.removeLastElement();

				}

			}

			return max;

		} else


		return w + sizer.requiredWidthToDisplayObject (rootObject) + 20;

	}

	/** Set the icons TreeViews use. The icons are used by all TreeView objects. */

	public static void setTreeViewImages (Bitmap openIcon, Bitmap closeIcon) {

		plusIcon	= openIcon;
		minusIcon	= closeIcon;

		// openerSize is taken from the open icon only.
		openerSize	= new Size (plusIcon.width(), plusIcon.height());

	}

	/** Creates an empty TreeView object. */

	public TreeView() {

		super (0, 0, 0, 0);

		// The icons are static, so they are loaded once and shared by every TreeView. Icons set
		// earlier through setTreeViewImages are kept.
		if (plusIcon == null) {

			plusIcon	= Bitmap.bitmapNamed ("plus.gif", true, true);
			openerSize	= new Size (plusIcon.width(), plusIcon.height());

		}

		if (minusIcon == null)
			minusIcon	= Bitmap.bitmapNamed ("minus.gif", true, true);

	}

	/** Tells the TreeView that the data source is slow; closed parent 
	nodes then show an open box without asking for their children count. */

        public void setHasSlowDataSource (boolean slowDataSource) {
                this.slowDataSource = slowDataSource;
        }

	/** Returns whether the data source for this tree is slow. */

        public boolean hasSlowDataSource () {
                return slowDataSource;
        }

	/** Indicates whether the TreeView should display open/close 
	boxes to the left of nodes. */

	public void setDrawsOpenCloseBoxes (boolean boo) {

		drawsOpenCloseBoxes	= boo;

	}

	/** Sets whether the TreeView behaves like a popup menu: the 
	selection follows the mouse and is committed on mouse up. 
	The default is false. */

	public void setPopupSelectionMode (boolean popupSelectionMode) {

		this.popupSelectionMode	= popupSelectionMode;

	}

	/** Sets the data source for a tree view and rebuilds the tree 
	from it. Tree views query their data source when displaying node 
	information. */

	public void setDataSource (TreeViewDataSource dataSource) {

		this.dataSource	= dataSource;
		// The rebuild closes every node but the root and reselects the old selection, so the data
		// source must already answer queries.
		treeStructureChanged();

	}

	/** Returns the data source associated with the tree view. */

	public TreeViewDataSource dataSource() {

		return dataSource;

	}

	/** Sets the number of pixels that the TreeView uses to display 
	one of the nodes. */

	public void setLineHeight (int lineHeight) {

		this.lineHeight	= lineHeight;

	}

	/** Returns the number of pixels that the TreeView uses to display 
	one of the nodes. */

	public int lineHeight() {

		return lineHeight;

	}

	/** The minimum size required to display this tree. */

	public Size minSize() {

		int w, w2;
		Size aSize;

		// Lazy width or a missing sizer keeps the current width. Otherwise the width is the larger
		// of the root's own line and the widest visible descendant.
		if (computesWidthLazy || sizer == null)
			w	= width();
		else
			w	= TreeView.OPENER_LEFT_MARGIN + openerSize.width + openerRightMargin() + imageSize.width + TreeView.IMAGE_RIGHT_MARGIN + sizer.requiredWidthToDisplayObject (dataSource.rootObject (this));

		if (!(computesWidthLazy || sizer == null)  && (w2 = requiredWidthToDisplayObject (dataSource.rootObject (this), new Vector())) > w)
			w	= w2;

		// Never narrower than the superview.
		if (superview() != null && w < superview().width())
			w	= superview().width();

		// A hidden root removes one line from the height and the root's opener column from the
		// width.
		if (!shouldDisplayRoot)
			aSize	= new Size (w - (TreeView.OPENER_LEFT_MARGIN + openerSize.width), lineHeight() * (lineCount() - 1));
		else
			aSize	= new Size (w, lineHeight() * lineCount());

		return aSize;

	}

	/** Returns the number of total lines available. */

	public int lineCount() {

		// Walks the whole open tree unless the root's count is cached.
		return lineCountForObject (dataSource.rootObject (this));

	}

	/** Sets the color used to paint the background of the TreeView. The default is white. */

	public void setBackgroundColor (Color color) {

		backgroundColor	= color;

	}

	/** Returns the color used to paint the background of the TreeView. */

	public Color backgroundColor() {

		return backgroundColor;

	}

	/** Sets the number of pixels in the TreeView to indent each descent from an ancestor. */

	public void setIndentation (int indentation) {

		this.indentation	= indentation;

	}

	/** Returns the number of pixels in the TreeView to indent each descent from an ancestor. */

	public int indentation() {

		return indentation;

	}

	/** Sets the specified renderer to draw object information. The 
	renderer is used to draw all objects in the tree. */

	public void setRenderer (Renderer aRenderer) {

		renderer	= aRenderer;

	}

	/** Returns the renderer used to draw object information. */

	public Renderer renderer() {

		return renderer;

	}

	/** Sets the renderer that draws each object a second time in an 
	accessory area at the right side of its line. <p> 
	<em>See Also:</em> <UL type="square"><li> [setAccessoryRendererWidthRatio], </UL>*/

	public void setAccessoryRenderer (Renderer accessoryRenderer) {

		this.accessoryRenderer	= accessoryRenderer;

	}

	/** Returns the renderer used to draw the accessory area. */

	public Renderer accessoryRenderer() {

		return accessoryRenderer;

	}

	/** Sets the width of the accessory area as a percentage of the view's current width. The default is 20. */

	public void setAccessoryRendererWidthRatio (int ratio) {

		accessoryRendererWidthRatio	= ratio;

	}

	/** Returns the width of the accessory area as a percentage of the view's width. */

	public int accessoryRendererWidthRatio() {

		return accessoryRendererWidthRatio;

	}

	/** Draws one line of the tree. Returns the right edge of the 
	line's selection rect when the width is computed lazily. */

	public int drawLine (Graphics gr, int row, Vector pathList) {

		Rect clip, lineRect, r, r2, imageRect, selectionRect;
		boolean selected;
		Object object;
		Image image;
		Bitmap treeBMap;

		clip	= gr.clipRect();

		lineRect	= rectForLine (row);

		object	= ((PathElement) pathList.lastElement()).object;

		selected	= false;
		selectionRect	= null;

		// draw the vertical line down to the last child

		r	= rectForHierarchyLine (lineRect, pathList);

		// With the root hidden, row 0 is the root; its vertical line is started 5 pixels lower.
		if (!shouldDisplayRoot && row == 0) {

			r.y	+= 5;
			r.height	-= 5;

		}

		// The hierarchy line is drawn before the clip test on lineRect. It runs down into lines
		// that may lie in the clip even when this one doesn't.
		r.intersectWith (clip);

		if (!r.isEmpty()) {

			gr.setColor (Color.lightGray);
			gr.fillRect (r);

		}

		// The view's own width, which can't raise drawView's lazy width.
		if (!clip.intersects (lineRect))
			return lineRect.width;

		if (computesWidthLazy)
			selectionRect	= rectForSelection (lineRect, pathList);

		// The selection is matched by identity with this line's object.
		if (selectedPath != null && selectedPath.count() > 0 && ((PathElement) selectedPath.lastElement()).object == object) {

			// draw selection

			if (computesWidthLazy)
				r	= new Rect (selectionRect);
			else
				r	= rectForSelection (lineRect, pathList);


			gr.setColor (selectionColor);

			r.x++;
			r.width	-= 2;

			r.y++;
			r.height	-= 2;

			// With an opaque renderer the fill is skipped; the renderer still gets the selected
			// flag.
			if (renderer == null || !renderer.isOpaque())
				gr.fillRect (r);

			selected	= true;

		}

		if (!dataSource.objectIsLeaf (this, object)) {

			 // must draw the "+" or the "-"

			r2	= rectForOpener (lineRect, pathList);

			if (r2.intersects (clip) && drawsOpenCloseBoxes) {

				// Plus for a closed node with children; a slow data source isn't asked for the
				// count, so its closed nodes always get plus. Minus for open nodes and for closed
				// nodes without children.
				if ((!nodeIsOpen (object)) && (slowDataSource || dataSource.childrenCountForObject (this, object) != 0))
					treeBMap	= plusIcon;
				else
					treeBMap	= minusIcon;

				treeBMap.drawAt (gr, r2.x, r2.y);

			}

			// draw the object's icon, if any of course

			imageRect	= rectForImage (lineRect, pathList);

			if (imageRect.intersects (clip)) {

				image	= dataSource.imageForObject (this, object);

				if (image != null)
					image.drawAt (gr, imageRect.x, imageRect.y);

			}

			// draw the line from the opener to the icon

			if (drawsOpenCloseBoxes) {

				// Horizontal connector from the opener's right edge to the image.
				r.x	= r2.x + openerSize.width;
				r.y	= r2.y + openerSize.height / 2;
				r.width	= imageRect.x - r.x;
				r.height	= 1;

			} else if (row > 0) {

				// must be a child, not a parent.

				r.x	= r2.x + openerSize.width / 2;
				r.y	= r2.y + openerSize.height / 2;
				r.width	= imageRect.x - r.x;
				r.height	= 1;

			} else {

				// must be the root.

				r.setBounds (0, 0, 0, 0);

			}

			r.intersectWith (clip);

			if (!r.isEmpty()) {

				gr.setColor (Color.lightGray);
				gr.fillRect (r);

			}

		} else {

			// draw the object's icon, if any of course (here, its a child)

			imageRect	= rectForImage (lineRect, pathList);

			if (imageRect.intersects (clip)) {

				image	= dataSource.imageForObject (this, object);

				if (image != null)
					image.drawAt (gr, imageRect.x, imageRect.y);

			}

			// draw the line connecting to the parent

			r2	= new Rect (imageRect);

			// Starts just left of the parent's vertical line, which sits at the opener centre (see
			// openerRightMargin), and runs to the image.
			r2.x	-= openerRightMargin() + openerSize.width / 2 + 1;
			r2.y	+= imageSize.height / 2 - 1;
			r2.width	= imageRect.x - r2.x;
			r2.height	= 1;
			r2.intersectWith (clip);

			if (!r2.isEmpty()) {

				gr.setColor (Color.lightGray);
				gr.fillRect (r2);

			}

		}

		// draw the item using the renderer

		if (renderer != null) {

			r2	= rectForUserData (lineRect, pathList);

			// The renderer stops where the accessory area begins.
			if (accessoryRenderer != null)
				r2.width	= accessoryRendererX() - r2.x;
			else
				r2.width	= lineRect.width - r2.x;

			if (r2.intersects (clip))
				renderer.renderObject (gr, ((PathElement) pathList.lastElement()).object, r2, this, selected);

			// draw the accessory renderer, if any

			if (accessoryRenderer != null) {

				r2	= rectForAccessory (lineRect, pathList);

				if (r2.intersects (clip))
					accessoryRenderer.renderObject (gr, ((PathElement) pathList.lastElement()).object, r2, this, selected);

			}

		}

		// The right edge lets drawView widen the view in lazy mode.
		if (computesWidthLazy)
			return selectionRect.x + selectionRect.width;
		else
			return 0;	// ignore

	}

	public void drawView (Graphics graphics) {

		Range range;
		Vector pathList, pathList2;
		int topLine, lineCount, width8, i, startLine, childIdx, childrenCount, optimalWidth;
		Object object;

		range	= lineRangeForRect (graphics.clipRect());

		// Path to the first line in the clip. Its ancestors are drawn first so their vertical
		// lines reach into the clip.
		pathList	= pathForLine (range.index);
		topLine	= range.index;
		lineCount	= range.length;

		graphics.setColor (backgroundColor);

		graphics.fillRect (graphics.clipRect());

		// draw the ancestors of the first visible line

		pathList2	= new Vector();

		// Here lineCount tracks each ancestor's own line number: its parent's line, plus 1, plus
		// the lines of its earlier siblings.
		for (lineCount = 0, i=0; pathList != null && i<pathList.count()-1; i++) {

			pathList2.addElement (pathList.elementAt (i));
			drawLine (graphics, lineCount++, pathList2);

			object	= ((PathElement) pathList2.lastElement()).object;

			for (childIdx=0, childrenCount = ((PathElement) pathList.elementAt (i+1)).index;
				childIdx<childrenCount;
				childIdx++)

				lineCount	+= lineCountForObject (dataSource.childAtIndex (this, object, childIdx));

		}

		startLine	= range.index;
		lineCount	= range.length;
		width8	= width();
		optimalWidth	= width8;

		// draws one line more than the range covers

		while (lineCount-- >= 0 && pathList != null) {

			if ((optimalWidth = drawLine (graphics, startLine++, pathList)) > width8)
				width8	= optimalWidth;

			pathList	= pathAfter (pathList);

		}

		// The resize is posted to run later through performCommand instead of resizing inside the
		// draw.
		if (computesWidthLazy && width8 > width())
			Application.application().performCommandLater (this, "resize", new Integer (width8), true);

	}

	public boolean canPerformCommand (String cmd) {

		return cmd.equals ("resize");

	}

	public void performCommand (String cmd, Object arg) {

		// Only the width changes; the height stays.
		if (cmd.equals ("resize"))
			sizeTo (((Integer) arg).intValue(), height());

	}

	/** Sends the command to the target, if both are set. */

	public void performCommand() {

		if (target != null && command != null)
			target.performCommand (command, this);

	}

	/** Sends the double-click command to the target, if both are set. */

	public void performDoubleCommand() {

		if (target != null && doubleCommand != null)
			target.performCommand (doubleCommand, this);

	}

	/** Call this method to open all branches of a tree view. */

	public void openTreeRecursively() {

		markNodesAsOpenRecursively (dataSource.rootObject (this));

		validateSelection();
		sizeToMinSize();

		setDirty (true);

	}

	/** Respond to mouse down events by selecting the object clicked and/or displaying the branch if it is a parent node */

	public boolean mouseDown (MouseEvent theEvent) {

		Range range;
		Rect rect, rect2;
		Point point;
		Vector pathList;
		Object object;

		setFocusedView();

		point	= new Point (theEvent.x, theEvent.y);

		range	= lineRangeForRect (new Rect (point.x, point.y, 1, 1));

		selecting	= false;

		if (range.index < lineCount()) {

			pathList	= pathForLine (range.index);
			object	= ((PathElement) pathList.lastElement()).object;
			rect	= rectForLine (range.index);

			// Only parents react to the opener box or to a double click on the image.
			if (!dataSource.objectIsLeaf (this, object)) {

				// modifier bit 2 opens or closes all descendants as well

				if (rectForOpenerClick (rect, pathList).contains (point.x, point.y)) {

					// Modifier bit 2 makes the toggle apply to all descendants too.
					toggleOpenClose (range.index, pathList, (theEvent.modifiers() & 2) == 2);

					return true;

				} else if (theEvent.clickCount() == 2 && rectForImage (rect, pathList).contains (point.x, point.y)) {

					toggleOpenClose (range.index, pathList, (theEvent.modifiers() & 2) == 2);

					return true;

				}

			}

			// The clickable area runs from the selection rect's left edge to the right edge of the
			// view, plus the image.
			rect2	= rectForSelection (rect, pathList);
			rect2.width	= localBounds().width - rect2.x;

			rect2.unionWith (rectForImage (rect, pathList));

			if (rect2.contains (point.x, point.y)) {

				if (popupSelectionMode)
					selectRow (range.index, true, true);	// temporary selection
				else
					selectRow (range.index, false, true);

				selectedRowOnMouseDown	= range.index;
				selecting	= true;

				// Any click count above 1 sends the double command.
				if (theEvent.clickCount() == 1)
					performCommand();
				else
					performDoubleCommand();

				return true;

			}

		}

		return false;

	}

	/** Returns the selection rect of the specified [lineNumber]; 
	the rect is empty for line 0 and for lines past the end. */

	public Rect drawnRectForLine (int lineNumber) {

		Vector aPath;
		Rect aRect;

		if (lineNumber <= 0 || lineNumber >= lineCount())
			return new Rect();
		else {

			aPath	= pathForLine (lineNumber);
			aRect	= rectForSelection (rectForLine (lineNumber), aPath);

			return aRect;

		}

	}

	/** Controls whether the TreeView treats mouse events as selection events. */

	public void setSelecting (boolean selecting) {

		this.selecting	= selecting;

	}

	/** Returns whether the TreeView should interpret mouse events as selection events. */

	public boolean isSelecting() {

		return selecting;

	}

	public void mouseDragged (MouseEvent theEvent) {

		Range range;
		Point point;

		// mouseMoved calls this too, so in popup mode plain movement also counts as a drag.
		dragOccured	= true;	// reset by mouseUp.

		point	= new Point (theEvent.x, theEvent.y);

		if (selecting) {

			range	= lineRangeForRect (new Rect (point.x, point.y, 1, 1));

			if (popupSelectionMode) {

				// In popup mode, a point outside the view or past the tree goes back to the row
				// selected before the temporary selection began.
				if (!localBounds().contains (point.x, point.y))
					range	= new Range();

				if (range.index < 0)
					range.index	= -1;
				else if (range.index >= lineCount())
					range.index	= -1;

				if (range.index == -1)
					selectRow (wasSelectedRow, true, notifiesDuringDrag);	// back to the row selected before
				else
					selectRow (range.index, true, notifiesDuringDrag);	// temporary selection

			} else {

				// Outside popup mode the row is clamped into the tree; line 0 is excluded when the
				// root is hidden.
				if (shouldDisplayRoot) {

					if (range.index < 0)
						range.index	= 0;
					else if (range.index >= lineCount())
						range.index	= lineCount() - 1;

				} else {

					if (range.index < 1)
						range.index	= 1;
					else if (range.index >= lineCount())
						range.index	= lineCount() - 1;

				}

				selectRow (range.index, false, notifiesDuringDrag);

			}

			if (shouldDisplayRoot) {

				if (range.index >= 0 && range.index < lineCount())
					scrollRectToVisible (rectForLine (range.index));
				else if (point.y < 0)
					scrollRectToVisible (rectForLine (0));
				else
					scrollRectToVisible (rectForLine (lineCount() - 1));

			} else {

				if (range.index >= 0 && range.index < lineCount()) {

					if (range.index == 0)
						range.index	= 1;

					scrollRectToVisible (rectForLine (range.index));

				} else if (point.y < 0)
					scrollRectToVisible (rectForLine (1));
				else
					scrollRectToVisible (rectForLine (lineCount() - 1));

			}

		}

	}

	/**
	 * Mutates and returns the point; untransformPoint undoes it. With the root hidden, the shift
	 * is one line up and the root's opener column to the left.
	 */
	Point transformPoint (Point point) {

		// transforms a point if this tree is not displaying the root object

		if (!shouldDisplayRoot) {

			point.x	-= TreeView.OPENER_LEFT_MARGIN + openerSize.width;
			point.y	-= lineHeight();

		}

		return point;

	}

	Point untransformPoint (Point point) {

		if (!shouldDisplayRoot) {

			point.x	+= TreeView.OPENER_LEFT_MARGIN + openerSize.width;
			point.y	+= lineHeight();

		}

		return point;

	}

	Rect transformRect (Rect aRect) {

		// transforms a rect if this tree is not displaying the root object

		if (!shouldDisplayRoot) {

			aRect.x	-= TreeView.OPENER_LEFT_MARGIN + openerSize.width;
			aRect.y	-= lineHeight();

		}

		return aRect;

	}

	Rect untransformRect (Rect aRect) {

		if (!shouldDisplayRoot) {

			aRect.x	+= TreeView.OPENER_LEFT_MARGIN + openerSize.width;
			aRect.y	+= lineHeight();

		}

		return aRect;

	}

	public void mouseUp (MouseEvent theEvent) {

		Range range;
		Rect visibleRect;
		Point point;

		visibleRect	= new Rect();
		computeVisibleRect (visibleRect);

		point	= new Point (theEvent.x, theEvent.y);

		selecting	= false;

		// In popup mode the temporary selection is committed on release, and a release outside the
		// visible rect falls back to the earlier row. Otherwise, if drag notifications were off
		// and the row moved, the final row is selected again once with notification.
		if (popupSelectionMode && (dragOccured || visibleRect.contains (point.x, point.y))) {

			range	= lineRangeForRect (new Rect (point.x, point.y, 1, 1));

			if (!visibleRect.contains (point.x, point.y))
				range	= new Range();

			if (range.index < 0 || range.index >= lineCount())
				selectRow (wasSelectedRow, false, true);
			else
				selectRow (range.index, false, true);

			if (selectedPath != null)
				scrollRectToVisible (rectForLine (selectedRow()));

		} else if (!notifiesDuringDrag && selectedRow() != selectedRowOnMouseDown)
			selectRow (selectedRow(), false, true);

		dragOccured	= false;

	}

	/** If the TreeView is in popup selection mode, the selection 
	follows the mouse. */

	public void mouseMoved (MouseEvent event) {

		if (popupSelectionMode) {

			// selecting is set only for this call so that mouseDragged moves the selection.
			selecting	= true;
			mouseDragged (event);
			selecting	= false;

		}

	}

	/** If the TreeView is in popup selection mode, restores the previous selection when the mouse exits. */

	public void mouseExited (MouseEvent event) {

		if (popupSelectionMode)
			selectRow (wasSelectedRow, true, true);

	}

	public boolean wantsAutoscrollEvents() {

		return true;

	}

	/** Informs the TreeView that the lines within the tree have 
	changed. */

	public void treeChanged() {

		invalidateLineCountCache();
		sizeToMinSize();
		setDirty (true);

	}

	/** Informs the TreeView that the structure of the tree has changed. 
	All nodes are closed except the root, and the selection is restored. */

	public void treeStructureChanged() {

		Vector pathList;
		Object root;

		// Saved as plain objects before the open state is wiped, then restored by matching them
		// with equals.
		pathList	= selectedPath();

		clearOpenNodes();
		invalidateLineCountCache();

		root	= dataSource.rootObject (this);

		if (root != null) {

			markNodeAsOpen (root);

			if (cascadeOpenEnabled)
				cascadeOpen (root);

		}

		// Cleared so that selectRow doesn't resolve the old PathElement indexes, which may no
		// longer fit the data.
		selectedPath	= null;

		if (pathList != null && pathList.count() > 0)
			selectPath (pathList);

		sizeToMinSize();
		setDirty (true);

	}

	/** Identifies the icon size in your images. */

	public void setImageSize (Size size) {

		imageSize	= size;

	}

	/** Returns the icon size for images. */

	public Size imageSize() {

		return imageSize;

	}

	/** Enables or disables cascade-open, which opens all single-child branches below a node that gets opened. */

	public void setCascadeOpenEnabled (boolean enabled) {

		cascadeOpenEnabled	= enabled;

	}

	/** Returns whether cascade-open is enabled or not. */

	public boolean cascadeOpenEnabled() {

		return cascadeOpenEnabled;

	}

	/** Assigns the Sizer instance that the tree should use to 
	calculate the number of pixels it should draw for each tree object row. */

	public void setSizer (Sizer sizer) {

		this.sizer	= sizer;

	}

	/** Returns the Sizer instance the TreeView is using to compute line sizes. */

	public Sizer sizer() {

		return sizer;

	}

	/** Selects the specified row; a row outside the tree clears the 
	selection. A temporary selection remembers the row selected before 
	it and doesn't notify the observer. */

	public void selectRow (int row, boolean temporary, boolean notify) {

		// wasSelectedRow is taken only at the first of a run of temporary selections; a permanent
		// selection starts a new run.
		if (temporary && firstTemporarySelection) {

			wasSelectedRow	= selectedRow();
			firstTemporarySelection	= false;

		} else if (!temporary)
			firstTemporarySelection	= true;

		// The old line is dirtied before the path changes.
		if (selectedPath != null)
			addDirtyRect (rectForLine (selectedRow()));

		if (row < lineCount() && row >= 0) {

			selectedPath	= pathForLine (row);
			addDirtyRect (rectForLine (row));

		} else
			selectedPath	= null;

		// Temporary selections never notify.
		if (notify && observer != null && !temporary)
			observer.selectionDidChange (this);

	}

	/** Returns the number of the selected row, or -1 if nothing is selected. */

	public int selectedRow() {

		if (selectedPath == null)
			return -1;

		// Recomputed from the path on each call, walking the tree.
		return lineNumberForPath (selectedPath);

	}

	public void selectRoot() {

		Vector path;

		path	= new Vector();
		// A one-element path resolves to line 0.
		path.addElement (dataSource.rootObject (this));

		selectPath (path);

	}

	/** Opens every node along the specified path. */

	public void ensurePathVisible (Vector pathList) {

		int i;

		// Every element is opened, including the last one.
		for (i=0; i<pathList.count(); i++)
			markNodeAsOpen (pathList.elementAt (i));

		sizeToMinSize();
		setDirty (true);

	}

	/** Scrolls the line of the specified path into view. */

	public void scrollPathToVisible (Vector pathList) {

		int lineNumber;

		if (pathList != null) {

			lineNumber	= lineNumberForRegularPath (pathList);

			if (lineNumber != -1)
				scrollRectToVisible (rectForLine (lineNumber));

		}

	}

	/** Selects the line of the specified path, or clears the selection 
	if the path is null. This call doesn't cause the tree to cascade open. */

	public void selectPath (Vector pathList) {

		int lineNumber;

		if (pathList != null)
			lineNumber	= lineNumberForRegularPath (pathList);
		else
			lineNumber	= -1;

		selectRow (lineNumber, false, true);

	}

	/** Returns whether the selected item can be expanded. */

	public boolean canExpandSelectedItem() {

		Vector pathList;
		Object object;

		pathList	= selectedPath();
		object	= null;

		// selectedPath() holds plain objects, so the last element is the node itself.
		if (pathList != null && pathList.count() > 0)
			object	= pathList.lastElement();

		if (object != null && !dataSource.objectIsLeaf (this, object))
			return true;
		else
			return false;

	}

	/** Opens the selected item, and all its descendants if [recursive] is true. */

	public void expandSelectedItem (boolean recursive) {

		Vector pathList;
		Object object;

		pathList	= selectedPath();
		object	= null;

		if (pathList != null && pathList.count() > 0)
			object	= pathList.lastElement();

		// Also true for a node that is already open.
		if (object != null && !dataSource.objectIsLeaf (this, object)) {

			if (recursive)
				markNodesAsOpenRecursively (object);
			else
				markNodeAsOpen (object);

			sizeToMinSize();
			setDirty (true);

		}

	}

	/** Returns whether the selected item can be collapsed. */

	public boolean canCollapseSelectedItem() {

		Vector pathList;
		Object object;

		pathList	= selectedPath();
		object	= null;

		if (pathList != null && pathList.count() > 0)
			object	= pathList.lastElement();

		if (object != null && !dataSource.objectIsLeaf (this, object) && nodeIsOpen (object))
			return true;
		else
			return false;

	}

	/** Closes the selected item, and all its descendants if [recursive] is true. */

	public void collapseSelectedItem (boolean recursive) {

		Vector pathList;
		Object object;

		pathList	= selectedPath();
		object	= null;

		if (pathList != null && pathList.count() > 0)
			object	= pathList.lastElement();

		if (object != null && !dataSource.objectIsLeaf (this, object) && nodeIsOpen (object)) {

			if (recursive)
				markNodesAsClosedRecursively (object);
			else
				markNodeAsClosed (object);

			sizeToMinSize();
			setDirty (true);

		}

	}

	/** Returns the path of the selected row. */

	public Vector selectedPath() {

		int i;
		Vector pathList;

		pathList	= new Vector();

		if (selectedPath != null)
			for (i=0; i<selectedPath.count(); i++)
				pathList.addElement (((PathElement) selectedPath.elementAt (i)).object);

		return pathList;

	}

	/** Sets the color of the tree's selection. The default is dark blue. */

	public void setSelectionColor (Color color) {

		selectionColor	= color;

		if (selectedPath != null)
			addDirtyRect (rectForLine (selectedRow()));

	}

	/** Returns the selection color. The dark blue default can be changed with [setSelectionColor]. */

	public Color selectionColor() {

		return selectionColor;

	}

	/** Sets the observer for the tree view. */

	public void setObserver (TreeViewObserver observer) {

		this.observer	= observer;

	}

	/** Returns the tree view's observer. */

	public TreeViewObserver observer() {

		return observer;

	}

	/** Sets whether the tree view sends select notifications 
	to its observer while the user drags the mouse. */

	public void setNotifiesDuringDrag (boolean notifies) {

		notifiesDuringDrag	= notifies;

	}/** Returns whether the tree view sends select notifications 
	to its observer while the user drags the mouse. */

	public boolean notifiesDuringDrag() {

		return notifiesDuringDrag;

	}/** Sets whether the TreeView displays the root object 
	of its data source. <P>
	Caveat: When you add or remove the root object from the display, 
	all of the coordinates of branch objects below the root also 
	change. */

	public void setShouldDisplayRoot (boolean boo) {

		shouldDisplayRoot	= boo;

	}

	/** Returns whether the TreeView displays the root object of its data source. */

	public boolean shouldDisplayRoot() {

		return shouldDisplayRoot;

	}

	/** Indicates where to send an action message when an event occurs. */

	public void setTarget (Target aTarget) {

		target	= aTarget;

	}/** Returns the tree view's target. */

	public Target target() {

		return target;

	}

	/** Sets the command that the TreeView sends to its target when 
	the user clicks an item. */

	public void setCommand (String cmd) {

		command	= cmd;

	}	/** Returns the command that the TreeView sends to its target. */

	public String command() {

		return command;

	}/** Sets the action that the TreeView sends to its 
	[Target] when the user double-clicks. */

	public void setDoubleCommand (String doubleCmd) {

		doubleCommand	= doubleCmd;

	}

	/** Returns the double-command that the TreeView sends to its target. */

	public String doubleCommand() {

		return doubleCommand;

	}

	int rowCount() {

		return lineCountForObject (dataSource.rootObject (this));

	}

	boolean rowMatchesPattern (int row, String pattern, boolean caseInsensitive) {

		Vector pathList;
		PathElement pe;
		String source;

		// rowCount walks the tree, and so does pathForLine below.
		if (row >= rowCount() || row < 0)
			return false;

		pathList	= pathForLine (row);

		if (pathList.count() > 0) {

			pe	= (PathElement)pathList.lastElement();

			if (objectToStringConverter != null)
				source	= objectToStringConverter.objectToString (pe.object);
			else
				source	= pe.object.toString();

			if (caseInsensitive) {

				// Substring match; case-insensitive mode upper-cases both sides.
				if (source.toUpperCase().indexOf (pattern.toUpperCase()) != -1)
					return true;

			} else {

				if (source.indexOf (pattern) != -1)
					return true;

			}

		}

		return false;

	}

	/** Asks whether the FindTarget object is ready for
	   a find request. */

	public boolean findTargetReady() {

		if (observer != null)
			return observer.treeWillStartFind (this);
		else
			return true;

	}

	/** Asks the FindTarget to do its find action. */

	public boolean findPattern (String pattern, boolean caseInsensitive, boolean forward, boolean wrap) {

		int row;
		Rect rect, visibleRect;

		// The observer's answer is ignored here, unlike in findTargetReady.
		if (observer != null)
			observer.treeWillStartFind (this);

		// With wrap, the search starts just outside the tree so the first step lands on row 0 or
		// the last row. Without it, the search starts next to the selection; with nothing
		// selected, a forward search starts at row 0 and a backward one finds nothing.
		if (wrap)
			if (forward)
				row	= -1;
			else
				row	= rowCount();
		else
			row	= selectedRow();

		while (true) {

			if (forward) {

				// The search ends at the tree's edge and never goes round.
				if ((++row) >= rowCount())
					return false;

			} else if ((--row) < 0)
				return false;

			if (rowMatchesPattern (row, pattern, caseInsensitive)) {

				selectRow (row, false, true);	// notify the observer

				rect	= rectForLine (row);
				visibleRect	= new Rect();
				computeVisibleRect (visibleRect);
				// Extends the rect half a view above the line and makes it one view high, so the
				// found line lands near the middle.
				rect.y	-= visibleRect.height/2;	// center the found line
				rect.height	= visibleRect.height;
				scrollRectToVisible (rect);

				return true;

			}

		}


	}

	/** Sets the converter used to turn objects into the strings searched by [findPattern]. */

	public void setObjectToStringConverter (ObjectToStringConverter converter) {

		objectToStringConverter	= converter;

	}

	/** Returns the current object-to-String converter. */

	public ObjectToStringConverter objectToStringConverter() {

		return objectToStringConverter;

	}

}
