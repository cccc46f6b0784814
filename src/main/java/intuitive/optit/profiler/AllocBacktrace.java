/*
 * Shows, for one class, the stack backtraces that allocated its instances: a tree of backtraces on
 * top, a flat sorted table of allocation locations below, and a one-line status field at the
 * bottom. `requestBacktraces` asks the profiler process for data and sets `expecting`. The answer
 * arrives in `computeVMProcessNotification` as kind 64, which flattens and sorts the table rows,
 * inverts the roots if needed, sorts them, totals the instances and refreshes both views. Views
 * and data are kept in eight cache slots keyed by three display flags (inverted, since last mark,
 * method precision), so switching back to an earlier combination reuses them, and an inverted
 * display can be built from cached non-inverted roots without a new request. Selecting in the tree
 * clears the table selection and the reverse, and either one updates the status line and the
 * shared source window.
 */
package intuitive.optit.profiler;

import intuitive.msg.AllocGraphAnswer;
import intuitive.msg.PCGraph;
import intuitive.optit.BrowserView;
import intuitive.optit.DataExtracter;
import intuitive.optit.ExportDataSource;
import intuitive.optit.ExportPanel;
import intuitive.optit.OptIt;
import intuitive.optit.OptItUtil;
import intuitive.optit.Preferences;
import intuitive.optit.SourceWindow;
import intuitive.optit.SourceWindowObserver;
import intuitive.optit.SplitView;
import intuitive.optit.StringRenderer;
import intuitive.optit.VMProcess;
import intuitive.optit.VMProcessObserver;
import intuitive.table.Column;
import intuitive.table.TableView;
import intuitive.table.TableViewDataSource;
import intuitive.table.TableViewObserver;
import intuitive.table.TreeView;
import intuitive.table.TreeViewDataSource;
import intuitive.table.TreeViewObserver;

import netscape.application.Application;
import netscape.application.BezelBorder;
import netscape.application.Button;
import netscape.application.Color;
import netscape.application.ContainerView;
import netscape.application.Font;
import netscape.application.Image;
import netscape.application.Rect;
import netscape.application.ScrollGroup;
import netscape.application.Size;
import netscape.application.TextField;
import netscape.util.Hashtable;
import netscape.util.Vector;

/**
 * Serves as the data source for both its tree and its table, and also observes the profiler
 * process, the source window and both views; it supplies export and find data as well.
 */
public class AllocBacktrace extends BrowserView implements TreeViewDataSource, VMProcessObserver, TreeViewObserver, TableViewDataSource, ExportDataSource, SourceWindowObserver, TableViewObserver {
    /**
     * Class whose allocations are shown; setting it to null makes the next `initWithState` treat
     * any class as new and reset everything.
     */
    String className;
    SplitView mainSplitView;
    ScrollGroup treeScrollGroup;
    ScrollGroup tableScrollGroup;
    
    /**
     * Top-level tree nodes for the current flags, sorted, and inverted when `isInverted` is set;
     * null while an answer is awaited.
     */
    PCGraph[] roots;
    /**
     * True from `requestBacktraces` until the kind-64 answer arrives; while set, the reverse,
     * precision and mark switches are refused and the half-built views are not stored in the
     * cache.
     */
    boolean expecting;
    /**
     * Sum of `usedCount` over `roots`; it is the denominator for every percentage shown in the
     * table, the renderer and the status line.
     */
    int instanceCount;
    
    // Backtrace displays parameters
    boolean sinceLastMark = true;
    boolean isInverted = false;
    boolean methodPrecision = true;
    /**
     * Each of these five arrays has eight slots, one per combination of the three display flags,
     * indexed through `indexForFlags`.
     */
    Object[] treeViewCache;
    Object[] rootsCache;
    /**
     * A slot's views and data are used only when its flag here is true; `clearCache` resets all of
     * them.
     */
    boolean[] cacheValid;
    /**
     * Allocation locations for the table: the flattened non-inverted graph, sorted; the same array
     * is reused for inverted and non-inverted displays.
     */
    PCGraph[] rows;
    Object[] tableViewCache;
    Object[] rowCache;
    
    Image allocImage;
    Image callerImage;
    Image callerRevImage;
    
    /**
     * One renderer acts as the tree's renderer, sizer and string converter; it must be kept in
     * step with `methodPrecision` and `instanceCount`.
     */
    AllocBacktraceRenderer renderer;
    TextField selectionInfo;
    
    /**
     * The process is looked up on the first `didBecomeVisible` rather than in the constructor, so
     * `vmp` is null until the view has been shown once.
     */
    boolean firstVisible = true;
    /**
     * Set by `initWithState` when the class changes; the reload it calls for is deferred to the
     * next `didBecomeVisible`.
     */
    boolean newParameters = false;
    ProfilerProcess vmp;
    
    Button nameTitle;
    Button countTitle;
    Button percTitle;
    ContainerView tableViewContainer;
    
    /**
     * Extracter kept across calls while find data is still being prepared; cleared once
     * `prepareData` returns true.
     */
    AllocBacktraceExtracter currentFindExtracter;
    
    /**
     * Keys read from the state table given to `initWithState`.
     */
    public static String CLASSNAME_KEY = "className";
    public static String SINCE_LAST_MARK_KEY = "sinceLastMark";
    public static String RELOAD_KEY = "reload";
    
