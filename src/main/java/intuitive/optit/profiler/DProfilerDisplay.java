/*
 * Shows CPU profiler results as a tree of backtraces built from PNode objects, plus a flat,
 * sortable table of hot spots. The requested settings (profiler type, precision, filter, sort
 * order) are loaded from the preferences and written back whenever they change, and startProfiler
 * hands them to the VM process. When a profile notification arrives, computeVMProcessNotification
 * rebuilds roots and flatRoots, re-sorts the hot spots and refreshes the source window, toolbars
 * and title. setupDisplay switches the backtrace direction and reuses cached trees where it can;
 * otherwise requestProfiledGraph asks for data, which comes back later through that notification.
 * PNodes load lazily through ObjectFetcher, which answers with the "pnodeLoaded" command.
 */
package intuitive.optit.profiler;

import intuitive.audit.CPUProfilerOptions;
import intuitive.msg.PNode;
import intuitive.msg.ProfileAnswer;
import intuitive.msg.ProfiledThreadsAnswer;
import intuitive.optit.DataExtracter;
import intuitive.optit.Native;
import intuitive.optit.OptIt;
import intuitive.optit.OptItUtil;
import intuitive.optit.Preferences;
import intuitive.optit.SourceWindow;
import intuitive.optit.StringRenderer;
import intuitive.optit.ToolTipTreeView;
import intuitive.optit.VMProcess;
import intuitive.table.Column;
import intuitive.table.TableView;
import intuitive.table.TreeView;

import netscape.application.Application;
import netscape.application.Bitmap;
import netscape.application.Button;
import netscape.application.Color;
import netscape.application.Image;
import netscape.application.Size;
import netscape.util.Sort;
import netscape.util.Vector;

public class DProfilerDisplay extends ProfilerDisplay {

    /**
     * Requested profiler type: getProfilerTitle labels 0 as the sampler and any other value as
     * instrumentation.
     */
    int		profilerType;
    /**
     * Denominator for the hot-spot percentages; it comes from the last profile received or from
     * the cache.
     */
    long	profileDuration;
    DProfilerRenderer renderer;
    int		profilePrecision;
    /**
     * The current* fields hold what the last received profile reported, which can differ from the
     * requested settings above while a new profile is still pending.
     */
    int		currentProfilerType;
    boolean	currentMethodPrecision;
    int		currentPrecision;
    boolean	currentIncludesWaitState;
    boolean	filterEnabled;
    int		filterDelay;    
    Button invocationTitle;
    /**
     * One of the SORT_BY_* constants; it also picks which header shows the sort bitmap.
     */
    int		currentSortType;
    int currentSamplingPeriod;
    
    /**
     * Read by layout to decide whether the invocation column is attached to the hot-spot table.
     */
    boolean invocationColumnVisible = false;
    Column invocationColumn;

    final static int SORT_BY_NAME = 0;	// Hot spot sort orders, also stored in the preferences.
    final static int SORT_BY_PERCENTAGE = 1;
    final static int SORT_BY_TIME = 2;
    final static int SORT_BY_INVOCATION_COUNT = 3;
    
    protected void initFromPreferences() {

	super.initFromPreferences();
	Preferences ps = ((OptIt) Application.application()).preferences();
	
	profilerType = ps.profilerType();
	profilePrecision = ps.profilePrecision();
	filterEnabled = ps.profileFilterEnabled();
	filterDelay = ps.profileFilterDelay();
	currentSortType = ps.profileHotSpotSortType();
    }

    /**
     * Restores the settings from CPUProfilerOptions. Type 0 restores the sampling period and
     * method precision, and any other type restores the precision and the filter. With a null
     * state the preference values stay in place.
     */
    public void initWithState(Object state) {

	CPUProfilerOptions po = (CPUProfilerOptions) state;

	if (po != null) {
	    VMProcess vmp = ((OptIt) Application.application()).VMProcess();
	    // Any status other than STATUS_IDLE marks this display as already profiling.
	    if (((ProfilerProcess) vmp).status() != VMProcess.STATUS_IDLE) 
		profiling = true; // We are resuming the profiling of the VM...
	    
	    if (po.type() == 0) {
		setProfilerType(0);
		setSamplingPeriod(po.samplingPeriod());
		setMethodPrecision(po.methodPrecision());
		setIncludesWaitState(po.includeWaitState());
	    } else {
		setProfilerType(1);
		setIncludesWaitState(po.includeWaitState());
		setProfilePrecision(po.precision());
		setFilterEnabled(po.filterEnabled());
		setFilterDelay(po.filterDelay());
	    }
	}
    }

    public DProfilerDisplay() {	

	super();

	renderer = new DProfilerRenderer(this);
    }

