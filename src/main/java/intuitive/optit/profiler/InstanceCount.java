/*
 * Shows a live table of per-class heap instance counts from the profiler process, which can be
 * sorted and filtered and has optional size and freed-instance columns. Count updates arrive
 * through computeVMProcessNotification. refreshInstanceCount pulls the changed InstanceCountInfo
 * objects and hands each to addInstanceInfo. addInstanceInfo records it in the master list
 * allInstanceCountInfos and, if it passes the zero-count and name-filter checks, binary-inserts it
 * into currentInstanceCountInfos, the list the table reads through dataForRow. Sort, filter and
 * visibility changes rebuild the displayed list from the master list via resortClasses. vmp is
 * only fetched in didBecomeVisible, so that call must come before anything that uses vmp, and
 * willBecomeHidden undoes its subscription.
 */
package intuitive.optit.profiler;

import intuitive.optit.BrowserView;
import intuitive.optit.DataExtracter;
import intuitive.optit.ExportDataSource;
import intuitive.optit.ExportPanel;
import intuitive.optit.OptIt;
import intuitive.optit.OptItUtil;
import intuitive.optit.Preferences;
import intuitive.optit.StringRenderer;
import intuitive.optit.TableExtracter;
import intuitive.optit.TableExtracterDataSource;
import intuitive.optit.VMProcess;
import intuitive.optit.VMProcessObserver;
import intuitive.table.Column;
import intuitive.table.TableHeader;
import intuitive.table.TableScrollGroup;
import intuitive.table.TableView;
import intuitive.table.TableViewDataSource;

import java.io.IOException;

import netscape.application.Application;
import netscape.application.ApplicationObserver;
import netscape.application.BezelBorder;
import netscape.application.Button;
import netscape.application.Color;
import netscape.application.ContainerView;
import netscape.application.Font;
import netscape.application.Range;
import netscape.application.Rect;
import netscape.application.TextField;
import netscape.application.View;
import netscape.application.Window;
import netscape.constructor.Plan;
import netscape.util.Hashtable;
import netscape.util.Vector;

/**
 * Acts as its own table data source, export source, extracter source and application observer, so
 * the table, export panel and shutdown hook all call back into this one object.
 */