    /**
     * Copies the three display flags from the application's preferences, so a new browser opens
     * with the user's last choices.
     */
    void initFromPreferences () {
        Preferences prefs = ((OptIt) Application.application()).preferences();
        sinceLastMark = prefs.isDisplayingSinceLastMark();
        isInverted = prefs.isDisplayingInverted();
        methodPrecision = prefs.isUsingMethodPrecision();
    }
    
    /**
     * Builds the fixed layout: the split view holds the tree scroll group on top and a bordered
     * container with three header buttons and the table scroll group below; the status label sits
     * under the split view.
     */
    public AllocBacktrace () {
        super(0, 0, 0, 0);
        initFromPreferences();
        mainSplitView = new SplitView(0, 0, 0, 0);
        mainSplitView.setInitialRatio(30);
        mainSplitView.setArchiveRatioWithString("AllocBacktraceSplitRatio");
        addSubview(mainSplitView);
        treeScrollGroup = new ScrollGroup();
        treeScrollGroup.setVertScrollBarDisplay(1);
        treeScrollGroup.setHorizScrollBarDisplay(2);
        treeScrollGroup.setBackgroundColor(Color.white);
        treeScrollGroup.scrollView().setBuffered(true);
        mainSplitView.setTopView(treeScrollGroup);
        
        tableViewContainer = new ContainerView(0, 0, 0, 0);
        tableViewContainer.setBorder(BezelBorder.loweredBezel());
        tableViewContainer.setAutoResizeSubviews(true);
        mainSplitView.setBottomView(tableViewContainer);
        
        // The header buttons are disabled, so they act only as column titles; `layout` sizes them
        // and makes the table columns match their widths.
        nameTitle = new Button(0, 0, 0, 0);
        nameTitle.setTitle("Allocation locations");
        nameTitle.setDisabledTitleColor(Color.black);
        nameTitle.setEnabled(false);
        nameTitle.setImagePosition(0);
        nameTitle.setImage(OptIt.loadBitmap("unsort"));
        tableViewContainer.addSubview(nameTitle);
        
        countTitle = new Button(0, 0, 0, 0);
        countTitle.setTitle("Count");
        countTitle.setDisabledTitleColor(Color.black);
        countTitle.setEnabled(false);
        countTitle.setImagePosition(0);
        countTitle.setImage(OptIt.loadBitmap("unsort"));
        tableViewContainer.addSubview(countTitle);
        
        percTitle = new Button(0, 0, 0, 0);
        percTitle.setTitle("Count %");
        percTitle.setDisabledTitleColor(Color.black);
        percTitle.setEnabled(false);
        percTitle.setImagePosition(0);
        percTitle.setImage(OptIt.loadBitmap("unsort"));
        tableViewContainer.addSubview(percTitle);
        
        tableScrollGroup = new ScrollGroup();
        tableScrollGroup.setVertScrollBarDisplay(1);
        tableScrollGroup.setHorizScrollBarDisplay(0);
        tableScrollGroup.setHorizResizeInstruction(2);
        tableScrollGroup.setVertResizeInstruction(16);
        tableScrollGroup.setBackgroundColor(Color.white);
        tableScrollGroup.scrollView().setBuffered(true);
        
        tableViewContainer.addSubview(tableScrollGroup);
        
        selectionInfo = TextField.createLabel("", Font.fontNamed("Helvetica", 0, 12));
        selectionInfo.setWrapsContents(false);
        selectionInfo.setBorder(null);
        selectionInfo.setBackgroundColor(Color.lightGray);
        selectionInfo.setTextColor(Color.black);
        selectionInfo.setTransparent(true);
        addSubview(selectionInfo);
        
        // Eight slots, one for each value 0 to 7 that `indexForFlags` can return.
        treeViewCache = new Object[8];
        rootsCache = new Object[8];
        cacheValid = new boolean[8];
        tableViewCache = new Object[8];
        rowCache = new Object[8];
        
        // No table exists yet at this point, so this call positions only the split view, the
        // status line and the table scroll group.
        layout();
        
        allocImage = OptIt.loadBitmap("alloc");
        callerImage = OptIt.loadBitmap("caller");
        callerRevImage = OptIt.loadBitmap("callerRev");
        renderer = new AllocBacktraceRenderer();
        renderer.setDisplaysMethods(methodPrecision);
    }
    
    /**
     * Gives the bottom 24 pixels to the status line and the rest to the split view. Inside the
     * table container, a 20-pixel header row sits above the scroll group. The name header takes
     * the scroll view width minus 120 and the other two headers take 60 each; for a 500-pixel
     * scroll view the headers are 380, 60 and 60 wide, and the columns get 379, 59 and 59.
     */
    public void layout () {
        Rect r1 = localBounds();
        Rect r2 = new Rect();
        r2.setBounds(r1);
        r2.height -= 24;
        mainSplitView.setBounds(r2);
        r2.y += r2.height;
        r2.height = 24;
        selectionInfo.setBounds(r2);
        
        // Stretches the container to the split view's full width while keeping its height, before
        // its interior is measured.
        tableViewContainer.setBounds(tableViewContainer.x(), tableViewContainer.y(),tableViewContainer.superview().width(), tableViewContainer.height());
        Rect r = tableViewContainer.interiorRect();
        
        r2.x = r.x;
        r2.y = r.y + 20;
        r2.width = r.width + 1;
        r2.height = r.height - 20;
        tableScrollGroup.setBounds(r2);
        
        // The header and column sizing needs a table, so it is skipped until
        // `setupTreeAndTableView` has installed one.
        TableView tableView = currentTableView();
        if (tableView != null) {
            Vector cols = tableView.columns();
            tableView.setBounds(tableView.x(), tableView.y(), tableView.superview().width(), tableView.height());
            Rect r3 = tableScrollGroup.scrollView().bounds();
            r3.x += 2;
            r2.x = r3.x;
            r2.y = r.y;
            r2.width = r3.width - 120;
            r2.height = 20;
            nameTitle.setBounds(r2);
            r2.x += r2.width;
            r2.width = 60;
            countTitle.setBounds(r2);
            r2.x += r2.width;
            percTitle.setBounds(r2);
            
            ((Column)cols.elementAt(0)).setWidth(nameTitle.width() - 1);
            ((Column)cols.elementAt(1)).setWidth(countTitle.width() - 1);
            ((Column)cols.elementAt(2)).setWidth(percTitle.width() - 1);
        }
        tableViewContainer.setDirty(true);
    }
    