    /**
     * Reversing the backtrace direction is refused while profiling; other commands defer to the
     * superclass.
     */
    public boolean canPerformCommand(String commandName) {

	if (commandName.equals("reverse")) {
	    if (profiling)
		return false;
	}

	return super.canPerformCommand(commandName);
    }

    /**
     * Writes the preference only when the value actually changes.
     */
    public void setMethodPrecision(boolean value) {

	if (value != methodPrecision) {
	    Preferences ps = ((OptIt) Application.application()).preferences();
	    ps.setCPUUsingMethodPrecision(value);
	    methodPrecision = value;
	}
    }

    /**
     * Adds the invocation-count column and turns every header into a button that sends a sort
     * command to this display.
     */
    protected void createHotSpotsTable() {

	super.createHotSpotsTable();

	invocationColumn = new Column("Invocation Count", new StringRenderer());
	invocationColumn.setResizable(false);
	hotSpots.addColumn(invocationColumn);	    
	
	// The lookup depends on the column identifier "Invocation Count", the same string dataForRow
	// matches.
	invocationTitle = hotSpotScrollGroup.getHeader().getButtonByIdentifier("Invocation Count");

	invocationTitle.setTitle("Inv. count");
	invocationTitle.setDisabledTitleColor(Color.black);
	invocationTitle.setEnabled(true);
	invocationTitle.setImagePosition(0);
	invocationTitle.setImage(OptIt.loadBitmap("unsort"));
	invocationTitle.setTarget(this);
	invocationTitle.setCommand("sortByInvocationCount");

	nameTitle.setEnabled(true);
	nameTitle.setTarget(this);
	nameTitle.setCommand("sortByName");

	percTitle.setEnabled(true);
	percTitle.setTarget(this);
	percTitle.setCommand("sortByPerc");	

	timeTitle.setEnabled(true);
	timeTitle.setTarget(this);
	timeTitle.setCommand("sortByTime");

	// Puts the sort bitmap on whichever header matches the sort order loaded from the preferences.
	validateSortButtons();
    }

    /**
     * Attaches or detaches the invocation column before the superclass lays out, so the base
     * layout sees the final set of columns.
     */
    public void layout() {

	Vector columns = hotSpots.columns();

	if (invocationColumnVisible) {
	    // The indexOf check keeps the column from being added twice when layout runs repeatedly.
	    if (columns.indexOf(invocationColumn) == -1)
		hotSpots.addColumn(invocationColumn);
	} else {
	    if (columns.indexOf(invocationColumn) != -1)
		hotSpots.removeColumn(invocationColumn);
	}

	super.layout();
    }

    public void setProfilerType(int value) {

	if (value != profilerType) {
	    Preferences ps = ((OptIt) Application.application()).preferences();
	    profilerType = value;
	    ps.setProfilerType(value);
	}
    }

    public int profilerType() {

	return profilerType;
    }

    public void setFilterEnabled(boolean value){

	if (filterEnabled != value) {
	    Preferences ps = ((OptIt) Application.application()).preferences();
	    filterEnabled = value;
	    ps.setProfileFilterEnabled(value);
	}
    }


    public boolean filterEnabled(){

	return filterEnabled;
    }

    /**
     * Does nothing when the delay is unchanged, so the correction below is only reached for a new
     * value; for example, -5 is stored as 1.
     */
    public void setFilterDelay(int seconds){

	if (filterDelay != seconds) {
	    Preferences ps = ((OptIt) Application.application()).preferences();
	    if(seconds<0){
		seconds=1; //auto correct: filterdelay cannot be negative
	    }
	    filterDelay = seconds;
	    ps.setProfileFilterDelay(seconds);
	}
    }

    public int filterDelay(){

	return filterDelay;
    }


    public String inspectorClassName() {

	OptIt thisApp = (OptIt) Application.application();

	if (thisApp.isOfflineProfiling())
	    return null;
	else
	    return "intuitive.optit.profiler.DProfilerDisplayInspector";
    }

    /**
     * The superclass presumably uses this mask to filter which notifications reach
     * computeVMProcessNotification.
     */
    public long VMProcessNotificationInterest() {

	// Mask of the notification kinds this display listens to
	return 541697L;
    }

    /**
     * Records the type of the profile that arrived and shows the invocation column only for types
     * other than 0.
     */
    public void setCurrentProfilerType(int type) {

	currentProfilerType = type;

	if (type == 0) {

	    /*
	     * If we were in SAMPLER mode, we have to change
	     * the sorting key...
	     */

	    if (currentSortType == SORT_BY_INVOCATION_COUNT)
		sortHotSpots(SORT_BY_TIME);

	    invocationColumnVisible = false;
	} else {

	    invocationColumnVisible = true;
	}

	// layout is called here so the column change shows up right away.
	layout();
    }

    // Returns the profile duration reported by the answer.