public class InstanceCount extends BrowserView
    implements VMProcessObserver, TableViewDataSource, ExportDataSource, TableExtracterDataSource, ApplicationObserver
{
    ContainerView	tableViewContainer;
    TableView		tableView;
    TableScrollGroup	tableViewScrollGroup;
    TableHeader		tableHeader;

    Button		sortByName, sortByCount, sortByDiff, sortBySize, sortBySizeDiff,
			sortByFreed, sortByFreedDiff;
    
    TextField		filterField;
    Button		disableGC;
    View		optionContainer;
    
    Column		nameColumn, iDiffColumn, iCountColumn, iSizeColumn, iSizeDiffColumn,
			iFreedColumn, iFreedDiffColumn;
    
    /**
     * Every InstanceCountInfo this view has been handed, shown or not. resortClasses rebuilds the
     * visible list from it, and nothing in this class removes entries.
     */
    Vector		allInstanceCountInfos;
    
    /**
     * Sort key passed to orderEquals and orderSmallerThan: 0 count, 1 name, 2 or 3 difference, 4
     * size, 5 or 6 size difference, 7 freed, 8 or 9 freed difference. The second of each pair is
     * used while relativeSorting is on.
     */
    int			sortType = 0;
    /**
     * Rows in table order, so an index here is a table row index. Insertions respect sortType, but
     * while displayAlwaysSorted is off, rows whose counts change are not moved, so the order can
     * drift until resortClasses runs.
     */
    Vector		currentInstanceCountInfos;
    
    boolean		displayClassesWithoutInstances = false;
    boolean		displayAlwaysSorted = false;
    boolean		relativeSorting = false;
    InstanceCountRenderer instanceCountRenderer;
    String		filter;
    /**
     * One-entry cache for patternComponent, keyed by patternForPatternCache.
     */
    Vector		patternCache;
    String		patternForPatternCache;
    /**
     * These two flags track whether the size and freed columns are currently in the table, and so
     * whether their header buttons are non-null.
     */
    boolean		shouldDisplaySize = true;
    boolean		shouldDisplayFreed = true;
    
    /**
     * Supplies the counts; null until didBecomeVisible runs.
     */
    ProfilerProcess	vmp;
    
    static final String NAME_COLUMN = "name";
    static final String I_COUNT_COLUMN = "instanceCount";
    static final String I_DIFF_COLUMN = "instanceDiff";
    static final String I_SIZE_COLUMN = "instanceSize";
    static final String I_SIZE_DIFF_COLUMN = "instanceSizeDiff";
    static final String I_FREED_COLUMN = "instanceFreed";
    static final String I_FREED_DIFF_COLUMN = "instanceFreedDiff";
    /**
     * Bar widths in imageAtIndex are scaled against this value. It holds the largest count among
     * the displayed rows.
     */
    public int maxCount;

    /**
     * Map each cleaned filter entry to its '*'-split pieces; exclusion keys keep their leading
     * '!'. goodFilters and badFilters hold the same keys in entry order.
     */
    Hashtable	goodPatternComponents, badPatternComponents;
    Vector	goodFilters, badFilters;
    
    public InstanceCount()
    {
	this(0,0,0,0);
    }
    
    /**
     * Must run before the constructor builds columns and header buttons, because shouldDisplaySize
     * and shouldDisplayFreed decide which of them exist. It also compiles the saved filter into
     * pattern components.
     */
    void initFromPreferences()
    {
	Preferences	preferences;
	
	preferences = ((OptIt)Application.application()).preferences();
	displayAlwaysSorted = preferences.isICAlwaysSorted();
	displayClassesWithoutInstances = preferences.isICDisplayingClassesWithoutInstances();
	shouldDisplaySize = preferences.isICDisplayingSizes();
	filter = preferences.stringValue("InstanceCountFilter");
	relativeSorting = preferences.isICSortingRelative();
	shouldDisplayFreed = preferences.isICDisplayingFreedInstances();

	createPatternComponents(filter);
    }
    
    public InstanceCount(int x, int y, int width, int height)
    {
	super(x,y,width, height);

	initFromPreferences();
	currentInstanceCountInfos = new Vector();
	allInstanceCountInfos = new Vector();

	tableView = new TableView(0,0, 0,0);
	tableView.setDataSource(this);
	tableView.setRowInteriorHeight(18);
	tableView.setSelectionColor(new Color(0,0,128));
	tableView.setGridColor(new Color(127, 127, 127));
	tableView.setGridThickness(1);
	tableView.setTarget(this);
	tableView.setCommand("selectionChanged");
	tableView.setDoubleClickCommand("showBacktracesForSelection");

	nameColumn = new Column(NAME_COLUMN, new StringRenderer());
	nameColumn.setTitle("Class name");
	nameColumn.setWidth(35);
	// The minimum width is the title's width in 12-point Helvetica plus 10 pixels, so the header
	// label fits.
	nameColumn.setMinInteriorWidth(Font.fontNamed("Helvetica", Font.PLAIN, 12).fontMetrics().stringWidth(nameColumn.title()) + 10);
	tableView.addColumn(nameColumn);
	
	iCountColumn = new Column(I_COUNT_COLUMN, instanceCountRenderer = new InstanceCountRenderer());
	iCountColumn.setTitle("Instance count");
	iCountColumn.setWidth(35);
	iCountColumn.setMinInteriorWidth(Font.fontNamed("Helvetica", Font.PLAIN, 12).fontMetrics().stringWidth(iCountColumn.title()) + 10);
	tableView.addColumn(iCountColumn);
	
	iDiffColumn = new Column(I_DIFF_COLUMN, new StringRenderer());
	iDiffColumn.setTitle("Difference");
	iDiffColumn.setWidth(65);
	iDiffColumn.setResizable(false);
	tableView.addColumn(iDiffColumn);
	
	// The size and freed columns are always built but only added when their preference is on, so
	// setShowSizes and setShowFreedInstances can add or remove them later.
	iSizeColumn = new Column(I_SIZE_COLUMN, new StringRenderer());
	iSizeColumn.setTitle("Size");
	iSizeColumn.setWidth(65);
	iSizeColumn.setResizable(false);
	
	iSizeDiffColumn = new Column(I_SIZE_DIFF_COLUMN, new StringRenderer());
	iSizeDiffColumn.setTitle("Size difference");
	iSizeDiffColumn.setWidth(65);
	iSizeDiffColumn.setResizable(false);

	iFreedColumn = new Column(I_FREED_COLUMN, new StringRenderer());
	iFreedColumn.setTitle("Freed");
	iFreedColumn.setWidth(65);
	iFreedColumn.setResizable(false);
	
	iFreedDiffColumn = new Column(I_FREED_DIFF_COLUMN, new StringRenderer());
	iFreedDiffColumn.setTitle("Freed difference");
	iFreedDiffColumn.setWidth(65);
	iFreedDiffColumn.setResizable(false);
	
	if (shouldDisplaySize) {
	    tableView.addColumn(iSizeColumn);
	    tableView.addColumn(iSizeDiffColumn);
	}
	if (shouldDisplayFreed) {
	    tableView.addColumn(iFreedColumn);
	    tableView.addColumn(iFreedDiffColumn);
	}
	
	tableHeader = new TableHeader(0,0, 0,20);
	tableHeader.setTable(tableView);
	tableView.setHeader(tableHeader);
	
	// Header buttons are fetched by column identifier after the columns are added. Size and freed
	// buttons are fetched only when those columns were added, and the fields stay null otherwise,
	// which validateSortButtons checks.
	sortByName = tableHeader.getButtonByIdentifier(nameColumn.identifier());
	sortByName.setTitle("Class name");
	sortByName.setTarget(this);
	sortByName.setCommand("sortByName");
	sortByName.setImagePosition(0);
	
	sortByCount = tableHeader.getButtonByIdentifier(iCountColumn.identifier());
	sortByCount.setTitle("Instance count");
	sortByCount.setTarget(this);
	sortByCount.setCommand("sortByCount");
	sortByCount.setImagePosition(0);

	sortByDiff = tableHeader.getButtonByIdentifier(iDiffColumn.identifier());
	sortByDiff.setTitle("Diff.");
	sortByDiff.setTarget(this);
	sortByDiff.setCommand("sortByDiff");
	sortByDiff.setImagePosition(0);

	if (shouldDisplayFreed) {
	    sortByFreed = tableHeader.getButtonByIdentifier(iFreedColumn.identifier());
	    sortByFreed.setTitle("Freed");
	    sortByFreed.setTarget(this);
	    sortByFreed.setCommand("sortByFreed");
	    sortByFreed.setImagePosition(0);

	    sortByFreedDiff = tableHeader.getButtonByIdentifier(iFreedDiffColumn.identifier());
	    sortByFreedDiff.setTitle("Freed diff.");
	    sortByFreedDiff.setTarget(this);
	    sortByFreedDiff.setCommand("sortByFreedDiff");
	    sortByFreedDiff.setImagePosition(0);
	}
	
	if (shouldDisplaySize) {
	    sortBySize = tableHeader.getButtonByIdentifier(iSizeColumn.identifier());
	    sortBySize.setTitle("Size");
	    sortBySize.setTarget(this);
	    sortBySize.setCommand("sortBySize");
	    sortBySize.setImagePosition(0);

	    sortBySizeDiff = tableHeader.getButtonByIdentifier(iSizeDiffColumn.identifier());
	    sortBySizeDiff.setTitle("Size diff.");
	    sortBySizeDiff.setTarget(this);
	    sortBySizeDiff.setCommand("sortBySizeDiff");
	    sortBySizeDiff.setImagePosition(0);
	}
	
	tableViewScrollGroup = new TableScrollGroup(0,0, 0,0);
	tableViewScrollGroup.setVertScrollBarDisplay(1);
	tableViewScrollGroup.setHorizScrollBarDisplay(0);
	tableViewScrollGroup.setContentView(tableView);
	tableViewScrollGroup.scrollView().setBuffered(true);
	tableViewScrollGroup.setBackgroundColor(Color.white);
	tableViewScrollGroup.setHeader(tableHeader);
	
	tableViewContainer = new ContainerView(0,0, 0,0);
	tableViewContainer.setBorder(BezelBorder.loweredBezel());
	addSubview(tableViewContainer);
	
	tableViewContainer.addSubview(tableViewScrollGroup);

	try {
	    Plan	plan;

	    // The option strip (filter field and disable-GC checkbox) comes from an archived interface
	    // plan, and its parts are looked up by name.
	    plan = ((OptIt)Application.application()).loadInterface("InstanceCountOption");
	    plan.unarchiveObjects(this);
	    optionContainer = (View)plan.componentNamed("optionContainer");
	    filterField = (TextField)plan.componentNamed("filterField");
	    disableGC = (Button)plan.componentNamed("disableGC");
	    
	    addSubview(optionContainer);
	}
	catch (IOException exception) {
	}
	
	// Needs the buttons fetched above; it highlights the count column because sortType starts at
	// 0.
	validateSortButtons();
	optionContainer.setAutoResizeSubviews(true);

	disableGC.setState(((OptIt)Application.application()).preferences().isGCDisabled());

	Hashtable	ratio;
	
	// Column width ratios are saved by applicationDidStop under the same key. With none saved,
	// name and count get 0.5, and the difference and size columns get 1.0.
	ratio = (Hashtable)((OptIt)Application.application()).preferences().valueForKey("instanceCountTableRatio");
	if (ratio == null) {
	    ratio = new Hashtable();
	    ratio.put(nameColumn.identifier(), new Double(0.5));
	    ratio.put(iCountColumn.identifier(), new Double(0.5));
	    ratio.put(iDiffColumn.identifier(), new Double(1.0));

	    if (shouldDisplaySize) {
		ratio.put(iSizeColumn.identifier(), new Double(1.0));
		ratio.put(iSizeDiffColumn.identifier(), new Double(1.0));
	    }
	}
	
	tableView.setRatio(ratio);
	
	// Registering as observer makes applicationDidStop store the column ratios at shutdown.
	Application.application().addObserver(this);
    }

    public void applicationDidStop(Application application)
    {
	// computeAllRatio refreshes the ratios from the current column widths before they are stored,
	// so user resizing is what the constructor reads back next time.
	tableView.computeAllRatio();
	((OptIt)Application.application()).preferences().setKeyValue("instanceCountTableRatio",
		tableView.ratio());
    }

    public void applicationDidStart(Application application)
    {
    }

    public void focusDidChange(Application application, View focusedView)
    {
    }

    public void currentDocumentDidChange(Application application, Window window)
    {
    }

    public void applicationDidPause(Application application)
    {
    }

    public void applicationDidResume(Application application)
    {
    }

    /**
     * Resets every existing header button to the unsort image, then gives the sort image to the
     * button for the current sortType. Absolute and relative variants (2/3, 5/6, 8/9) share a
     * button.
     */
    public void validateSortButtons()
    {
	sortByName.setImage(OptIt.loadBitmap("unsort"));
	sortByCount.setImage(OptIt.loadBitmap("unsort"));
	sortByDiff.setImage(OptIt.loadBitmap("unsort"));
	sortByName.setAltImage(OptIt.loadBitmap("unsort"));
	sortByCount.setAltImage(OptIt.loadBitmap("unsort"));
	sortByDiff.setAltImage(OptIt.loadBitmap("unsort"));
	
	if (sortByFreed != null) {
	    sortByFreed.setImage(OptIt.loadBitmap("unsort"));
	    sortByFreed.setAltImage(OptIt.loadBitmap("unsort"));
	}
	if (sortByFreedDiff != null) {
	    sortByFreedDiff.setImage(OptIt.loadBitmap("unsort"));
	    sortByFreedDiff.setAltImage(OptIt.loadBitmap("unsort"));
	}

	if (sortBySize != null && sortBySizeDiff != null) {
	    sortBySize.setImage(OptIt.loadBitmap("unsort"));
	    sortBySize.setAltImage(OptIt.loadBitmap("unsort"));
	    sortBySizeDiff.setImage(OptIt.loadBitmap("unsort"));
	    sortBySizeDiff.setAltImage(OptIt.loadBitmap("unsort"));
	}
	
	// Cases 4 to 9 use the size and freed buttons, which are null while those columns are hidden.
	// So sortType may hold those values only while the columns are shown; setShowSizes and
	// setShowFreedInstances fall back to 0 when hiding them.
	switch (sortType) {
	    case 0:
		sortByCount.setImage(OptIt.loadBitmap("sort"));
		sortByCount.setAltImage(OptIt.loadBitmap("sort"));
		break;
	    case 1:
		sortByName.setImage(OptIt.loadBitmap("sort"));
		sortByName.setAltImage(OptIt.loadBitmap("sort"));
		break;
	    case 2:
	    case 3:
		sortByDiff.setImage(OptIt.loadBitmap("sort"));
		sortByDiff.setAltImage(OptIt.loadBitmap("sort"));
		break;
	    case 4:
		sortBySize.setImage(OptIt.loadBitmap("sort"));
		sortBySize.setAltImage(OptIt.loadBitmap("sort"));
		break;
	    case 5:
	    case 6:
		sortBySizeDiff.setImage(OptIt.loadBitmap("sort"));
		sortBySizeDiff.setAltImage(OptIt.loadBitmap("sort"));
		break;
	    case 7:
		sortByFreed.setImage(OptIt.loadBitmap("sort"));
		sortByFreed.setAltImage(OptIt.loadBitmap("sort"));
		break;
	    case 8:
	    case 9:
		sortByFreedDiff.setImage(OptIt.loadBitmap("sort"));
		sortByFreedDiff.setAltImage(OptIt.loadBitmap("sort"));
		break;
	}
	
	sortByName.setDirty(true);
	sortByCount.setDirty(true);
	sortByDiff.setDirty(true);
	if (shouldDisplaySize) {
	    sortBySize.setDirty(true);
	    sortBySizeDiff.setDirty(true);
	}
	if (shouldDisplayFreed) {
	    sortByFreed.setDirty(true);
	    sortByFreedDiff.setDirty(true);
	}
    }
    
    /**
     * The table takes the full width and all the height except the option strip plus a 6-pixel
     * gap, and the strip is pinned to the bottom. For a 400-pixel view with a 40-pixel strip, the
     * table gets 354 pixels and the strip starts at y 360.
     */
    public void layout()
    {
	Rect	rect, rect2;
	
	rect = localBounds();
	rect.height -= optionContainer.height() + 6;
	tableViewContainer.setBounds(0, 0, rect.width, rect.height);
	rect2 = tableViewContainer.interiorRect();
	tableViewScrollGroup.setBounds(rect2);
	tableView.sizeToMinSize();
	tableView.setDirty(true);
	
	rect = localBounds();
	rect.y = rect.height - optionContainer.height();
	rect.height = optionContainer.height();
	optionContainer.setBounds(rect);
	
	rect = filterField.bounds();
	// The filter field keeps its x and stretches to end 10 pixels left of the disable-GC checkbox.
	rect.width = disableGC.bounds().x - rect.x - 10;
	filterField.setBounds(rect);
    }
    
    public void didSizeBy(int width, int height)
    {
	super.didSizeBy(width, height);
	layout();
	
	setDirty(true);
    }
    
    // Status changes (1) and object count updates (0x10)
    public long VMProcessNotificationInterest()
    {
	return 17L;
    }

    public void computeVMProcessNotification(VMProcess vmProcess,
    				long changes, Object object)
    {
	// The count bit is tested first and returns, so a notification carrying both bits (0x11) only
	// refreshes counts and skips status handling.
	if ((changes & 0x10L) > 0) {
	    refreshInstanceCount(vmProcess);
	    return ;
	}
	if ((changes & 1L) > 0) {
	    processStatusChanged();
	    return ;
	}
    }
    
    public void processStatusChanged()
    {
	// Status 0 stops the object count stream and status 1 starts it; other status values leave it
	// as is. The GC checkbox is re-evaluated in every case.
	switch (vmp.status()) {
	    case 0:
		vmp.stopReceivingObjectsCount();
		break;
	    case 1:
		vmp.startReceivingObjectsCount();
		break;
	}
	validateDisableGC();
    }

    public void validateDisableGC()
    {
	// The GC checkbox is disabled only while profiling offline with a non-idle process; otherwise
	// it is enabled.
	if (vmp.status() != VMProcess.STATUS_IDLE
	    && ((OptIt)Application.application()).isOfflineProfiling()) {
	    disableGC.setEnabled(false);
	}
	else {
	    disableGC.setEnabled(true);
	}
    }
    
    public boolean isRealTime()
    {
	return true;
    }
    
    public void didBecomeVisible()
    {
	// vmp is fetched lazily here and kept. processStatusChanged, mark, gcEnabledChanged and parts
	// of canPerformCommand dereference it, so they rely on this having run.
	if (vmp == null) {
	    vmp = (ProfilerProcess)((OptIt)Application.application()).VMProcess();
	}
	vmp.addObserver(this);
	updateBrowserTitle();
	updateOptions();

	// For an idle process nothing is requested here; processStatusChanged starts the stream when
	// the status becomes 1.
	if (vmp.status() != VMProcess.STATUS_IDLE) {
	    vmp.startReceivingObjectsCount();
	}
	tableView.setFocusedView();
	validateDisableGC();
    }

    public void willBecomeHidden()
    {
        // Mirrors didBecomeVisible: it stops the count stream when the process is not idle, then
        // unsubscribes so the hidden view gets no further notifications from it.
        if (vmp.status() != VMProcess.STATUS_IDLE) {
	    vmp.stopReceivingObjectsCount();
	}
	vmp.removeObserver(this);
    }
    
    public void updateBrowserTitle()
    {
	((OptIt)Application.application()).setBrowserTitle("Heap");
    }
    
    public void initWithState(Object state)
    {
    }
    
    /**
     * Rebuilds the visible list from allInstanceCountInfos by reinserting each info with
     * addInstanceInfo. That reapplies the zero-count rule, the filter and the current sortType.
     */
    public void resortClasses()
    {
	int	selectedRow, indexOfSelected;
	Rect	originalVisibleRect;
	InstanceCountInfo selectedInfo = null;

	// Remembers the selected info object rather than its index, so the same class can be
	// reselected at its new row.
	selectedRow = tableView.selectedRow();
	if (selectedRow != -1 && selectedRow < currentInstanceCountInfos.count()) {
	    originalVisibleRect = new Rect();
	    selectedInfo = (InstanceCountInfo)currentInstanceCountInfos.elementAt(selectedRow);
	    tableView.computeVisibleRect(originalVisibleRect);
	    tableView.rectForRows(new Range(selectedRow, 1));
	}
	
	currentInstanceCountInfos.removeAllElements();
	
	int	count, i;
	
	count = allInstanceCountInfos.count();
	for (i=0; i< count; i++) {
	    addInstanceInfo((InstanceCountInfo)allInstanceCountInfos.elementAt(i));
	}
	
	tableView.sizeToMinSize();
	tableView.setDirty(true);
	// If the previously selected class is no longer shown, selection moves to row 0, or to none
	// when the list is empty.
	if (selectedInfo != null) {
	    indexOfSelected = currentInstanceCountInfos.indexOfIdentical(selectedInfo);
	    if (indexOfSelected != -1) {
		tableView.selectRow(indexOfSelected);
	    }
	    else {
		if (currentInstanceCountInfos.count() > 0) {
		    tableView.selectRow(0);
		}
		else {
		    tableView.selectRow(-1);
		}
	    }
	    selectionChanged();
	}
	// maxCount is recomputed only here, so the bar widths in imageAtIndex reflect the last resort.
	// exportData calls resortClasses before exporting, which refreshes it.
	maxCount = 0;
	for (i=0; i< currentInstanceCountInfos.count(); i++) {
	    maxCount = Math.max(maxCount, ((InstanceCountInfo)currentInstanceCountInfos.elementAt(i)).instanceCount());
	}
    }

    /**
     * Takes the largest instanceCount or instanceCountMark among visible rows, so both current and
     * marked values fit the bar scale. It repaints only when the renderer reports that the scale
     * changed.
     */
    public void validateScale()
    {
	int	i, count;
	int	maxValue = 0;
	
	count = currentInstanceCountInfos.count();
	for (i=0; i< count; i++) {
	    InstanceCountInfo	info;
	    int			infoCount;
	    
	    info = (InstanceCountInfo)currentInstanceCountInfos.elementAt(i);
	    infoCount = info.instanceCount();
	    if (infoCount > maxValue) maxValue = infoCount;
	    infoCount = info.instanceCountMark();
	    if (infoCount > maxValue) maxValue = infoCount;
	}
	
	if (instanceCountRenderer.setScaleToMatchValue(maxValue)) {
	    tableView.setDirty(true);
	}
    }
    

    /**
     * Applies a batch of changed classes from the process. With displayAlwaysSorted on, changed
     * rows are pulled out and reinserted so the order stays correct; otherwise existing rows stay
     * put and only newly shown classes are inserted.
     */
    public void refreshInstanceCount(VMProcess vmProcess)
    {
	int				indexOfInfo;
	InstanceCountInfo[]		updatedClasses;

	updatedClasses = ((ProfilerProcess)vmProcess).updatedClasses();
	
	if (displayAlwaysSorted) {
	    int			selectedIndex, indexOfSelected;
	    Rect		originalVisibleRect;
	    InstanceCountInfo	selectedInfo = null;

	    int	i, count;
	    int	firstChanged = -1, lastChanged = -1;
	    
	    selectedIndex = tableView.selectedRow();
	    if (selectedIndex != -1 && selectedIndex < currentInstanceCountInfos.count()) {
		originalVisibleRect = new Rect();
		selectedInfo = (InstanceCountInfo)currentInstanceCountInfos.elementAt(selectedIndex);
		tableView.computeVisibleRect(originalVisibleRect);
		tableView.rectForRows(new Range(selectedIndex, 1));
	    }
	    

	    int		oldRowCount;
	    
	    // The row count before the update decides between a full resize and repainting only the
	    // touched range.
	    oldRowCount = rowCount(null);

	    count = updatedClasses.length;
	    // The first pass removes each updated info from the visible list and widens
	    // firstChanged..lastChanged to cover the rows it occupied.
	    for (i=0; i< count; i++) {
		indexOfInfo = currentInstanceCountInfos.indexOfIdentical(updatedClasses[i]);
		if (indexOfInfo != -1) {
		    currentInstanceCountInfos.removeElementAt(indexOfInfo);
		    if (firstChanged == -1) {
			firstChanged = lastChanged = indexOfInfo;
		    }
		    else {
			if (indexOfInfo < firstChanged) {
			    firstChanged = indexOfInfo;
			}
			if (indexOfInfo > lastChanged) {
			    lastChanged = indexOfInfo;
			}
		    }
		}
	    }

	    // The second pass reinserts the infos at their sorted positions. addInstanceInfo returns
	    // -1 for an info that now fails the zero-count or filter check, so such a class drops out
	    // of the view.
	    for (InstanceCountInfo info : updatedClasses) {
		indexOfInfo = addInstanceInfo(info);
		if (indexOfInfo != -1) {
		    if (firstChanged == -1) {
			firstChanged = lastChanged = indexOfInfo;
		    }
		    else {
			if (indexOfInfo < firstChanged) {
			    firstChanged = indexOfInfo;
			}
			if (indexOfInfo > lastChanged) {
			    lastChanged = indexOfInfo;
			}
		    }
		}
	    }

	    // When the row count is unchanged, only rows between the lowest and highest touched
	    // indices are repainted. A class moving from row 7 to row 2 gives index 2, length 6.
	    if (oldRowCount != rowCount(null)) {
		tableView.sizeToMinSize();
		tableView.setDirty(true);
	    }
	    else {
		tableView.dirtyRows(new Range(firstChanged, lastChanged-firstChanged+1));
	    }
	    
	    if (selectedInfo != null) {
		indexOfSelected = currentInstanceCountInfos.indexOfIdentical(selectedInfo);
		if (indexOfSelected != -1) {
		    tableView.selectRow(indexOfSelected);
		}
		else {
		    // If the selected class dropped out, row 0 is selected instead.
		    tableView.selectRow(0);
		}
		selectionChanged();
	    }
	}
	else {
	    int	i, count;
	    Range range = new Range();
	    int	changed = 0;
	    
	    count = updatedClasses.length;
	    // Unsorted mode. A class already listed just has its row repainted. A class not yet listed
	    // is inserted in sorted position, which shifts every later row, so everything from the
	    // insertion index to the end is repainted.
	    for (i=0; i< count; i++) {
		indexOfInfo = currentInstanceCountInfos.indexOfIdentical(updatedClasses[i]);
		if (indexOfInfo == -1) {
		    indexOfInfo = addInstanceInfo(updatedClasses[i]);
		    if (indexOfInfo != -1) {
			changed = 1;
			range.index = indexOfInfo;
			range.length = currentInstanceCountInfos.count() - indexOfInfo;
			tableView.dirtyRows(range);
		    }
		}
		else if (changed == 0) {
		    // Once any insertion has happened, a full repaint follows below, so per-row repaints
		    // are skipped.
		    range.index = indexOfInfo;
		    range.length = 1;
		    tableView.dirtyRows(range);
		}
	    }
	    if (changed != 0) {
		tableView.sizeToMinSize();
		tableView.setDirty(true);
		selectionChanged();
	    }
	}
	validateScale();
	// Makes sure a row is selected whenever rows exist, for example after the first classes
	// arrive.
	if (tableView.selectedRow() == -1 && currentInstanceCountInfos.count() > 0) {
	    tableView.selectRow(0);
	    selectionChanged();
	}
    }
    
    final void removeInstanceInfo(int indexOfInfo)
    {
	currentInstanceCountInfos.removeElementAt(indexOfInfo);
    }
    
    /**
     * Adds newInfo to the master list unless that same object is already there. It then inserts
     * newInfo into currentInstanceCountInfos by binary search with sortType, but only if the class
     * has instances (or empty classes are shown) and its name passes the filter. Returns the
     * insertion index, or -1 when the info is not shown.
     */
    final int addInstanceInfo(InstanceCountInfo newInfo)
    {
	int			middle, low, high, countOfInstance;
	InstanceCountInfo	currentInfo;
	int			indexOfInfo;
	
	countOfInstance = currentInstanceCountInfos.count();
	low = 0;
	high = countOfInstance - 1;
	indexOfInfo = -1;
	if (allInstanceCountInfos.indexOfIdentical(newInfo) == -1) {
	    allInstanceCountInfos.addElement(newInfo);
	}
	
	if (displayClassesWithoutInstances || newInfo.instanceCount() > 0) {
	    /* Check if the new info matches the filter */
	    if (instanceInfoMatchPattern(newInfo)) {
		// The first visible row goes in at 0 without searching. Toolbars are revalidated here, the
		// point at which canPerformCommand's exportData rule (at least one row) becomes true.
		if (countOfInstance == 0) {
		    currentInstanceCountInfos.addElement(newInfo);
		    indexOfInfo = 0;
		    ((OptIt)Application.application()).validateToolbars();
		    return indexOfInfo;
		}
		else {
		    // Narrows low..high until they are equal or adjacent. An element that orders equal at
		    // middle ends the search, and newInfo goes just before it. For five rows: low 0, high
		    // 4, middle 2. If newInfo orders before row 2, high becomes 2 and middle becomes 1; if
		    // it is not before row 1, low becomes 1 and the loop stops.
		    while (low < high - 1) {
			middle = low + (high-low) / 2;
			currentInfo = (InstanceCountInfo)currentInstanceCountInfos.elementAt(middle);
			if (newInfo.orderEquals(currentInfo, sortType)) {
			    indexOfInfo = middle;
			    break;
			}
			if (newInfo.orderSmallerThan(currentInfo, sortType)) {
			    high = middle;
			}
			else {
			    low = middle;
			}
		    }
		    
		    // Without an exact hit, the slot is fixed by comparing with row low and then row
		    // low+1. At or before row low gives low; otherwise it is low+1, or low+2 when newInfo
		    // does not order before row low+1 either. In the five-row example, newInfo after row 1
		    // but before row 2 lands at index 2.
		    if (indexOfInfo == -1) {
			InstanceCountInfo	comparedInfo;
			
			comparedInfo = (InstanceCountInfo)currentInstanceCountInfos.elementAt(low);
			if (newInfo.orderSmallerThan(comparedInfo, sortType) || newInfo.orderEquals(comparedInfo, sortType)) {
			    indexOfInfo = low;
			}
			else {
			    indexOfInfo = low + 1;
			    if (indexOfInfo < countOfInstance &&
				!newInfo.orderSmallerThan((InstanceCountInfo)currentInstanceCountInfos.elementAt(indexOfInfo), sortType)) {
				indexOfInfo = indexOfInfo + 1;
			    }
			}
		    }
		    currentInstanceCountInfos.insertElementAt(newInfo, indexOfInfo);
		    return indexOfInfo;
		}
	    }
	}
	return -1;
    }

    void debugCheckOrder()
    {
	int	i, count;
	
	// Checks that each adjacent pair of visible rows is ordered or equal under sortType. On the
	// first pair that is not, it prints the list and then holds the calling thread in an endless
	// sleep loop.
	count = currentInstanceCountInfos.count() - 1;
	for (i=0; i<count; i++) {
	    if (!((InstanceCountInfo)currentInstanceCountInfos.elementAt(i)).orderSmallerThan(
	    		(InstanceCountInfo)currentInstanceCountInfos.elementAt(i+1), sortType)
	        && !((InstanceCountInfo)currentInstanceCountInfos.elementAt(i)).orderEquals(
	    		(InstanceCountInfo)currentInstanceCountInfos.elementAt(i+1), sortType)) {
		System.out.println(currentInstanceCountInfos);

		while (true) {
		    try {
			Thread.currentThread().sleep(100000);
		    }
		    catch (InterruptedException exception) {}
		}
	    }
	}
    }
    
    public int rowCount(TableView view)
    {
	return currentInstanceCountInfos.count();
    }
    
    private String memorySize(int bytes)
    {
	// Values under 10000 are shown in bytes, otherwise in whole kilobytes rounded down: 9999 gives
	// "9999 b", 10000 gives "9 K", 20480 gives "20 K".
	if (bytes < 10000) {
	    return new StringBuffer().append(bytes).append(" b").toString();
	}
	else {
	    return new StringBuffer().append(bytes/1024).append(" K").toString();
	}
    }
    
    public Object dataForRow(TableView tableView, int index, Object identifier)
    {
	InstanceCountInfo info;
	
	// The count column receives the InstanceCountInfo itself for InstanceCountRenderer to draw;
	// every other column receives a string.
	info = (InstanceCountInfo)currentInstanceCountInfos.elementAt(index);
	
	if (identifier.equals(NAME_COLUMN)) {
	    return info.printableClassName();
	}
	if (identifier.equals(I_COUNT_COLUMN)) {
	    return info;
	}
	if (identifier.equals(I_DIFF_COLUMN)) {
	    int	i;
	    
	    // The change since the last mark is signed, with a space after the sign: 3 gives "+ 3", 0
	    // gives "None", -42 gives "- 42".
	    i = info.instanceCountSinceMark();
	    if (i > 0) {
		return new StringBuffer("+ ").append(i).toString();
	    }
	    else if (i == 0) {
		return "None";
	    }
	    return new StringBuffer("- ").append(Math.abs(i)).toString();
	}
	if (identifier.equals(I_SIZE_COLUMN)) {
	    return String.valueOf(memorySize(info.instancesSize()));
	}
	if (identifier.equals(I_SIZE_DIFF_COLUMN)) {
	    int	i;
	    
	    // The size change formats its magnitude through memorySize, so -20480 bytes shows as "- 20
	    // K".
	    i = info.instancesSizeSinceMark();
	    if (i > 0) {
		return new StringBuffer("+ ").append(memorySize(i)).toString();
	    }
	    else if (i == 0) return "None";
	    return new StringBuffer("- ").append(memorySize(Math.abs(i))).toString();
	}
	if (identifier.equals(I_FREED_COLUMN)) {
	    return String.valueOf(info.freedCount());
	}
	if (identifier.equals(I_FREED_DIFF_COLUMN)) {
	    int	i = info.freedCountSinceLastMark();
	    
	    if (i > 0) {
		return new StringBuffer("+ ").append(i).toString();
	    }
	    else if (i == 0) {
		return "None";
	    }
	    return new StringBuffer("- ").append(Math.abs(i)).toString();
	}
	// Unknown column identifiers yield null.
	return null;
    }
    
    public TableView tableView(TableExtracter tableExtracter)
    {
	return tableView;
    }
    
    public String stringAtIndex(TableExtracter tableExtracter, int row, Object identifier)
    {
	// The count column is handled here because dataForRow returns an InstanceCountInfo for it,
	// which the String cast below could not take.
	if (identifier.equals(I_COUNT_COLUMN)) { 
	    return String.valueOf(((InstanceCountInfo)currentInstanceCountInfos.elementAt(row)).instanceCount());
	}
	return (String)dataForRow(tableView, row, identifier);
    }
    
    public String imageAtIndex(TableExtracter tableExtracter, int row, Object identifier)
    {
	int	width;
	
	if (identifier.equals(I_COUNT_COLUMN)) {
	    InstanceCountInfo	info;

	    info = (InstanceCountInfo)currentInstanceCountInfos.elementAt(row);
	    // The bar width is proportional to the count, with 300 pixels for maxCount, and is at
	    // least 1. With maxCount 500, a count of 125 gives 75 and a count of 0 gives 1. Other
	    // columns get an empty string.
	    width = maxCount > 0 ? (300 * info.instanceCount()) / maxCount : 0;
	    
	    return new StringBuffer("<IMG SRC=redbar.gif width=").append(Math.max(1, width)).append(" height=15>&nbsp;&nbsp;").toString();
	}
	return "";
    }
    
    
    // Menu stuff
    public boolean canPerformCommand(String command)
    {
	// Marking and GC control are refused while profiling offline. Marking and backtraces need a
	// non-idle process, and export needs at least one visible row.
	if (command.equals("gcEnabledChanged")) {
	    if (((OptIt)Application.application()).isOfflineProfiling()) return false;
	    return true;
	}
	if (command.equals("mark")) {
	    if (((OptIt)Application.application()).isOfflineProfiling()) return false;
	    if (vmp.status() == VMProcess.STATUS_IDLE) return false;
	    return true;
	}
	if (command.equals("sortByName")) {
	    return true;
	}
	if (command.equals("sortByDiff")) {
	    return true;
	}
	if (command.equals("sortByCount")) {
	    return true;
	}
	if (command.equals("sortBySize")) {
	    return true;
	}
	if (command.equals("sortBySizeDiff")) {
	    return true;
	}
	if (command.equals("sortByFreed")) {
	    return true;
	}
	if (command.equals("sortByFreedDiff")) {
	    return true;
	}
	if (command.equals("filterChanged")) {
	    return true;
	}
	if (command.equals("selectionChanged")) {
	    return true;
	}
	if (command.equals("showBacktracesForSelection")) {
	    if (vmp.status() == VMProcess.STATUS_IDLE) return false;
	    return true;
	}
	if (command.equals("exportData")) {
	    if (currentInstanceCountInfos == null || currentInstanceCountInfos.count() <= 0) return false;
	    return true;
	}
	return super.canPerformCommand(command);
    }
    
    public void performCommand(String command, Object argument)
    {
	if (command.equals("gcEnabledChanged")) {
	    gcEnabledChanged();
	    return ;
	}
	if (command.equals("sortByName")) {
	    setSortType(1);
	    return ;
	}
	if (command.equals("sortByCount")) {
	    setSortType(0);
	    return ;
	}
	if (command.equals("sortByDiff")) {
	    // Difference sorts pick the relative variant (3, 6, 9) while relativeSorting is on, and
	    // the absolute one (2, 5, 8) otherwise.
	    if (relativeSorting) {
		setSortType(3);
	    }
	    else {
		setSortType(2);
	    }
	    return ;
	}
	if (command.equals("sortBySize")) {
	    setSortType(4);
	    return ;
	}
	if (command.equals("sortBySizeDiff")) {
	    if (relativeSorting) {
		setSortType(6);
	    }
	    else {
		setSortType(5);
	    }
	    return ;
	}
	if (command.equals("sortByFreed")) {
	    setSortType(7);
	    return ;
	}
	if (command.equals("sortByFreedDiff")) {
	    if (relativeSorting) {
		setSortType(9);
	    }
	    else {
		setSortType(8);
	    }
	    return ;
	}
	if (command.equals("mark")) {
	    mark();
	    return ;
	}
	if (command.equals("filterChanged")) {
	    filterChanged();
	    return ;
	}
	if (command.equals("selectionChanged")) {
	    selectionChanged();
	    return ;
	}
	if (command.equals("showBacktracesForSelection")) {
	    ((App)Application.application()).showAllocBacktraces();
	    return ;
	}
	if (command.equals("exportData")) {
	    exportData();
	    return ;
	}
	super.performCommand(command, argument);
    }

    public void gcEnabledChanged()
    {
	boolean		state;
	OptIt		optIt;
	
	state = disableGC.state();
	optIt = (OptIt)Application.application();
	
	// Acts only when the checkbox differs from the stored preference. The preference is then
	// updated, but the live process is told only when it is not idle.
	if (state != optIt.preferences().isGCDisabled()) {
	    optIt.preferences().setGCDisabled(state);
	    if (vmp.status() != VMProcess.STATUS_IDLE) {
		vmp.disableGarbageCollection(state);
	    }
	}
    }
    
    public void selectionChanged()
    {
	int		selectedRow;
	App		app;

	selectedRow = tableView.selectedRow();
	app = (App)Application.application();
	// Publishes the selected class name to the application. Nothing is sent when there is no
	// selection or the index is past the list.
	if (selectedRow != -1 && selectedRow < currentInstanceCountInfos.count()) {
	    app.setSelectedClassname(((InstanceCountInfo)currentInstanceCountInfos.elementAt(selectedRow)).name());
	}
    }

    public void setSortType(int type)
    {
	// sortType is set before resortClasses, which reads it, and the buttons are updated first so
	// the highlight matches the new order.
	sortType = type;
	validateSortButtons();
	resortClasses();
    }
    
    public void mark()
    {
	if (vmp.status() != VMProcess.STATUS_IDLE) {
	    vmp.mark();
	}
    }
    
    // For the toolbars
    public String toolBar()
    {
	return "memoryToolBar";
    }
    
    public String secondaryToolBar()
    {
	return "instanceCountToolBar";
    }

    public String inspectorClassName()
    {
	return "intuitive.optit.profiler.InstanceCountInspector";
    }
    
    public String helpFile()
    {
	return "Chapter4.html";
    }
    
    
    public void setDisplayClassesWithoutInstances(boolean flag)
    {
	if (displayClassesWithoutInstances != flag) {
	    displayClassesWithoutInstances = flag;
	    // Resorting reinserts from the master list, so turning this on brings back zero-count
	    // classes and turning it off removes them. The scale is then refit to the new rows.
	    resortClasses();
	    validateScale();
	    
	    ((OptIt)Application.application()).preferences().setICDisplaysClassesWithoutInstances(flag);
	}
    }
    
    public boolean displayClassesWithoutInstances()
    {
	return displayClassesWithoutInstances;
    }

    public void setDisplayAlwaysSorted(boolean flag)
    {
	if (flag != displayAlwaysSorted) {
	    displayAlwaysSorted = flag;
	    // Turning sorting on resorts at once, because unsorted updates may have left rows out of
	    // order; turning it off keeps the current order.
	    if (displayAlwaysSorted) {
		resortClasses();
	    }
	    ((OptIt)Application.application()).preferences().setICAlwaysSorted(flag);
	}
    }

    public boolean displayAlwaysSorted()
    {
	return displayAlwaysSorted;
    }
    
    public void setShowFreedInstances(boolean flag)
    {
	if (flag != shouldDisplayFreed) {
	    shouldDisplayFreed = flag;
	    if (shouldDisplayFreed) {
		tableView.addColumn(iFreedColumn);
		tableView.addColumn(iFreedDiffColumn);
		
		// Header buttons for the freed columns exist only once the columns are added, so they are
		// fetched after addColumn.
		sortByFreed = tableHeader.getButtonByIdentifier(iFreedColumn.identifier());
		sortByFreed.setTitle("Freed");
		sortByFreed.setTarget(this);
		sortByFreed.setCommand("sortByFreed");
		sortByFreed.setImagePosition(0);
		
		sortByFreedDiff = tableHeader.getButtonByIdentifier(iFreedDiffColumn.identifier());
		sortByFreedDiff.setTitle("Freed diff.");
		sortByFreedDiff.setTarget(this);
		sortByFreedDiff.setCommand("sortByFreedDiff");
		sortByFreedDiff.setImagePosition(0);
		
		validateSortButtons();
	    }
	    else {
		// The buttons are cleared and a freed sort falls back to a count sort, so
		// validateSortButtons never reaches a freed case with null buttons.
		sortByFreed = sortByFreedDiff = null;
		tableView.removeColumn(iFreedColumn);
		tableView.removeColumn(iFreedDiffColumn);
		if (sortType == 7 || sortType == 8
		    || sortType == 9) {
		    setSortType(0);
		}
	    }
	    layout();
	    tableViewContainer.setDirty(true);
	    tableViewScrollGroup.scrollView().setBuffered(false);
	    tableViewScrollGroup.scrollView().setBuffered(true);
	    
	    ((OptIt)Application.application()).preferences().setICDisplaysFreedInstances(flag);
	}
    }
    
    public boolean isShowingFreedInstances()
    {
	return shouldDisplayFreed;
    }
    
    public void setShowSizes(boolean flag)
    {
	if (flag != shouldDisplaySize) {
	    shouldDisplaySize = flag;
	    if (shouldDisplaySize) {
		tableView.addColumn(iSizeColumn);
		tableView.addColumn(iSizeDiffColumn);
		
		sortBySize = tableHeader.getButtonByIdentifier(iSizeColumn.identifier());
		sortBySize.setTitle("Size");
		sortBySize.setTarget(this);
		sortBySize.setCommand("sortBySize");
		sortBySize.setImagePosition(0);
		
		sortBySizeDiff = tableHeader.getButtonByIdentifier(iSizeDiffColumn.identifier());
		sortBySizeDiff.setTitle("Size diff.");
		sortBySizeDiff.setTarget(this);
		sortBySizeDiff.setCommand("sortBySizeDiff");
		sortBySizeDiff.setImagePosition(0);
		
		validateSortButtons();
	    }
	    else {
		// Same fallback as for the freed columns: a size sort becomes a count sort once the size
		// columns are gone.
		sortBySize = sortBySizeDiff = null;
		tableView.removeColumn(iSizeColumn);
		tableView.removeColumn(iSizeDiffColumn);
		if (sortType == 4 || sortType == 5
		    || sortType == 6) {
		    setSortType(0);
		}
	    }
	    layout();
	    tableViewContainer.setDirty(true);
	    tableViewScrollGroup.scrollView().setBuffered(false);
	    tableViewScrollGroup.scrollView().setBuffered(true);
	    
	    ((OptIt)Application.application()).preferences().setICDisplaysSizes(flag);
	}
    }

    public boolean isShowingSizes()
    {
	return shouldDisplaySize;
    }

    public boolean isInstanceCountSortingRelative()
    {
	return relativeSorting;
    }
    
    public void setSortingRelative(boolean flag)
    {
	if (relativeSorting != flag) {
	    // Swaps the active difference sort between its absolute and relative variant (2 and 3, 5
	    // and 6, 8 and 9) and resorts. Other sort types are left alone, but the flag still decides
	    // the variant on the next header click. sortType is set directly because both variants
	    // highlight the same button.
	    if (flag) {
		if (sortType == 2) {
		    sortType = 3;
		    resortClasses();
		}
		else if (sortType == 5) {
		    sortType = 6;
		    resortClasses();
		}
		else if (sortType == 8) {
		    sortType = 9;
		    resortClasses();
		}
	    }
	    else {
		if (sortType == 3) {
		    sortType = 2;
		    resortClasses();
		}
		else if (sortType == 6) {
		    sortType = 5;
		    resortClasses();
		}
		else if (sortType == 9) {
		    sortType = 8;
		    resortClasses();
		}
	    }
	    relativeSorting = flag;
	    ((OptIt)Application.application()).preferences().setICSortingRelative(flag);
	}
    }
    

    public Vector instanceCountInfos()
    {
	return allInstanceCountInfos;
    }
    
    public void refreshTableView()
    {
	resortClasses();
	tableView.sizeToMinSize();
	tableView.setDirty(true);
    }
    
    // Filters
    public void filterChanged()
    {
	// Rebuilding from the master list lets classes hidden by the old filter reappear. The raw
	// field text is what gets saved as the filter preference.
	filter = filterField.stringValue();
	createPatternComponents(filter);
	resortClasses();
	validateScale();
	tableView.sizeToMinSize();	
	tableView.setDirty(true);
	
	((OptIt)Application.application()).preferences().setStringValue("InstanceCountFilter", filter);
    }

    public void updateOptions()
    {
	if (filter != null) {
	    filterField.setStringValue(filter);
	}
	else {
	    filterField.setStringValue("");
	}
    }
    

    Vector patternComponent(String str)
    {
	// Returns the cached vector when str equals the stored pattern; otherwise the cache is dropped
	// and rebuilt below.
	if (patternCache != null) {
	    if (patternForPatternCache != null && patternForPatternCache.equals(str)) {
		return patternCache;
	    }
	    else {
		patternCache = null;
	    }
	}
	
	Vector	retVal;
	String	uppercaseStr;
	int	i, j = 0, l;
	
	retVal = new Vector();
	// Splits the uppercased pattern at each run of '*'. An empty piece marks a leading or trailing
	// star. "JAVA.*STRING" gives JAVA. and STRING; "*FOO" gives an empty piece then FOO; "FOO*"
	// gives FOO then an empty piece; "A**B" gives A and B; "" gives an empty vector.
	uppercaseStr = str.toUpperCase();
	l = uppercaseStr.length();
	while (j < l) {
	    i = uppercaseStr.indexOf('*', j);
	    if (i == -1) {
		retVal.addElement(uppercaseStr.substring(j));
		break;
	    }
	    else {
		retVal.addElement(uppercaseStr.substring(j, i));
		while (i < l && uppercaseStr.charAt(i) == '*') {
		    i++;
		}
		j = i;
		if (j == l) {
		    retVal.addElement("");
		}
	    }
	}
	patternCache = retVal;
	patternForPatternCache = uppercaseStr;
	return patternCache;
    }
    
    private String stringByRemovingSpaces(String str)
    {
	StringBuffer	buffer;
	
	// Removes every space character and returns the input itself when it has none.
	if (str.indexOf(' ') != -1) {
	    int	i, l;
	    
	    buffer = new StringBuffer();
	    l = str.length();
	    for (i=0; i< l; i++) {
		if (str.charAt(i) != ' ') {
		    buffer.append(str.charAt(i));
		}
	    }
	    return buffer.toString();
	}
	return str;
    }
    
    void createPatternComponents(String filter)
    {
	int i, l;
	
	// Rebuilds all four filter collections from a comma-separated filter. Each entry has its
	// spaces removed and leading '!!' pairs dropped, and an entry starting with '!' becomes an
	// exclusion of the rest. For "java.*, !java.lang.*", "java.*" maps to JAVA. plus an empty
	// trailing piece, and "!java.lang.*" to JAVA.LANG. plus an empty piece.
	goodPatternComponents = new Hashtable();
	badPatternComponents = new Hashtable();
	
	goodFilters = new Vector();
	badFilters = new Vector();
	
	Vector	v;
	
	v = OptItUtil.componentsSeparatedBy(filter, ',');
	l = v.count();
	
	for (i=0; i< l; i++) {
	    String	pattern;
	    
	    pattern = stringByRemovingSpaces((String)v.elementAt(i));
	    pattern = cleanStringByRemovingChar(pattern, '!');
	    
	    if (pattern.length() > 0) {
		if (pattern.startsWith("!")) {
		    badPatternComponents.put(pattern, patternComponent(pattern.substring(1)));
		    badFilters.addElement(pattern);
		}
		else {
		    goodPatternComponents.put(pattern, patternComponent(pattern));
		    goodFilters.addElement(pattern);
		}
	    }
	}
    }
    
    // Drops leading pairs of the separator character
    String cleanStringByRemovingChar(String input, char separator)
    {
	char[]	original;
	int	i, l;
	
	if (input.length() == 0) return "";
	
	original = input.toCharArray();
	i = 0;
	l = original.length - 1;
	// A doubled separator cancels out, so "!!foo" becomes "foo" and "!!!foo" becomes "!foo". A
	// lone final character is never paired.
	while (i < l) {
	    if (original[i] == separator
		&& original[i+1] == separator) {
		i += 2;
	    }
	    else {
		break;
	    }
	}
	return String.valueOf(original, i, original.length-i);
    }
    
    boolean matchesPattern(String str)
    {
	int	i, l;
	Vector	components;
	
	// With no entries at all, every class matches. When include patterns exist, a class must match
	// one of them, and matching any exclusion then rejects it. With "java.*, !java.lang.*",
	// java.util.List passes and java.lang.String does not.
	if (badFilters.count() == 0
	    && goodFilters.count() == 0) {
	    return true;
	}
	
	Object	o = null;
	boolean retVal = false;

	if (goodFilters.count() != 0) {
	    l = goodFilters.count();
	    for (i=0; i< l; i++) {
		components = (Vector)goodPatternComponents.get((String)goodFilters.elementAt(i));
		if (components != null) {
		    if (matchesPattern(str, components)) {
			retVal = true;
			break;
		    }
		}
	    }
	}
	else {
	    retVal = true;
	}
	l = badFilters.count();
	for (i=0; i< l; i++) {
	    components = (Vector)badPatternComponents.get((String)badFilters.elementAt(i));
	    if (components != null) {
		if (matchesPattern(str, components)) {
		    retVal = false;
		    break;
		}
	    }
	}
	return retVal;
    }
    
    boolean matchesPattern(String str, Vector components)
    {
	String		realStr;
	int		i, j, current, numberOfComponents;
	String		nextComponent;
	
	// Both sides are uppercased, so matching ignores case. Empty pieces, from leading or trailing
	// stars, are skipped, and the other pieces must appear in order from current onward.
	current = 0;
	realStr = str.toUpperCase();
	numberOfComponents = components.count();
	for (i=0; i< numberOfComponents; i++) {
	    nextComponent = (String)components.elementAt(i);
	    
	    if (nextComponent.length() == 0) {
		continue;
	    }
	    // The last piece is found with lastIndexOf so it can be checked against the string's end.
	    // A non-empty first piece must start at index 0, so a pattern without a leading star is
	    // anchored at the start.
	    j = (i == numberOfComponents - 1) ? realStr.lastIndexOf(nextComponent) : realStr.indexOf(nextComponent, current);
	    if (j == -1 || j < current) return false;
	    
	    if (i == 0 && j > 0) {
		return false;
	    }
	    current = j + nextComponent.length();
	}
	// A non-empty last piece must end the string. For pieces JAVA. and STRING, JAVA.LANG.STRING
	// matches (STRING at 10, ending at 16, the length), but JAVA.LANG.STRINGBUILDER fails because
	// 16 is not 23.
	if (components.count() > 0) {
	    if (((String)components.lastElement()).length() > 0) {
		if (current != realStr.length()) {
		    return false;
		}
		return true;
	    }
	    return true;
	}
	// An empty piece list matches nothing, so a bare "!" entry excludes no class.
	return false;
    }
    
    public boolean instanceInfoMatchPattern(InstanceCountInfo info)
    {
	// A null or empty filter string accepts every class without consulting the pattern lists.
	if (filter != null && filter.length() > 0) {
	    return matchesPattern(info.printableClassName());
	}
	return true;
    }
    
    public void exportData()
    {
	// Resorting first puts the rows in order and refreshes maxCount for the bar images. Count
	// streaming is switched off around the export panel call and back on after it returns.
	resortClasses();
	vmp.stopReceivingObjectsCount();

	ExportPanel.sharedInstance().show(this);

	vmp.startReceivingObjectsCount();
    }
    
    public int dataKindCount()
    {
	return 1;
    }
    
    public String labelForDataKindAtIndex(int index)
    {
	return "Heap data";
    }
    
    public String titleForDataKindAtIndex(int index)
    {
	return new StringBuffer().append("Current heap of ").append(vmp.description()).toString();

    }
    
    public DataExtracter extracterForDataKindAtIndex(int index)
    {
	// Each call builds a new extracter over this view.
	return new InstanceCountTableExtracter(this);
    }
}