    /**
     * Recomputes the layout whenever the browser is resized, because the child bounds are set by
     * hand in `layout`.
     */
    public void didSizeBy (int aDelta, int aDelta2) {
        super.didSizeBy(aDelta, aDelta2);
        layout();
        setDirty(true);
    }
    
    public TreeView currentTreeView () {
        return (TreeView) treeScrollGroup.contentView();
    }
    
    public TableView currentTableView () {
        return (TableView) tableScrollGroup.contentView();
    }
    
    /**
     * Packs the three flags into bits: method precision 4, inverted 2, since last mark 1. For
     * example, inverted and since last mark with line precision gives 2|1 = 3, and all three give
     * 7, so each combination maps to one of the eight slots.
     */
    int indexForFlags (boolean inverted, boolean sinceLastMark, boolean methodPrecision) {
        int index = 0;
        if (methodPrecision) index |= 4;
        if (inverted) index |= 2;
        if (sinceLastMark) index |= 1;
        return index;
    }
    
    /**
     * Stores one displayed state and marks its slot valid; the flags must be the ones the stored
     * data was built with, not the ones about to be shown.
     */
    void cacheTreeViewAndRoots (TreeView tree, PCGraph[] roots, TableView table, PCGraph[] rows, boolean inverted, boolean sinceLastMark, boolean methodPrecision) {
        int index = indexForFlags(inverted, sinceLastMark, methodPrecision);
        treeViewCache[index] = tree;
        rootsCache[index] = roots;
        tableViewCache[index] = table;
        rowCache[index] = rows;
        cacheValid[index] = true;
    }
    
    TreeView cachedTreeView (boolean inverted, boolean sinceLastMark, boolean methodPrecision) {
        int index = indexForFlags(inverted, sinceLastMark, methodPrecision);
        return (TreeView) treeViewCache[index];
    }
    
    TableView cachedTableView (boolean inverted, boolean sinceLastMark, boolean methodPrecision) {
        int index = indexForFlags(inverted, sinceLastMark, methodPrecision);
        return (TableView) tableViewCache[index];
    }
    
    PCGraph[] cachedRoots (boolean inverted, boolean sinceLastMark, boolean methodPrecision) {
        int index = indexForFlags(inverted, sinceLastMark, methodPrecision);
        return (PCGraph[]) rootsCache[index];
    }
    
    PCGraph[] cachedRows (boolean inverted, boolean sinceLastMark, boolean methodPrecision) {
        int index = indexForFlags(inverted, sinceLastMark, methodPrecision);
        return (PCGraph[]) rowCache[index];
    }
    
    boolean cacheIsValid (boolean inverted, boolean sinceLastMark, boolean methodPrecision) {
        int index = indexForFlags(inverted, sinceLastMark, methodPrecision);
        return cacheValid[index];
    }
    
    /**
     * Besides emptying every slot, this detaches the current views so that none built from stale
     * data stays visible.
     */
    void clearCache () {
        for (int i = 0; i < 8; i ++) {
            cacheValid[i] = false;
            treeViewCache[i] = null;
            rootsCache[i] = null;
            tableViewCache[i] = null;
            rowCache[i] = null;
        }
        treeScrollGroup.setContentView(null);
        tableScrollGroup.setContentView(null);
    }
    
    /**
     * Drops all cached views and the current data; used when the shown class changes.
     */
    void cleanup () {
        clearCache();
        roots = null;
        rows = null;
    }
    
    /**
     * Applies a new browser state. If the preferences' flags differ from the ones in use, the
     * class is nulled so the test below forces a reset and the flags are reloaded. A "reload"
     * value of "true" forces the same reset. Only when the class name matches and neither
     * condition holds are the existing caches kept.
     */
    public void initWithState (Object state) {
        Hashtable h = (Hashtable) state;
        Preferences prefs = ((OptIt) Application.application()).preferences();
        if (sinceLastMark != prefs.isDisplayingSinceLastMark()
                ||
                isInverted != prefs.isDisplayingInverted()
                ||
                methodPrecision != prefs.isUsingMethodPrecision()) {
            className = null; ///// Hack to reset cache.
            initFromPreferences();
        }
        String s = (String) h.get(CLASSNAME_KEY);
        if (h.get(RELOAD_KEY) != null && h.get(RELOAD_KEY).equals("true"))
            className = null;
        // Here only the data is discarded and a reload is flagged; the request itself waits for
        // `didBecomeVisible`.
        if (className == null || ! className.equals(s)) {
            cleanup();
            newParameters = true;
            className = s;
        }
    }
    