    protected int computeProfileDuration(ProfiledThreadsAnswer answer) {

	// The long duration is narrowed to int by the cast.
	return (int) answer.profileDuration();
    }

    public void computeVMProcessNotification(VMProcess vmp, long tag, Object info) {

	// A new profile tuple has arrived
	if ((tag & 0x4000L) == 0x4000L) {

	    ProfileAnswer profile = (ProfileAnswer) info;
	    int[] ids;

	    // Set first, so the column layout and sort key already match the new profile before the
	    // hot spots are rebuilt.
	    setCurrentProfilerType(profile.getProfilerType());
	    currentPrecision = profile.precision();
	    currentIncludesWaitState = profile.includesWaitState();
	    currentSamplingPeriod = profile.getSamplingPeriod();
	    currentMethodPrecision = profile.isMethodPrecision();

	    /*
	     * Update the tree of backtraces
	     */

	    roots = new Object[profile.tree().childrenCount()];

	    // The roots are the children of the answer's tree root; the tree view then gets roots
	    // through childAtIndex with the display as parent.
	    for (int i = 0, l = roots.length; i < l; i++)
		roots[i] = profile.tree().childAtIndex(i);

	    profileDuration = profile.profileDuration();

	    currentBacktraceView().treeStructureChanged();

	    /*
	     * Update the list of hot spots
	     */

	    if (profile.getMethodIDS() != null) {

		flatRoots = null;

		ids = profile.getMethodIDS();
		int[] invocationCounts = profile.getInvocationCounts();
		long[] times = profile.getInnerTimes();

		flatRoots = new Object[profile.getMethodIDS().length];
		int l = ids.length;

		// ids, invocationCounts and times are parallel arrays; entry j of each makes up one
		// HotSpot.
		for (int j = 0; j < l; j++)
		    flatRoots[j] = new HotSpot(ids[j], invocationCounts[j], times[j]);


		// The type is unchanged here, so sortHotSpots only re-sorts and restores the selection,
		// with no preference write.
		sortHotSpots(currentSortType);
	    }

	    if (hotSpots != null) {

		hotSpots.sizeToMinSize();
		hotSpots.setDirty(true);
	    }

	    /*
	     * Update the source code browser
	     */

	    updateSourceCodeInfo();

	    /*
	     * Update window state
	     */

	    ((OptIt) Application.application()).validateToolbars();

	    validateBrowserTitle();

	} else {

	    super.computeVMProcessNotification(vmp, tag, info);
	}
    }

    /**
     * Resets every header to the unsorted bitmap, then marks the current one. It also sets the
     * static HotSpot.sortingProperty, which is shared by every HotSpot, before any sort runs.
     */
    void validateSortButtons() {
	
	Bitmap sortBM = OptIt.loadBitmap("sort");
	Bitmap unsortBM = OptIt.loadBitmap("unsort");

	nameTitle.setImage(unsortBM);
	nameTitle.setAltImage(unsortBM);

	percTitle.setImage(unsortBM);
	percTitle.setAltImage(unsortBM);

	timeTitle.setImage(unsortBM);
	timeTitle.setAltImage(unsortBM);

	invocationTitle.setImage(unsortBM);
	invocationTitle.setAltImage(unsortBM);

	switch(currentSortType) {

	case SORT_BY_NAME :
	    nameTitle.setImage(sortBM);
	    nameTitle.setAltImage(sortBM);
	    HotSpot.sortingProperty = 0;
	    break;

	case SORT_BY_PERCENTAGE :
	    percTitle.setImage(sortBM);
	    percTitle.setAltImage(sortBM);
	    HotSpot.sortingProperty = 1;
	    break;

	case SORT_BY_TIME :
	    timeTitle.setImage(sortBM);
	    timeTitle.setAltImage(sortBM);
	    HotSpot.sortingProperty = 1;
	    break;

	case SORT_BY_INVOCATION_COUNT :
	    invocationTitle.setImage(sortBM);
	    invocationTitle.setAltImage(sortBM);
	    HotSpot.sortingProperty = 2;
	    break;
	}

	nameTitle.setDirty(true);
	percTitle.setDirty(true);
	timeTitle.setDirty(true);
	invocationTitle.setDirty(true);
    }