    public boolean isRealTime () {
        return false;
    }
    
    /**
     * Since every slot is cleared first, `setupTreeAndTableView` always finds the cache invalid
     * and requests fresh backtraces.
     */
    public void reload () {
        clearCache();
        setupTreeAndTableView(isInverted, sinceLastMark, methodPrecision);
    }
    
    /**
     * Registers for process and source window notifications only while visible; `willBecomeHidden`
     * removes both again.
     */
    public void didBecomeVisible () {
        if (firstVisible) {
            vmp = (ProfilerProcess) ((OptIt) Application.application()).VMProcess();
            renderer.setProcess(vmp);
            firstVisible = false;
        }
        vmp.addObserver(this);
        if (newParameters) {
            newParameters = false;
            reload();
        }
        validateTitle();
        validateSelectionInfo();
        SourceWindow.sharedInstance().addObserver(this);
        currentTreeView().setFocusedView();
    }
    
    /**
     * Clears the shared source window so it no longer shows source for this view's selection once
     * the view is hidden.
     */
    public void willBecomeHidden () {
        SourceWindow sw = SourceWindow.sharedInstance();
        vmp.removeObserver(this);
        if (sw.isVisible()) sw.clearDisplay();
        sw.removeObserver(this);
    }
    
    public void sourceWindowDidShow () {
        validateSelectionInfo();
    }
    
    /**
     * The browser title names the precision (methods or lines), the class, and whether counts
     * start at the last mark.
     */
    public void validateTitle () {
        if (sinceLastMark)
            ((OptIt) Application.application()).setBrowserTitle(new StringBuffer("Backtraces of ").append(methodPrecision ? "methods" : "lines").append(" allocating ").append(ProfilerProcess.printableClassName(className)).append(" since last mark.").toString());
        else
            ((OptIt) Application.application()).setBrowserTitle(new StringBuffer("Backtraces of ").append(methodPrecision ? "methods" : "lines").append(" allocating ").append(ProfilerProcess.printableClassName(className)).toString());
    }
    
    public void dispose () {
        vmp.removeObserver(this);
        super.dispose();
    }
    
    /**
     * Empties the data so the views show nothing while waiting. The request is sent only when the
     * process status is not idle; the answer comes back through `computeVMProcessNotification`.
     */
    void requestBacktraces (boolean sinceLastMark, boolean methodPrecision) {
        expecting = true;
        roots = null;
        rows = null;
        if (vmp.status() != VMProcess.STATUS_IDLE)
            vmp.requestAllocBacktracesForClass(className, sinceLastMark, methodPrecision);
        ((OptIt) Application.application()).validateToolbars();
        ((OptIt) Application.application()).inspector().validateInspector();
    }
    
    /**
     * Switches the display to the given flags. The displayed state is stored first under the old
     * flags, because the fields are overwritten next. Views then come from the cache or are built
     * fresh; data comes from the cache, is derived by inverting cached non-inverted roots, or is
     * requested. A derived state is not marked valid here; it reaches the cache only when the
     * display later switches away from it.
     */
    void setupTreeAndTableView (boolean inverted, boolean sinceLastMark, boolean methodPrecision) {
        TreeView tree = null;
        TableView table = null;
        PCGraph[] roots = null;
        PCGraph[] rows = null;
        boolean mustRequest = false;
        
        // Cache currentbacktraces display
        if (treeScrollGroup.contentView() != null && ! expecting) {
            // Nothing is cached while an answer is pending, since `roots` and `rows` are null then
            // and the slot would be marked valid with no data.
            cacheTreeViewAndRoots((TreeView) treeScrollGroup.contentView(), this.roots, (TableView) tableScrollGroup.contentView(), this.rows, isInverted, this.sinceLastMark, this.methodPrecision);
        }
        
        isInverted = inverted;
        this.sinceLastMark = sinceLastMark;
        this.methodPrecision = methodPrecision;
        renderer.setDisplaysMethods(methodPrecision);
        
        
        // Valid views and valid data share one flag, so the views and the data taken below always
        // come from the same slot.
        if (cacheIsValid(isInverted, this.sinceLastMark, methodPrecision)) {
            tree = cachedTreeView(isInverted, this.sinceLastMark, methodPrecision);
            table = cachedTableView(isInverted, this.sinceLastMark, methodPrecision);
        } else {
            // A new tree asks this object for its structure; a double click sends "showSourceCode"
            // back to `performCommand`.
            tree = new TreeView();
            tree.setDataSource(this);
            tree.setComputesWidthLazy(true);
            tree.setObserver(this);
            tree.setTarget(this);
            tree.setDoubleCommand("showSourceCode");
            tree.setRenderer(renderer);
            tree.setSizer(renderer);
            tree.setObjectToStringConverter(renderer);
            tree.setImageSize(new Size(allocImage.width(), allocImage.height()));
            tree.setLineHeight(18);
            tree.setIndentation(15);
                
            // The column identifiers "Name", "AllocCount" and "Percentage" are the strings
            // `dataForRow` compares against.
            table = new TableView(0, 0, 0, 0);
            table.setTableViewObserver(this);
            table.setDataSource(this);
            table.setRowInteriorHeight(18);
            table.setSelectionColor(new Color(0, 0, 128));
            table.setGridColor(new Color(127, 127, 127));
            table.setGridThickness(1);
            table.addColumn(new Column("Name", new StringRenderer()));
            table.addColumn(new Column("AllocCount", new StringRenderer()));
            table.addColumn(new Column("Percentage", new StringRenderer()));
            table.setTarget(this);
            table.setCommand("tableSelectionChanged");
            table.setDoubleClickCommand("showSourceCode");
        }
            
        // Check the cache. If the current backtrace cache is valid, use it.
        // Otherwise, ask for a new set of backtraces
        if (cacheIsValid(isInverted, this.sinceLastMark, methodPrecision)) {
            roots = cachedRoots(isInverted, this.sinceLastMark, methodPrecision);
            rows = cachedRows(isInverted, this.sinceLastMark, methodPrecision);
        } else {
            // Is a valid inverted/not inverted backtrace cache available to compute the inverted/not inverted one?
            PCGraph[] otherRoots = null;
            // Only the inverted display can be derived locally, and only from a valid non-inverted
            // slot with the same mark and precision; every other miss needs a request.
            if (isInverted && cacheIsValid(false, this.sinceLastMark, methodPrecision)) {
                otherRoots = cachedRoots(! isInverted, this.sinceLastMark, methodPrecision);
                if (otherRoots != null) {
                    // A throwaway node with the inverted roots as callees lets `sort` order them;
                    // its callees become the new roots. Rows come from the non-inverted slot
                    // because the table never depends on inversion.
                    PCGraph g = new PCGraph(0);
                    g.setCallees(invertRoots(otherRoots));
                    g.sort();
                    roots = g.callees();
                    rows = cachedRows(false, this.sinceLastMark, methodPrecision);
                } else mustRequest = true;
            } else mustRequest = true;
        }
            
        // With data ready the total is recomputed now; otherwise the views are installed empty and
        // filled when the answer arrives.
        if (mustRequest) {
            requestBacktraces(this.sinceLastMark, methodPrecision);
        } else {
            this.roots = roots;
            this.rows = rows;
            computeInstanceCount();
        }
            
        // Installing the new views replaces the previous ones, which stay reachable only through
        // the cache.
        treeScrollGroup.setContentView(tree);
        tableScrollGroup.setContentView(table);
        validateSelectionInfo();
        tree.sizeToMinSize();
        table.sizeToMinSize();
        tree.setDirty(true);
        table.setDirty(true);
        tree.setFocusedView();
        validateTitle();
        layout();
    }
    
    /**
     * Totals the instance count from the top-level nodes only; for two roots with `usedCount` 30
     * and 12 the total is 42. With no roots it is 0. The renderer receives the result.
     */
    void computeInstanceCount () {
        if (roots != null) {
            instanceCount = 0;
            for (int i = 0, length = roots.length; i < length; i ++) {
                instanceCount += roots[i].usedCount();
            }
        } else {
            instanceCount = 0;
        }
        renderer.setInstanceCount(instanceCount);
    }
    
    /**
     * 192 is 64 | 128, the two notification kinds handled below.
     */
    public long VMProcessNotificationInterest () {
        return 192L;
    }
    
    /**
     * Kind 64 carries the backtrace answer and rebuilds the data; kind 128 only repaints the
     * existing views.
     */
    public void computeVMProcessNotification (VMProcess vmProcess, long kind, Object arg) {
        if (kind == 64L) {
            roots = ((AllocGraphAnswer) arg).roots();
            expecting = false;
            if (roots != null) {
                // Compute flaten graph, used for table view
                PCGraph g = new PCGraph();
                g.setCallees(roots);
                rows = g.flaten();
                PCGraph g2 = new PCGraph();
                g2.setCallees(rows);
                g2.sort();
                rows = g2.callees();
            }
            // Inverting happens after the rows are built, so only the tree reflects the inverted
            // flag; a null answer stays null.
            if (isInverted)
                roots = invertRoots(roots);
            if (roots != null) {
                // Sorting is done through a temporary node whose sorted callees replace the roots.
                PCGraph g = new PCGraph(0);
                g.setCallees(roots);
                g.sort();
                roots = g.callees();
            }
            // Must follow inversion and sorting, since the total is summed over the final roots.
            computeInstanceCount();
            
            // Update table and tree views
            if (currentTableView() != null) {
                currentTableView().sizeToMinSize();
                currentTableView().setDirty(true);
                layout();
            }
            
            if (currentTreeView() != null) {
                // The tree asks its data source again for the root's children, which now come from
                // the new `roots`.
                currentTreeView().treeStructureChanged();
            }
            
            validateSelectionInfo();
            ((OptIt) Application.application()).validateToolbars();
            ((OptIt) Application.application()).inspector().validateInspector();
        } else if (kind == 128L) {
            // Selection info is revalidated so percentages and source display follow the repainted
            // data.
            if (currentTreeView() != null) {
                currentTreeView().sizeToMinSize();
                currentTreeView().setDirty(true);
                validateSelectionInfo();
            }
            if (currentTableView() != null) {
                currentTableView().setDirty(true);
                validateSelectionInfo();
            }
        }
    }
    
    //-- Table view data source
    
    public int rowCount (TableView aTableView) {
        // An empty table while no answer has arrived.
        return rows != null ? rows.length : 0;
    }
    