    /**
     * A new type is stored in the preferences and the headers are refreshed. The sort itself
     * always runs, so calling it with the current type just re-sorts.
     */
    void sortHotSpots(int type) {

	if (currentSortType != type) {

	    Preferences ps = ((OptIt) Application.application()).preferences();
	    currentSortType = type;
	    ps.setProfileHotSpotSortType(currentSortType);
	    validateSortButtons();
	}

	// roots is an alias of flatRoots, so the sort below reorders flatRoots in place.
	Object[] roots = flatRoots;

	if (roots != null) {
	
	    /* 
	     * Hot spots report fetched names back to this display
	     */

	    HotSpot.fetchedNameTarget = this;
	    // HotSpot objects send this command back to this display when a fetched name arrives;
	    // performCommand routes it to hotSpotUpdated.
	    HotSpot.fetchedNameCommand = "hotSpotUpdated";

	    /*
	     * Save the current selection
	     */

	    int row = hotSpots.selectedRow();
	    // The selected object is remembered rather than the row, because the sort moves rows
	    // around.
	    HotSpot selectedHS = null;

	    if (row != -1)
		selectedHS = (HotSpot) roots[row];

	    Sort.sort(roots, null, 0, roots.length, false);

	    /*
	     * Update the selection
	     */

	    if (selectedHS != null) {

		int l = roots.length;

		// The selection is found again by identity. For example, if the object at row 2 sorts to
		// index 0, row 0 is selected; if it is not found, the selection is left alone.
		for (int i = 0; i < l; i++) {

		    if (roots[i] == selectedHS) {

			hotSpots.selectRow(i);
			break;
		    }
		}
	    }
	}

	hotSpots.setDirty(true);
    }

    /**
     * Asks the VM process for the profile of the thread or group chosen in threadCombo. The answer
     * arrives later as a notification, so the tree is emptied now. When refreshRoots is true the
     * hot spots are cleared and deselected as well.
     */
    public void requestProfiledGraph(boolean refreshRoots) {

	if (threadGraph == null)
	    return;

	Vector currentPath = threadCombo.selectedPath();
	ThreadInfo leaf = (ThreadInfo) currentPath.lastElement();

	if (leaf == null) // no selection
	    return;

	if (!leaf.isGroup()) { // is a regular thread

	    Vector parentNames = new Vector();

	    // Collect the names of the enclosing groups, leaving out the thread itself

	    for (int i = 0, l=currentPath.count()-1; i < l; i++) {

		ThreadInfo pathElement = (ThreadInfo) currentPath.elementAt(i);
		parentNames.addElement(pathElement.name());
	    }

	    roots = null;
	    currentBacktraceView().treeStructureChanged();

	    if (refreshRoots) {
		flatRoots = null;
		
		if (hotSpots != null) {
		    hotSpots.sizeToMinSize();
		    hotSpots.selectRow(-1);
		}
	    }

	    vmp.requestProfile(parentNames, leaf.name(), isInverted, refreshRoots);

	} else { // is a group

	    // For a group, the whole path, the group included, is sent and the thread name is null.
	    Vector profilePath = new Vector();

	    for (int i = 0, l=currentPath.count(); i < l; i++) {

		ThreadInfo pathElement = (ThreadInfo) currentPath.elementAt(i);
		profilePath.addElement(pathElement.name());
	    }

	    roots = null;
	    currentBacktraceView().treeStructureChanged();

	    if (refreshRoots) {
		flatRoots = null;

		if (hotSpots != null) {
		    hotSpots.sizeToMinSize();
		    hotSpots.selectRow(-1);
		}
	    }

	    vmp.requestProfile(profilePath, null, isInverted, refreshRoots);
	}
    }