    /**
     * Maps each column identifier to text for a row. The name uses the method or the PC form
     * depending on precision, and the percentage is the row's count over `instanceCount` with a
     * "%" appended.
     */
    public Object dataForRow (TableView aTableView, int row, Object column) {
        if (rows != null) {
            PCGraph g = rows[row];
            if (column.equals("Name")) {
                if (methodPrecision)
                    return vmp.shortStringRepresentationForMethod(g.pc());
                return vmp.shortStringRepresentationForPC(g.pc());
            } else if (column.equals("AllocCount")) {
                return String.valueOf(g.usedCount());
            } else if (column.equals("Percentage")) {
                return new StringBuffer(String.valueOf(OptItUtil.percentageString((long) g.usedCount(), (long) instanceCount))).append("%").toString();
            }
        }
        return null;
    }
    
    //-- Tree view data source
    
    public Object rootObject (TreeView aTreeView) {
        // This object stands as an invisible root; its children are `roots`.
        return this;
    }
    
    /**
     * The root is never a leaf, so the tree always asks for its children, even when there are none
     * yet.
     */
    public boolean objectIsLeaf (TreeView aTreeView, Object anObject) {
        if (anObject == this) return false;
        PCGraph g = (PCGraph) anObject;
        if (g != null) return g.isLeaf();
        return true;
    }
    
    /**
     * The root's child count follows `roots`; any other node is a graph node and reports its
     * callees.
     */
    public int childrenCountForObject (TreeView aTreeView, Object anObject) {
        if (anObject == this) return roots != null ? roots.length : 0;
        return ((PCGraph) anObject).calleesCount();
    }
    
    /**
     * Returns null for every node while `roots` is null, so the tree shows nothing during a
     * request.
     */
    public Object childAtIndex (TreeView aTreeView, Object anObject, int index) {
        if (roots == null) return null;
        if (anObject == this) return roots[index];
        return ((PCGraph) anObject).calleeAtIndex(index);
    }
    
    /**
     * Terminator nodes, where the allocation happens, get the allocation icon; the root and every
     * other node get the caller icon, reversed when the display is inverted.
     */
    public Image imageForObject (TreeView aTreeView, Object anObject) {
        if (anObject == this) {
            if (isInverted) return callerRevImage;
            return callerImage;
        } else {
            if (anObject != null) {
                if (((PCGraph) anObject).isTerminator()) return allocImage;
                else {
                    if (isInverted) return callerRevImage;
                    return callerImage;
                }
            }
        }
        return null;
    }
    
    //-- BrowserView API
    
    public String toolBar () {
        return "memoryToolBar";
    }
    
    public String secondaryToolBar () {
        return "allocBacktraceToolbar";
    }
    
    /**
     * Reverse is refused while an answer is pending. Reload is refused against an idle process,
     * which would never answer. Export needs data, and expand or collapse needs a selection the
     * tree can act on.
     */
    public boolean canPerformCommand (String command) {
        if (command.equals("reverse")) {
            if (expecting) return false;
            return true;
        }
        if (command.equals("reload") && vmp.status() == VMProcess.STATUS_IDLE) return false;
        if (command.equals("tableSelectionChanged")) return true;
        if (command.equals("exportData")) {
            if (roots == null) return false;
            return true;
        }
        if (command.equals("expandItem")) {
            if (currentTreeView() != null && currentTreeView().canExpandSelectedItem()) return true;
            return false;
        }
        if (command.equals("collapseItem")) {
            if (currentTreeView() != null && currentTreeView().canCollapseSelectedItem()) return true;
            return false;
        }
        return super.canPerformCommand(command);
    }
    
    /**
     * Handles this view's own commands and passes all others up to the browser.
     */
    public void performCommand (String command, Object data) {
        if (command.equals("reverse")) { reverseDisplay(); return; }
        if (command.equals("tableSelectionChanged")) { tableSelectionChanged(); return; }
        if (command.equals("showSourceCode")) { showSourceCode(); return; }
        if (command.equals("exportData")) { exportData(); return; }
        if (command.equals("expandItem")) { expandItem(); return; }
        if (command.equals("collapseItem")) { collapseItem(); return; }
        super.performCommand(command, data);
    }
    
    public void expandItem () {
        currentTreeView().expandSelectedItem(true);
    }
    
    public void collapseItem () {
        currentTreeView().collapseSelectedItem(true);
    }
    
    public void showSourceCode () {
        SourceWindow.sharedInstance().show();
    }
    
    /**
     * Switches the inversion and records the choice in the preferences so that new browsers open
     * the same way.
     */
    public void reverseDisplay () {
        if (isInverted) {
            setupTreeAndTableView(false, sinceLastMark, methodPrecision);
            ((OptIt) Application.application()).preferences().setDisplaysInverted(false);
        } else {
            setupTreeAndTableView(true, sinceLastMark, methodPrecision);
            ((OptIt) Application.application()).preferences().setDisplaysInverted(true);
        }
    }
    
    /**
     * Four title forms: waiting or showing counts, each with or without "since last mark".
     */
    public String title () {
        if (! sinceLastMark)
            if (expecting) return new StringBuffer(String.valueOf(ProfilerProcess.printableClassName(className))).append(" (expecting alloc backtraces...)").toString();
            else return new StringBuffer().append(instanceCount).append(" instances of ").append(ProfilerProcess.printableClassName(className)).append(" allocated.").toString();
        else if (expecting) return new StringBuffer(String.valueOf(ProfilerProcess.printableClassName(className))).append(" (expecting alloc backtraces since last mark...)").toString();
        return new StringBuffer().append(instanceCount).append(" instances of ").append(ProfilerProcess.printableClassName(className)).append(" allocated since last mark.").toString();
    }
    