    /**
     * Switches the backtrace direction to inverted. The tree currently shown is first cached under
     * the old direction; then the cache for the new direction supplies the view, roots, hot spots
     * and duration. Without a valid cache, a new view is built and a request is sent.
     */
    void setupDisplay(boolean inverted,
		      boolean methodPrecision,
		      boolean includeWaitState) {

	Object[] cachedRoots = null;
	Object[] cachedFlatRoots = null;
	TreeView treeView;
	boolean isNewTreeView = false;
	boolean needsRequest = false;
	boolean refreshFlatRoots = false;

	boolean graphPrecision = currentMethodPrecision;

	/*
	 * Save the tree of backtraces currently being displayed
	 * together with other info that can be reused
	 */

	TreeView oldTreeView = (TreeView) treeScrollGroup.contentView();
	if (oldTreeView != null) {
	    // Saves the view, roots, hot spots and duration under the old value of isInverted before
	    // it is overwritten below.
	    cacheTreeViewAndRoots(oldTreeView, roots, flatRoots, profileDuration, isInverted, true, true);
	}

	/*
	 * Switch to the requested direction and check the cache for it.
	 */

	isInverted = inverted;

	if (cacheIsValid(isInverted, true, true)) {

	    treeView = cachedTreeView(isInverted, true, true);

	} else {

	    isNewTreeView = true;

	    // A new view takes this display as data source, observer and tooltip source, and the
	    // renderer draws its rows and sizes them.
	    treeView = new ToolTipTreeView();
	    treeView.setComputesWidthLazy(true);
	    ((ToolTipTreeView) treeView).setToolTipTreeViewSource(this);
	    treeView.setDataSource(this);
	    treeView.setObserver(this);
	    treeView.setRenderer(renderer);
	    treeView.setObjectToStringConverter(renderer);
	    treeView.setSizer(renderer);
	    treeView.setImageSize(new Size(timeImage.width(), timeImage.height()));
	    treeView.setLineHeight(18);
	    treeView.setIndentation(15);
	    treeView.setTarget(this);
	    treeView.setDoubleCommand("showSourceCode");
	}

	if (cacheIsValid(isInverted, true, true)) {
	    cachedRoots = cachedRoots(isInverted, true, true);
	    cachedFlatRoots = cachedFlatRoots(isInverted, true, true);
	    profileDuration = cachedSampleCount(isInverted, true, true);
	} else {
	    // The hot spots are cleared only when neither direction has a valid cache; otherwise the
	    // hot spots already shown are kept and only the tree is requested.
	    needsRequest = true;

	    if (!cacheIsValid(!isInverted, true, true))
		refreshFlatRoots = true;
	}

	treeScrollGroup.setContentView(treeView);

	/*
	 * If we don't have the cached info then initiate a new request
	 */

	if (needsRequest) {

	    // requestProfiledGraph empties roots, so the new view stays empty until the profile
	    // notification fills it.
	    requestProfiledGraph(refreshFlatRoots);

	} else {

	    roots = cachedRoots;
	    flatRoots = cachedFlatRoots;
	}

	updateSourceCodeInfo();

	// A new view needs its whole structure read; a cached view only needs resizing and a repaint.
	if (isNewTreeView) {

	    treeView.treeStructureChanged();

	    if (hotSpots != null) {
		hotSpots.sizeToMinSize();
		hotSpots.setDirty(true);
	    }
	} else {

	    treeView.sizeToMinSize();
	    treeView.setDirty(true);

	    if (hotSpots != null) {
		hotSpots.sizeToMinSize();
		hotSpots.setDirty(true);
	    }
	}

	/*
	 * Deselect the current hot spot
	 */

	if (hotSpots != null)
	    hotSpots.selectRow(-1);

	treeView.setFocusedView();

	/*
	 * Update the browser window title
	 */

	validateBrowserTitle();
    }

    /**
     * Sort commands come from the header buttons, "hotSpotUpdated" from HotSpot name fetches, and
     * "pnodeLoaded" from ObjectFetcher; every other command goes to the superclass.
     */
    public void performCommand(String commandName, Object commandData) {
 
	if (commandName.equals("pnodeLoaded"))  {

	    // A node has finished loading, so the tree asks again for children counts and labels.
	    currentBacktraceView().treeChanged();

	} else if (commandName.equals("hotSpotUpdated"))
            hotSpotUpdated();
        else if (commandName.equals("sortByName"))
	    sortHotSpots(SORT_BY_NAME);
        else if (commandName.equals("sortByPerc"))
	    sortHotSpots(SORT_BY_PERCENTAGE);
        else if (commandName.equals("sortByTime"))
	    sortHotSpots(SORT_BY_TIME);
        else if (commandName.equals("sortByInvocationCount"))
	    sortHotSpots(SORT_BY_INVOCATION_COUNT);
	else
	    super.performCommand(commandName, commandData);
    }

    /**
     * A fetched name can change the alphabetical order, so a name sort runs again; under any other
     * order only a repaint is needed.
     */
    public void hotSpotUpdated() {

	if (currentSortType == SORT_BY_NAME) {
	    sortHotSpots(SORT_BY_NAME);
	} else {
	    hotSpots.setDirty(true);
	}
    }

    /**
     * The display itself stands in as the hidden root of the backtrace tree, and the callbacks
     * below recognize it with node == this.
     */
    public Object rootObject(TreeView treeView) {

	if (treeView == currentBacktraceView())    
	    return this;
	else
	    return super.rootObject(treeView);
    }

    /**
     * The fetch is asynchronous; when it completes, "pnodeLoaded" refreshes the tree.
     */
    public void ensurePNodeLoaded(PNode pn) {

	if (pn.isLoaded())
	    return;

	ObjectFetcher.sharedInstance().fetchPNode(pn, this, "pnodeLoaded");
    }

    public boolean objectIsLeaf(TreeView treeView, Object node) {

	if (treeView == currentBacktraceView()) {
	    
	    // The display root is never a leaf, even when roots is still empty.
	    if (node == this)
		return false;
	    
	    else if (node instanceof PNode) {

		PNode pn = (PNode) node;
		ensurePNodeLoaded(pn);
		
		if (pn.childrenCount() != 0)
		    return false;
		else
		    return true;
	    }
	    
	    else
		return true;
	}
	
	else
	    return super.objectIsLeaf(treeView, node);
    }

    public int childrenCountForObject(TreeView treeView, Object node) {

	if (treeView == currentBacktraceView()) {
	    
	    if (node == this) {
		
		if (roots != null)
		    return roots.length;
		else
		    return 0;
	    }
	    
	    else if (node instanceof PNode) {
		
		PNode pn = (PNode) node;
		// The count is read right after the load is requested; once the load finishes, the
		// "pnodeLoaded" refresh reads it again.
		ensurePNodeLoaded((PNode) node);
		return pn.childrenCount();
	    }
	    
	    else
		return 0;
	}

	else 
	    return super.childrenCountForObject(treeView, node);
    }

    public Object childAtIndex(TreeView treeView, Object parent, int index) {

	if (treeView == currentBacktraceView()) {

	    if (parent == this) {

		if (roots != null)
		    return roots[index];

		else
		    return null;
	    }

	    else  {
		
		PNode child = ((PNode) parent).childAtIndex(index);
		ensurePNodeLoaded((PNode) parent);

		// A missing child is replaced by placeholder text: "Method unavailable" while profiling or
		// when the VM process is idle, otherwise "Expecting...".
		if (child == null) // Could have no matching info ...
		    if (profiling || vmp.status() == VMProcess.STATUS_IDLE) // Could be from the cache or uncomputed ...
			return new String("Method unavailable");
		    else
			return new String("Expecting...");
		else
		    return child;
	    }
	}

	else
	    return super.childAtIndex(treeView, parent, index);
    }
    
    /**
     * Precision 0 counts any positive inner time; other precisions need more than 100. For
     * example, 100 is not significant under precision 1, but 101 is.
     */
    boolean innerTimeSignificant(long innerTime) {
	
	if (currentPrecision == 0) {
	    
	    if (innerTime <= 0)
		return false;
	    else
		return true;
	}
	
	else {
	    if (innerTime <= 100)
		return false;
	    else 
		return true;
	}
    }

    /**
     * Nodes with significant inner time get the time icon; the rest get the caller icon for the
     * current direction.
     */
    public Image imageForObject(TreeView treeView, Object nodeObject) {

	if (treeView == currentBacktraceView()) {

	    if (nodeObject instanceof PNode && 
		innerTimeSignificant(((PNode) nodeObject).innerTime()))
		return timeImage;
	    else if (isInverted)
		return callerRevImage;
	    else
		return callerImage;
	}

	else
	    return super.imageForObject(treeView, nodeObject);
    }

    /**
     * Gives a tooltip only when the hovered path strictly extends the selected path, the selected
     * path has more than one element, and both ends are PNodes. The tooltip is the hovered node's
     * share of the selected node's total time.
     */
    public String toolTipLabelForPath(ToolTipTreeView sender, Vector path) {

	/*
	 * This method updates the tool tip help
	 */

	Vector selectedPath = sender.selectedPath();
	int size = selectedPath.count();
	boolean replace = size > 1;

	if (replace) {

	    replace = true;

	    for (int i = 0, ul = selectedPath.count(); i < ul; i++) {

		if (i >= path.count()) {
		    replace = false;
		    break;
		}

		if (path.elementAt(i) != selectedPath.elementAt(i)) {
		    replace = false;
		    break;
		}
	    }

	    // Equal lengths mean the hovered node is the selected node itself, which gets no tooltip.
	    if (replace && path.count() == selectedPath.count())
		replace = false;

	    if (!(selectedPath.lastElement() instanceof PNode) ||
		!(path.lastElement() instanceof PNode))
		replace = false;

	    if (replace) {

		PNode selectedNode = (PNode) selectedPath.lastElement();
		// Scaling by 10000, truncating to int, then dividing by 100 keeps two decimals. For
		// example, 1 of 3 gives 3333 and then 33.33.
		String percentage = String.valueOf((int) ((double) ((PNode) path.lastElement()).totalTime() / selectedNode.totalTime() * 100.0 * 100.0) / 100.0);

		// Caps the text at five characters, so 33.33 stays whole while longer values are cut.
		if (percentage.length() > 5)
		    percentage = percentage.substring(0, 5); // Truncate.

		return percentage + "% of time spent in " + selectedNode.label();

	    } else
		return null;

	} else
	    return null;
    }

    public int rowCount(TableView treeView) {

	if (flatRoots != null)
	    return flatRoots.length;
	else
	    return 0;
    }