    /**
     * Nothing happens when the flag is unchanged; otherwise the display is rebuilt and the choice
     * is saved as the preference.
     */
    public void setMethodPrecision (boolean flag) {
        if (flag != methodPrecision) {
            setupTreeAndTableView(isInverted, sinceLastMark, flag);
            ((OptIt) Application.application()).preferences().setUsingMethodPrecision(flag);
        }
    }
    
    public boolean methodPrecision () {
        return methodPrecision;
    }
    
    /**
     * A switch is refused while waiting. A running process can answer a request, so it is allowed;
     * an idle process can only be served from a valid cache slot for the other precision.
     */
    public boolean canChangeMethodPrecision () {
        if (expecting) return false;
        if (vmp.status() != VMProcess.STATUS_IDLE) return true;
        return cacheIsValid(isInverted, sinceLastMark, ! methodPrecision);
    }
    
    /**
     * Same pattern as `setMethodPrecision`, but the preference is saved before the display is
     * rebuilt.
     */
    public void setDisplaySinceLastMark (boolean flag) {
        if (flag != sinceLastMark) {
            ((OptIt) Application.application()).preferences().setDisplaysSinceLastMark(flag);
            setupTreeAndTableView(isInverted, flag, methodPrecision);
        }
    }
    
    public boolean displaySinceLastMark () {
        return sinceLastMark;
    }
    
    /**
     * Same rule as `canChangeMethodPrecision`, checked against the cache slot for the other mark
     * setting.
     */
    public boolean canChangeDisplaySinceMark () {
        if (expecting) return false;
        if (vmp.status() != VMProcess.STATUS_IDLE) return true;
        return cacheIsValid(isInverted, ! sinceLastMark, methodPrecision);
    }
    
    public String inspectorClassName () {
        return "intuitive.optit.profiler.AllocBacktraceInspector";
    }
    
    public String helpFile () {
        return "Chapter4.html";
    }
    
    /**
     * Every top-level node adds its inverted paths into one shared root, and the root's callees
     * become the inverted top level. Null or empty input gives null.
     */
    PCGraph[] invertRoots (PCGraph[] callees) {
        if (callees == null || callees.length <= 0) return null;
        PCGraph root = new PCGraph(0);
        for (int i = 0; i < callees.length; i ++) {
            PCGraph callee = callees[i];
            callee.computeInvertedGraph(root);
        }
        return root.callees();
    }
    
    /**
     * The tree selection takes precedence, then the table selection, and with neither selected
     * only a prompt is shown. For a selected node the status line shows its count, its percentage
     * and its method or location, and the source window, if visible, shows the matching source.
     */
    void validateSelectionInfo () {
        SourceWindow sw = SourceWindow.sharedInstance();
        TreeView tree = currentTreeView();
        TableView table = currentTableView();
        if (tree.selectedPath() != null && tree.selectedPath().count() > 0) { // Tree view case
            Vector path = null;
            Object lastObject;
            PCGraph g;
            String info = "Select a line above for more information.";
            if (tree != null)
                path = tree.selectedPath();
            if (path != null && path.count() > 0) {
                lastObject = path.lastElement();
                if (lastObject instanceof PCGraph) {
                    g = (PCGraph) lastObject;
                    // Truncates the percentage to two decimals. For 1 instance out of 3: 1/3*10000
                    // = 3333.3, which becomes 3333 and then 33.33.
                    String perc = String.valueOf((int) (((double) (g.usedCount())) / ((double) instanceCount) * 100. * (double) 100.) / (double) 100.);
                    // Limits the text to five characters, enough for values such as "33.33".
                    if (perc.length() > 5) perc = perc.substring(0, 5);
                    if (methodPrecision)
                        info = new StringBuffer().append(g.usedCount()).append(" instances (").append(perc).append("%) allocated in method ").append(vmp.stringRepresentationForMethod(g.pc())).toString();
                    else
                        info = new StringBuffer().append(g.usedCount()).append(" instances (").append(perc).append("%) allocated at ").append(vmp.stringRepresentationForPC(g.pc())).toString();
                    
                    // Show source code
                    if (sw.isVisible())
                        if (vmp.hasDescriptionForPC(g.pc())) {
                            String className = vmp.classNameForPC(g.pc());
                            String fileName = vmp.sourceFileForPC(g.pc());
                            int lineNumber = vmp.lineNumberForPC(g.pc());
                            
                            // Source is shown only when class, file and line are all known;
                            // otherwise the window gets a missing-source message.
                            if (fileName != null && className != null && lineNumber != -1) {
                                // With method precision, the recorded lines are shown after
                                // duplicates are removed; a node without lines shows the whole
                                // method's line range.
                                if (methodPrecision)
                                    if (g.lineNumberCount() > 0) {
                                        g.uniqueLineNumbers();
                                        sw.displaySourceCodeForLines(className, fileName, g.lineNumbersArray());
                                    } else
                                        sw.displaySourceCodeForMethod(className, fileName, vmp.firstMethodLineNumberForPC(g.pc()), vmp.lastMethodLineNumberForPC(g.pc()));
                                else sw.displaySourceCodeForLine(className, fileName, lineNumber);
                            } else sw.displaySourceMissingMessage(className);
                        } else {
                            // With no description for the PC, an idle process clears the window
                            // and a running one shows an expecting message.
                            if (vmp.status() == VMProcess.STATUS_IDLE) sw.clearDisplay();
                            else sw.displayExpectingMessage();
                        }
                } else sw.clearDisplay();
            } else sw.clearDisplay();
            selectionInfo.setStringValue(info);
        } else if (table.selectedRow() != -1) {  // Table view case
            String info = "Select a line above for more information.";
            PCGraph g = null;
            if (tree != null) {
                int row = table.selectedRow();
                // Guards against a selection index outside the current rows.
                if (row >= 0 && row < rows.length)
                    g = rows[row];
            }
            if (g != null) {
                String perc = OptItUtil.percentageString((long) g.usedCount(), (long) instanceCount);
                if (methodPrecision)
                    info = new StringBuffer().append(g.usedCount()).append(" instances (").append(perc).append("%) allocated in method ").append(vmp.stringRepresentationForMethod(g.pc())).toString();
                else
                    info = new StringBuffer().append(g.usedCount()).append(" instances (").append(perc).append("%) allocated at ").append(vmp.stringRepresentationForPC(g.pc())).toString();
                    
                // Show source code
                if (sw.isVisible())
                    if (vmp.hasDescriptionForPC(g.pc())) {
                        String className = vmp.classNameForPC(g.pc());
                        String fileName = vmp.sourceFileForPC(g.pc());
                        int lineNumber = vmp.lineNumberForPC(g.pc());
                            
                        if (fileName != null && className != null && lineNumber != -1) {
                            if (methodPrecision)
                                if (g.lineNumberCount() > 0) {
                                    g.uniqueLineNumbers();
                                    // Table rows pass the terminator line numbers, whereas the
                                    // tree passes the node's own line numbers.
                                    sw.displaySourceCodeForLines(className, fileName, g.terminatorLineNumbersArray());
                                } else
                                    sw.displaySourceCodeForMethod(className, fileName, vmp.firstMethodLineNumberForPC(g.pc()), vmp.lastMethodLineNumberForPC(g.pc()));
                            else sw.displaySourceCodeForLine(className, fileName, lineNumber);
                        } else sw.displaySourceMissingMessage(className);
                    } else {
                        if (vmp.status() == VMProcess.STATUS_IDLE) sw.clearDisplay();
                        else sw.displayExpectingMessage();
                    }
            } else sw.clearDisplay();
            selectionInfo.setStringValue(info);
        } else selectionInfo.setStringValue("Select a line above for more information.");
    }
    