    /**
     * Matches the column identifiers given when the hot-spot columns were created; an unknown
     * column or missing data gives null.
     */
    public Object dataForRow(TableView treeView, int row, Object column) {

	if (flatRoots != null) {

	    HotSpot hs = (HotSpot) flatRoots[row];

	    if (column.equals("Name")) {

		// With method precision only the name is shown. Otherwise a hot line of zero or more is
		// appended, as in "name (Foo.java:42)".
		if (currentMethodPrecision)
		    return hs.fetchName(this, "hotSpotUpdated");
		else {
		    String nodeSourceName = hs.sourceName;
		    if (nodeSourceName != null) {
			if (hs.getHotLineNumber() >= 0)
			    return new StringBuffer(String.valueOf(hs.fetchName(this, "hotSpotUpdated"))).append(" (").append(nodeSourceName).append(":").append(hs.getHotLineNumber()).append(")").toString();
			else
			    return hs.fetchName(this, "hotSpotUpdated");
		    } else
			return hs.fetchName(this, "hotSpotUpdated");
		}

	    } else if (column.equals("Percentage"))
		return OptItUtil.percentageString(hs.innerTime, profileDuration);
	    else if (column.equals("Time"))
		return OptItUtil.stringForTime(hs.innerTime, currentPrecision == 1);
	    else if (column.equals("Invocation Count"))
		return String.valueOf(hs.invocationCount);
	}

	return null;
    }

    /**
     * Unlike the other setters, this one writes the preference even when the value is unchanged.
     */
    public void setProfilePrecision(int value) {

	profilePrecision = value;
	((OptIt) Application.application()).preferences().setProfilePrecision(value);
    }

    public int profilePrecision() {

	return profilePrecision;
    }

    public void setIncludesWaitState(boolean value) {

	if (value != includeWaitState) {
	    Preferences ps = ((OptIt) Application.application()).preferences();
	    ps.setCPUProfilerIncludesWaitState(value);
	    includeWaitState = value;
	}
    }

    /**
     * Acts only when the VM process status is not STATUS_IDLE, and sends the requested settings,
     * not the current* values.
     */
    public void startProfiler() {

	if (vmp.status() != VMProcess.STATUS_IDLE) {

	    vmp.startProfiler(profilerType, methodPrecision, includeWaitState, samplingPeriod,
			      profilePrecision, filterEnabled, filterDelay);
	    profiling = true;
	    validateStartStopButton();
	    validateStatusView();
	}
    }

    /**
     * The text depends on whether a thread or a group is selected, whether roots have arrived yet,
     * and whether the last profile included wait states.
     */
    public String title() {

	if (threadGraph == null)
	    return "No profiler data";

	if (currentSelection != null) {

	    ThreadInfo selectedThread = (ThreadInfo) currentSelection.lastElement();

	    if (selectedThread == null) //no selection
		return "No selection";

	    if (selectedThread.isGroup()) {

		if (roots != null) {
		    if (currentIncludesWaitState)
			return "Description of time spent in thread group " + selectedThread.strippedName();
		    else
			return "Description of CPU usage for thread group " + selectedThread.strippedName();
		} else {
		    if (currentIncludesWaitState)
			return "Expecting description of time spent in thread group " + selectedThread.strippedName() + "...";
		    else
			return "Expecting description of CPU usage for thread group " + selectedThread.strippedName() + "...";		    
		}
	    } else {
	  
		if (roots != null) {
		    if (currentIncludesWaitState)
			return "Description of time spent in thread " + selectedThread.strippedName();
		    else
			return "Description of CPU usage for thread " + selectedThread.strippedName();
		} else {
		    if (currentIncludesWaitState)
			return "Expecting description of time spent in thread " + selectedThread.strippedName() + "...";
		    else
			return "Expecting description of CPU usage for thread " + selectedThread.strippedName() + "...";
		} 
	    }
	} else {

	    return "No selection";
	}
    }