    /**
     * Only one of the two views holds a selection at a time: a tree selection clears the table's,
     * so `validateSelectionInfo` describes the tree node.
     */
    public void selectionDidChange (TreeView treeView) {
        if (treeView.selectedPath() != null && treeView.selectedPath().count() > 0) {
            currentTableView().selectRow(-1);
            validateSelectionInfo();
        }
    }
    
    /**
     * The reverse of `selectionDidChange`: a table selection clears the tree path so the table
     * case is used.
     */
    public void tableSelectionChanged () {
        if (currentTableView().selectedRow() != -1) {
            currentTreeView().selectPath(null);
            validateSelectionInfo();
        }
    }
    
    public void exportData () {
        ExportPanel.sharedInstance().show(this);
    }
    
    /**
     * Three export kinds: 0 the backtrace tree, 1 the location table, 2 both; the find hooks below
     * use 0 and 1.
     */
    public int dataKindCount () {
        return 3;
    }
    
    public String labelForDataKindAtIndex (int index) {
        switch (index) {
        case 0:
            return "Allocation backtraces";
        case 1:
            return "Allocation locations";
        case 2:
            return "Allocation backtraces and locations";
        }
        return "";
    }
    
    public String titleForDataKindAtIndex (int index) {
        String s;
        switch (index) {
        case 0:
            s = "Allocation backtraces for class ";
            break;
        case 1:
            s = "Allocation locations for class ";
            break;
        case 2:
            s = "Allocation backtraces and locations for class ";
            break;
        default:
            s = "";
        }
        // The export title appends the class name and the process description to the label for the
        // kind.
        return new StringBuffer(String.valueOf(s)).append(ProfilerProcess.printableClassName(className)).append(". ").append(vmp.description()).toString();
    }
    
    public DataExtracter extracterForDataKindAtIndex (int index) {
        return new AllocBacktraceExtracter(this, index);
    }
    
    /**
     * The same extracter is reused across calls until `prepareData` returns true; it is then
     * discarded, the table is repainted, and the result lets the find go ahead.
     */
    public boolean tableViewWillStartFind (TableView aTableView) {
        if (currentFindExtracter == null)
            currentFindExtracter = new AllocBacktraceExtracter(this, 1); // Table view
        boolean flag = currentFindExtracter.prepareData();
        if (flag) {
            currentFindExtracter = null;
            aTableView.setDirty(true);
        }
        return flag;
    }
    
    /**
     * Same as `tableViewWillStartFind`, using export kind 0 so that the tree's backtraces are
     * searched.
     */
    public boolean treeWillStartFind (TreeView treeView) {
        if (currentFindExtracter == null)
            currentFindExtracter = new AllocBacktraceExtracter(this, 0);
        boolean flag = currentFindExtracter.prepareData();
        if (flag) {
            currentFindExtracter = null;
            treeView.setDirty(true);
        }
        return flag;
    }
    
    /**
     * Expanding or collapsing a node needs no action here, since the tree asks the data source for
     * children as needed.
     */
    public void treeOpeningNode (TreeView view, Object node) {
    }
    
    public void treeClosingNode (TreeView view, Object node) {
    }
}