    /**
     * Does nothing while the source window is hidden. Otherwise it shows source for the selected
     * backtrace node, or, outside the standard version, for the selected hot spot.
     */
    public void updateSourceCodeInfo() {

	TreeView focusedTreeView = currentBacktraceView();
	Vector selectedPath = null;
	SourceWindow srcWD = SourceWindow.sharedInstance();

	if (!srcWD.isVisible())
	    return; // Do nothing ...

	if (focusedTreeView != null) {
	    selectedPath = focusedTreeView.selectedPath();
	    if (selectedPath != null && selectedPath.count() == 0)
		selectedPath = null;
	} 

	if (!Native.isStandardVersion() && selectedPath == null && flatRoots != null) { // fall back to the selected hot spot

	    int selectedRow = hotSpots.selectedRow();

	    if (selectedRow >= 0 && selectedRow < flatRoots.length) {
		selectedPath = new Vector();
		selectedPath.addElement(flatRoots[selectedRow]);
	    }
	}

	if (selectedPath != null && selectedPath.count() > 0) {

	    Object selectedElement = selectedPath.lastElement();

	    if (selectedElement instanceof PNode) {

		PNode selectedNode = (PNode) selectedElement;
		String className = ProfilerProcess.printableClassName(selectedNode.className());
		String srcName = selectedNode.sourceName();
		int firstLine = selectedNode.firstLineNumber();
		int lastLine  = selectedNode.lastLineNumber();
		int[] lineNumbers  = selectedNode.lineNumbers();

		// A source name without a first line means the method was not found, so the message
		// includes the node label.
		if (firstLine == -1 && srcName != null) {

		    // Could not find the method.
		    
		    srcWD.displaySourceMissingMessage(className, selectedNode.label());
		} else if (srcName == null || className == null || firstLine == -1){
		    
		    srcWD.displaySourceMissingMessage(className);
		
		} else if (currentProfilerType == 0) {

		    if (lineNumbers != null && lineNumbers.length > 0)
			srcWD.displaySourceCodeForLines(className, srcName, lineNumbers);
		    else
			srcWD.displaySourceCodeForMethod(className, srcName, firstLine, lastLine);

		} else {

		    if (!innerTimeSignificant(selectedNode.innerTime()) && lineNumbers != null && lineNumbers.length > 0)
			srcWD.displaySourceCodeForLines(className, srcName, lineNumbers);
		    else
			srcWD.displaySourceCodeForMethod(className, srcName, firstLine, lastLine);
		}

	    } else if (selectedElement instanceof HotSpot && ((HotSpot) selectedElement).className != null) {

		HotSpot selectedHotSpot = (HotSpot) selectedElement;
		String className = ProfilerProcess.printableClassName(selectedHotSpot.className);
		String srcName = selectedHotSpot.sourceName;
		int firstLine = selectedHotSpot.firstLineNumber;
		int lastLine  = selectedHotSpot.lastLineNumber;

		if (firstLine == -1 && srcName != null) {

		    // Could not find the method.
		    
		    srcWD.displaySourceMissingMessage(className, selectedHotSpot.fetchName(this, "hotSpotUpdated"));
		
		} else if (srcName == null || className == null || firstLine == -1){
		    
		    srcWD.displaySourceMissingMessage(className);
		
		} else if (currentMethodPrecision) { // should always have the method info
		    
		    srcWD.displaySourceCodeForMethod(className, srcName, firstLine, lastLine);

		} else {

		    srcWD.displaySourceCodeForMethod(className, srcName, selectedHotSpot.getHotLineNumber(), selectedHotSpot.getHotLineNumber());
		}

	    } else {

		srcWD.clearDisplay();
	    }

	} else {

	    srcWD.clearDisplay();

	}
    }

    /**
     * For example, wait state included, output, type 0 and no method precision give "Time profiler
     * output - Sampler / Lines". Type 1 always reads " Methods".
     */
    public String getProfilerTitle(int profilerType,
				   boolean methodPrecision,
				   boolean includeWaitState,
				   boolean isOutput) 
    {

	StringBuffer buf = new StringBuffer();

	if (includeWaitState)
	    buf.append("Time profiler ");
	else
	    buf.append("CPU profiler ");

	if (isOutput)
	    buf.append("output ");

	if (profilerType == 0)
	    buf.append("- Sampler /");
	else
	    buf.append("- Instrumentation /");

	if (methodPrecision || profilerType == 1)
	    buf.append(" Methods");
	else
	    buf.append(" Lines");

	return buf.toString();
    }

    public void validateBrowserTitle() {

	// Skips the update while the display is not on screen.
	if (!isInViewHierarchy())
	    return;

	String title;

	// Before any data arrives the title shows the requested settings; after that it shows the
	// settings of the profile on screen and adds "output".
	if (roots == null)
	    title = getProfilerTitle(profilerType, methodPrecision, 
				     includesWaitState(), false);
	else
	    title = getProfilerTitle(currentProfilerType, currentMethodPrecision,
				     currentIncludesWaitState, true);

	((OptIt) Application.application()).setBrowserTitle(title);
    }

    public String titleForDataKindAtIndex(int index) {

	String s = super.titleForDataKindAtIndex(index);

	// Appends the browser title in parentheses; String.valueOf turns a null base title into
	// "null".
	return new StringBuffer(String.valueOf(s)).append(" (").append(((OptIt) Application.application()).getBrowserTitle()).append(")").toString();
    }

    public DataExtracter extracterForDataKindAtIndex(int index) {

	return new DProfilerDisplayExtracter(this, index);
    }

     // Text Find/Next support
    
    public boolean tableViewWillStartFind(TableView sender) {

	// The extracter is created lazily with data kind 1. When prepareData returns true it is
	// dropped and the table repainted, so the next find starts with a fresh extracter.
	if (currentExtracter == null)
	    currentExtracter = new DProfilerDisplayExtracter(this, 1);

	boolean r = currentExtracter.prepareData();

	if (r) {
	    currentExtracter = null;
	    sender.setDirty(true);
	}

	return r;
    }

    /**
     * Tree searches need no preparation.
     */
    public boolean treeWillStartFind(TreeView sender) {


	return true;
    }
}
