/*
 * Shows the CPU profiler output for the profiled VM process. The view has a thread popup at the
 * top, listing thread groups and threads, and below it a call tree of PCGraph nodes; outside the
 * standard version it also has a hot spots table fed from a flattened copy of the graph. Stopping
 * the profiler requests the profiled threads, and that answer builds a ThreadInfo tree and selects
 * the busiest path. The selection then reaches setupDisplay, which either reuses a cached tree
 * view or asks the process for a profiled graph, and the graph answer fills roots and flatRoots.
 * The same instance serves as data source for the popup and for each call tree, telling them apart
 * by comparing the asking view with currentBacktraceView.
 */
package intuitive.optit.profiler;

import intuitive.audit.CPUProfilerOptions;
import intuitive.msg.PCGraph;
import intuitive.msg.ProfiledPCGraphAnswer;
import intuitive.msg.ProfiledThreadsAnswer;
import intuitive.optit.BrowserView;
import intuitive.optit.DataExtracter;
import intuitive.optit.ExportDataSource;
import intuitive.optit.ExportPanel;
import intuitive.optit.Native;
import intuitive.optit.OptIt;
import intuitive.optit.OptItUtil;
import intuitive.optit.Preferences;
import intuitive.optit.SourceWindow;
import intuitive.optit.SourceWindowObserver;
import intuitive.optit.SplitView;
import intuitive.optit.StringRenderer;
import intuitive.optit.ToolBarButton;
import intuitive.optit.ToolTipTreeView;
import intuitive.optit.ToolTipTreeViewSource;
import intuitive.optit.TreeCombo;
import intuitive.optit.VMProcess;
import intuitive.optit.VMProcessObserver;
import intuitive.optit.ViewAttachment;
import intuitive.table.Column;
import intuitive.table.TableHeader;
import intuitive.table.TableScrollGroup;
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
import netscape.application.Range;
import netscape.application.Rect;
import netscape.application.ScrollGroup;
import netscape.application.Size;
import netscape.application.Target;
import netscape.application.TextView;
import netscape.util.Hashtable;
import netscape.util.Vector;

/**
 * One instance plays every observer and data source role, so threadCombo, each call tree and the
 * hot spots table all call back into the methods below.
 */
public class ProfilerDisplay extends BrowserView
  implements VMProcessObserver, TreeViewDataSource, TreeViewObserver, ToolTipTreeViewSource,
             TableViewDataSource, ExportDataSource, SourceWindowObserver, TableViewObserver
{
  /**
   * Its data comes from this class: rootObject hands it threadGraph, and selecting an entry fires
   * popupSelectionChanged.
   */
  TreeCombo		threadCombo;
  /**
   * Null until a profiled threads answer with at least one group arrives. After that it is the
   * first group under a synthetic "Threads" root, and that group is the popup's root.
   */
  ThreadInfo		threadGraph;
  ScrollGroup		treeScrollGroup;
  TableScrollGroup	hotSpotScrollGroup;
  /**
   * Created only outside the standard version, where it is the bottom pane of mainSplitView; hence
   * the null checks on hotSpots elsewhere.
   */
  ContainerView		hotSpotContainer;
  Button		nameTitle, percTitle, timeTitle;
  TableView		hotSpots;
  ProfilerDisplayRenderer renderer;
  ThreadActivityRenderer threadActivityRenderer;
  Image		        callerImage, timeImage, callerRevImage;
  Image                 threadGroupImage, busyThread[];
  /**
   * A copy of the last popup path that was acted on; isCurrentSelection compares new paths against
   * it, and title and the export titles read its last element.
   */
  Vector                currentSelection;
  SplitView             mainSplitView;

  // Values that depend on the current state of the OptIt inspector and determine which part
  // of the information about the target app captured by the profiler has to be analyzed:
  // active thread, CPU vs time profiler, line vs method precision, up vs down view
  boolean               isInverted = false;	   // up view vs down view (meaningless for flat)
  boolean               methodPrecision = true;	   // line vs method precision
  boolean               includeWaitState = true;   // profiler type: check wich part of the time is used by each method
  /**
   * Each of these arrays has eight slots, one for each combination of the three display flags,
   * indexed by indexForFlags.
   */
  Object[]              treeViewCache;             // cached tree views for tree and flat views
  Object[]              rootsCache;                // cached profiled information for tree view
  Object[]              flatRootsCache;            // cached profiled information for flat view
  long[]                sampleCountCache;          // cached total sample counts
  boolean[]             cacheValid;                // booleans indicating wether each caches are valid

  /**
   * Null while a graph is being requested, an empty array when the answer held no callees,
   * otherwise sorted and, for the up view, inverted; title uses the null case to show the waiting
   * message.
   */
  Object[]		roots;			   // current tree profiled information
  /**
   * Always built from the graph before inversion, so the hot spots stay the same in both
   * directions.
   */
  Object[]		flatRoots;		   // current flat profiled information
  boolean		profiling = false;	   // whether CPU profiler is running
  boolean               firstVisible = true;       // whether it's the first time the view is visible
  /**
   * Assigned the first time the view becomes visible.
   */
  ProfilerProcess	vmp;
  ScrollGroup   statusScrollGroup;
  ProfilerDisplayExtracter currentFindExtracter;

  TextView      statusView;
  ToolBarButton startStopButton;
  /**
   * While true, the status scroll group takes the place of the call tree. It is cleared by
   * stopProfiler and by a threads answer, and set again when that answer holds no threads.
   */
  boolean       needStatus =  true;
  
  int		samplingPeriod;		// to be initialized from Preferences
  long		sampleCount;		// number of samples in total profiled graph, used in popup menu too
  /**
   * Taken from the threads answer, so times follow the period the data was recorded with, while
   * samplingPeriod is only the setting used to start the next run.
   */
  int		currentSamplingPeriod; 	// same...
  /**
   * Set when threads are requested and cleared when the answer comes. In offline mode it picks the
   * waiting text over the "nothing recorded" text.
   */
  boolean	expectingProfiledThreads;
  DataExtracter	currentExtracter;
  
  /**
   * Runs in the constructor before any view is built, so the first setupDisplay uses the stored
   * direction, precision and wait-state choice.
   */
  protected void initFromPreferences () {
    Preferences	prefs = ((OptIt)Application.application()).preferences();
    
    isInverted = prefs.isCPUDisplayingInverted();
    methodPrecision = prefs.isCPUUsingMethodPrecision();
    samplingPeriod = prefs.CPUSamplingPeriod();
    includeWaitState = prefs.isCPUProfilerIncludingWaitState();
  }
  
  public ProfilerDisplay() {
    this(0, 0, 0, 0);
  }
  
  /**
   * Order matters: mainSplitView must exist before createHotSpotsTable and before the status
   * scroll group is placed in it, and validateStatusView needs statusScrollGroup and
   * startStopButton to be built.
   */
  public ProfilerDisplay(int x, int y, int w, int h) {
    super(x, y, w, h);

    initFromPreferences();
    
    if (!Native.isStandardVersion()) {
      mainSplitView = new SplitView(0, 0, 0, 0);
      this.addSubview(mainSplitView);
    }
    
    //--- Get the images
    timeImage = OptIt.loadBitmap("time");
    callerImage = OptIt.loadBitmap("caller");
    callerRevImage = OptIt.loadBitmap("callerRev");
    threadGroupImage = OptIt.loadBitmap("ThreadGroup");
    // Four activity levels; imageForObject picks one as busyCoef / 25.
    busyThread = new Image[4];
    for (int j = 0; j < 4; j++)
      busyThread[j] = OptIt.loadBitmap("BusyThread_" + j);

    //--- Create the popup menu for threads and thread groups
    threadCombo = new TreeCombo(0, 0, 100, 10);
    threadCombo.setTarget(this);
    threadCombo.setCommand("popupSelectionChanged");
    threadCombo.setDataSource(this);
    ThreadRenderer renderer1;
    threadCombo.setRenderer(renderer1 = new ThreadRenderer());
    threadCombo.setAccessoryRenderer(threadActivityRenderer = new ThreadActivityRenderer());
    threadCombo.setAccessoryRendererWidthRatio(60);
    // The same ThreadRenderer measures the rows as well as drawing them.
    threadCombo.setSizer(renderer1);
    // Every popup row reserves the thread group image's size, so group and thread rows line up.
    threadCombo.setImageSize(new Size(threadGroupImage.width(), threadGroupImage.height()));
    this.addSubview(threadCombo);

    //--- Create the tree view for profiled tree
    this.renderer = new ProfilerDisplayRenderer();
    
    //--- Create the scroll group and the tree view
    treeScrollGroup = new ScrollGroup();
    treeScrollGroup.setVertScrollBarDisplay(1);
    treeScrollGroup.setHorizScrollBarDisplay(2);
    treeScrollGroup.setBackgroundColor(Color.white);
    treeScrollGroup.scrollView().setBuffered(true);
    
    if (!Native.isStandardVersion()) {
      createHotSpotsTable();
    }
    
    //----------------- Create the status view ----------
    statusView = new TextView(0, 0, 500, 500);
    statusView.setEditable(false);
    statusView.setSelectable(false);
    statusView.setBackgroundColor(Color.white);
    statusView.setFont(Font.fontNamed("Helvetica", 0, 16));

    //----------------- Create the attached start/stop button ----------
    startStopButton = new ToolBarButton(0, 0, 35, 35);
    startStopButton.setNormalImage(OptIt.loadBitmap("cpuStart"));
    startStopButton.setDisabledImage(OptIt.loadBitmap("cpuStartD"));
    startStopButton.setActiveImage(OptIt.loadBitmap("cpuStop"));
    startStopButton.setActive(false);
    startStopButton.setEnabled(false);
    startStopButton.setCommand("startStopProfiler");
    startStopButton.setTarget(this);
    startStopButton.setHelp("Start/Stop CPU profiler");

    //--- Create the status scroll group
    statusScrollGroup = new ScrollGroup();
    statusScrollGroup.setVertScrollBarDisplay(1);
    statusScrollGroup.setHorizScrollBarDisplay(2);
    statusScrollGroup.setBackgroundColor(Color.white);
    statusScrollGroup.scrollView().setBuffered(false);
    statusScrollGroup.setContentView(statusView);

    // In the standard version the status group sits straight in this view and later trades places
    // with treeScrollGroup. Otherwise it is the top pane of the split view, above the hot spots.
    if (Native.isStandardVersion()) {
      this.addSubview(statusScrollGroup);
    } else {
      mainSplitView.setTopView(statusScrollGroup);
      mainSplitView.setBottomView(hotSpotContainer);
      mainSplitView.setInitialRatio(30);
    }
    
    //--- Create caches
    treeViewCache = new Object[8];
    rootsCache = new Object[8];
    flatRootsCache = new Object[8];
    sampleCountCache = new long[8];
    cacheValid = new boolean[8];

    // Sets the first status text before layout gives the views their bounds.
    validateStatusView();
    
    layout();
  }

  public boolean isProfiling () {
    return profiling;
  }
  
  /**
   * Called only outside the standard version. Rows come from flatRoots through rowCount and
   * dataForRow, which match the column identifiers given here.
   */
  protected void createHotSpotsTable () {
    //----------------- Create the hot spots tree view ----------    
    hotSpotContainer = new ContainerView(0, 0, 0, 0);
    hotSpotContainer.setBorder(BezelBorder.loweredBezel());
    hotSpotContainer.setAutoResizeSubviews(true);

    //--- Create a scroll group that will work with a TableHeader
    hotSpotScrollGroup = new TableScrollGroup(0, 0, 0, 0);
    hotSpotScrollGroup.setVertScrollBarDisplay(1);
    hotSpotScrollGroup.setHorizScrollBarDisplay(2);
    hotSpotScrollGroup.setHorizResizeInstruction(2);
    hotSpotScrollGroup.setVertResizeInstruction(16);
    hotSpotScrollGroup.setBackgroundColor(Color.white);
    hotSpotScrollGroup.scrollView().setBuffered(true);
    hotSpotContainer.addSubview(hotSpotScrollGroup);

    //--- Create the table view
    hotSpots = new TableView(0, 0, 0, 0);
    hotSpots.setTableViewObserver(this);
    hotSpots.setDataSource(this);
    hotSpots.setRowInteriorHeight(18);
    hotSpots.setSelectionColor(new Color(0, 0, 128));
    hotSpots.setGridColor(new Color(127, 127, 127));
    hotSpots.setGridThickness(1);
    hotSpots.setTarget(this);

    //--- Create and set the table header
    TableHeader header = new TableHeader(0, 0, 0, 20);
    header.setTable(hotSpots);
    hotSpots.setHeader(header);
    hotSpotScrollGroup.setHeader(header);

    //--- Add and configure the three columns
    Column col1 = new Column("Name", new StringRenderer());
    hotSpots.addColumn(col1);
    Column col2 = new Column("Percentage", new StringRenderer());
    col2.setResizable(false);
    hotSpots.addColumn(col2);
    Column col3 = new Column("Time", new StringRenderer());
    col3.setResizable(false);
    hotSpots.addColumn(col3);

    //--- Set the titles and images for the buttons in the table header
    nameTitle = header.getButtonByIdentifier("Name");
    nameTitle.setTitle("Hot spots");
    nameTitle.setDisabledTitleColor(Color.black);
    nameTitle.setEnabled(false);
    nameTitle.setImagePosition(0);
    nameTitle.setImage(OptIt.loadBitmap("unsort"));
    percTitle = header.getButtonByIdentifier("Percentage");
    percTitle.setTitle("Time %");
    percTitle.setDisabledTitleColor(Color.black);
    percTitle.setEnabled(false);
    percTitle.setImagePosition(0);
    percTitle.setImage(OptIt.loadBitmap("unsort"));
    timeTitle = header.getButtonByIdentifier("Time");
    timeTitle.setTitle("Time");
    timeTitle.setDisabledTitleColor(Color.black);
    timeTitle.setEnabled(false);
    timeTitle.setImagePosition(0);
    timeTitle.setImage(OptIt.loadBitmap("unsort"));
    
    hotSpots.setTarget(this);
    // A single click moves the source display to the hot spot, and a double click opens the source
    // window.
    hotSpots.setCommand("hotSpotSelectionChanged");
    hotSpots.setDoubleClickCommand("showSourceCode");
    
    hotSpotScrollGroup.setContentView(hotSpots);
  }

  /**
   * The popup gets a 22-pixel strip and the content starts at y 24. For a 400-pixel-high view the
   * content rect is y 24, height 376.
   */
  public void layout () {
    Rect bounds = localBounds();
    Rect rect2 = new Rect();

    rect2.x = 0;
    rect2.y = 0;
    rect2.width = bounds.width;
    rect2.height = 22;
    threadCombo.setBounds(rect2);

    rect2.y += 24;
    rect2.height = bounds.height - 24;
   
    // In the standard version only one of the status or tree scroll groups is attached at a time,
    // and the attached one gets the content rect.
    if (Native.isStandardVersion()) {
      if (statusScrollGroup.superview() != null) {
        statusScrollGroup.setBounds(rect2);
      } else {      
        treeScrollGroup.setBounds(rect2);
      }
    } else {
      mainSplitView.setBounds(rect2);
    }

    // Keeps the status text as wide as its scroll view while keeping its own height.
    if (statusView != null) {
      statusView.setBounds(statusView.x(), statusView.y(), 
                           statusView.superview().width(), statusView.height());
    }
    
    if (!Native.isStandardVersion()) {
      // The container takes the split pane's width and keeps the height the split view gave it;
      // the scroll group then fills the area inside the bezel.
      hotSpotContainer.setBounds(hotSpotContainer.x(), hotSpotContainer.y(),
                                 hotSpotContainer.superview().width(), hotSpotContainer.height());
      Rect hotSpotBounds = hotSpotContainer.interiorRect(); 
      hotSpotScrollGroup.setBounds(hotSpotBounds);
      hotSpots.sizeToMinSize();
      hotSpots.setDirty(true);
      hotSpotContainer.setDirty(true);
    }
  }

  public void didSizeBy (int dw, int dh) {
    super.didSizeBy(dw, dh);
    layout();
    setDirty(true);
  }
  
  /**
   * Returns null when the scroll group is empty, as it is after clearCache. The data source
   * methods use the result to tell the call tree apart from the thread popup.
   */
  TreeView currentBacktraceView () {
    if (treeScrollGroup == null)
      return null;
    if (treeScrollGroup.contentView() instanceof TreeView)
      return (TreeView)treeScrollGroup.contentView();
    else
      return null;
  }

  /**
   * With needStatus set, it brings the status group into view and writes one of three messages.
   * Without it, it swaps the call tree back in.
   */
  void validateStatusView() {
    if (needStatus) {
      // Add status view if needed
      if (statusScrollGroup.superview() == null) {
        if (Native.isStandardVersion()) {
          this.addSubview(statusScrollGroup);
          if (treeScrollGroup.superview() != null)
            treeScrollGroup.removeFromSuperview();
        } else {
          mainSplitView.setTopView(statusScrollGroup);
        }
      }
			
      // Update the status text
      if (((OptIt)Application.application()).isOfflineProfiling()) {
        // Offline sessions have no running process to start or stop, so the button is taken out of
        // the text.
        startStopButton.removeFromSuperview();
        if (expectingProfiledThreads)
          statusView.setString("\nExpecting profiler information...");
        else
          statusView.setString("\nNo profiler information was recorded.");
      } else if (profiling) {
        startStopButton.setImage(OptIt.loadBitmap("cpuStop"));
        ViewAttachment newAttach = new ViewAttachment(startStopButton);
        statusView.setString("\nProfiler running... Press the button ");	
        // The attachment replaces a range at the end of the string, so the button follows the
        // message. The next range selects that single attachment character to give it a baseline
        // offset.
        statusView.replaceRangeWithTextAttachment(new Range(statusView.length(), 1), newAttach);
        Range buttonRange = new Range(statusView.length() - 1, 1);
        statusView.addAttributeForRange("TextAttachmentBaselineOffsetKey", new Integer(11), buttonRange); 
        statusView.appendString(" to stop.");
      } else {
        statusView.addSubview(startStopButton);
        ViewAttachment newAttach = new ViewAttachment(startStopButton);
        statusView.setString("\nNo profiler information. Press the button ");
        statusView.replaceRangeWithTextAttachment(new Range(statusView.length(), 1), newAttach);
        Range buttonRange = new Range(statusView.length() - 1, 1);
        statusView.addAttributeForRange("TextAttachmentBaselineOffsetKey", new Integer(11), buttonRange); 
        statusView.appendString(" to start the CPU profiler.");
      }
    } else {
      if (statusScrollGroup == null) return;
      // Remove status view...
      if (statusScrollGroup.superview() != null) {
        if (Native.isStandardVersion()) {
          statusScrollGroup.removeFromSuperview();
          this.addSubview(treeScrollGroup);
        } else {
          mainSplitView.setTopView(treeScrollGroup);
        }
        // A tree scroll group attached just now has no bounds yet, so layout must run to size it.
        layout();
      }
    }
  }
  
  // Convert different flags into one int, in order to be able to better manage our caches
  int indexForFlags(boolean method, boolean line, boolean count) {
    int result = 0;
    if (count)
      // count (time/s)
      result |= 4;
    if (line)
      // line/method
      result |= 2;
    if (method)
      // up/down
      result |= 1;
    return result;
  }
  
  /**
   * Fills all four caches under the same index and marks the slot valid, replacing whatever that
   * slot held before.
   */
  void cacheTreeViewAndRoots(TreeView treeView, Object[] tree, Object[] flatRoots, long sampleCount,
                             boolean method, boolean line, boolean count) {
    int index = indexForFlags(method, line, count);
    
    treeViewCache[index] = treeView;
    rootsCache[index] = tree;
    flatRootsCache[index] = flatRoots;
    sampleCountCache[index] = sampleCount;
    cacheValid[index] = true;
  }
  
  /**
   * An unfilled slot yields null here, as it does for roots and flat roots, and 0 for the sample
   * count. setupDisplay reads these only after cacheIsValid.
   */
  TreeView cachedTreeView (boolean method, boolean line, boolean count) {
    int index = indexForFlags(method, line, count);
    
    return (TreeView)treeViewCache[index];
  }

  Object[] cachedRoots(boolean method, boolean line, boolean count) {
    int index = indexForFlags(method, line, count);
    
    return (Object[])rootsCache[index];
  }

  Object[] cachedFlatRoots(boolean method, boolean line, boolean count) {
    int index = indexForFlags(method, line, count);
    
    return (Object[])flatRootsCache[index];
  }

  long cachedSampleCount(boolean method, boolean line, boolean count) {
    int index = indexForFlags(method, line, count);
    
    return sampleCountCache[index];
  }

  boolean cacheIsValid(boolean method, boolean line, boolean count) {
    int index = indexForFlags(method, line, count);
    
    return cacheValid[index];
  }
  
  /**
   * Detaching the tree view also stops the next setupDisplay from saving the stale view and data
   * back into a slot. sampleCountCache keeps old numbers, but they are only read once their slot
   * is valid again.
   */
  void clearCache () {
    for (int i = 0; i < 8; i++) {
      cacheValid[i] = false;
      rootsCache[i] = null;    
      flatRootsCache[i] = null;    
      treeViewCache[i] = null;
    }
    treeScrollGroup.setContentView(null);
    if (hotSpots != null) {
      hotSpots.sizeToMinSize();
      hotSpots.setDirty(true);
    }
  }
  
  public boolean isRealTime () {
    return false;
  }
  
  /**
   * With every slot invalid, setupDisplay builds a new tree and requests a fresh graph.
   */
  public void reload () {
    clearCache();
    setupDisplay(isInverted, methodPrecision, includeWaitState);
  }

  /**
   * The process binding happens only on the first showing. Each showing validates the title,
   * button and status, and registers with the source window, which willBecomeHidden undoes.
   */
  public void didBecomeVisible() {
    if (firstVisible) {
      vmp = (ProfilerProcess)((OptIt)Application.application()).VMProcess();
      renderer.setProcess(vmp);
      vmp.addObserver(this);
      reload();
      firstVisible = false;
    }

    if (((OptIt)Application.application()).isOfflineProfiling()) {
      autoUpdate();
    }
    
    validateBrowserTitle();
    validateStartStopButton();
    validateStatusView();
    SourceWindow.sharedInstance().addObserver(this);
    if (currentBacktraceView() != null)
      currentBacktraceView().setFocusedView();
  }

  /**
   * Threads are requested only in offline mode and only while none have been received.
   */
  public void autoUpdate() {
    if (((OptIt)Application.application()).isOfflineProfiling() && threadGraph == null) {
      requestProfiledThreads();
    }
  }
  
  // An answer that triggers autoUpdate if needed.
  public void hiThereAnswerReceived () {
    if (((OptIt)Application.application()).isOfflineProfiling()) {
      autoUpdate();
      validateBrowserTitle();
      validateStartStopButton();
      validateStatusView();
    }
  }
  
  /**
   * Clears the shared source window before dropping the observer, so it does not keep showing this
   * view's code.
   */
  public void willBecomeHidden () {
    SourceWindow sw = SourceWindow.sharedInstance();
    
    if (sw.isVisible()) {
      sw.clearDisplay();
    }
    sw.removeObserver(this);
  }

  public void sourceWindowDidShow () {
    updateSourceCodeInfo();
  }
  
  /**
   * Undoes the addObserver done on first visibility.
   */
  public void dispose() {
    vmp.removeObserver(this);
    super.dispose();
  }

  /**
   * A null state leaves everything unchanged. Each setter stores its value in the preferences, and
   * the precision and wait-state setters rebuild the display only if the value actually changes.
   */
  public void initWithState (Object state) {
    CPUProfilerOptions options = (CPUProfilerOptions)state;
    
    if (options != null) {
      if (((ProfilerProcess)((OptIt)Application.application()).VMProcess()).status() != VMProcess.STATUS_IDLE)
        profiling = true;
      setSamplingPeriod(options.samplingPeriod());
      setMethodPrecision(options.methodPrecision());
      setIncludesWaitState(options.includeWaitState());
    }
  }
  
  public String toolBar() {
    return "profilerActionToolBar";
  }
    
  public String secondaryToolBar() {
    return null;
  }

  /**
   * Commands that need new data from the process are refused while it is idle, since no request
   * can be answered then.
   */
  public boolean canPerformCommand(String cmd) {
    if (cmd.equals("startStopProfiler")) {
      // This command is valid as long as we're not in offline mode and the process is running
      if (((OptIt)Application.application()).isOfflineProfiling())
        return false;
      else if (vmp.status() != VMProcess.STATUS_IDLE) {
        return true;
      } else {
        return false;
      }
    } else if (cmd.equals("reverse")) {
      // When idle, reversing is allowed only if the opposite direction is already cached. While
      // running, it needs data that has already arrived.
      if (vmp.status() == VMProcess.STATUS_IDLE)
        return cacheIsValid(!isInverted, methodPrecision, includeWaitState);
      else if (roots == null)
        return false;
      else
        return true;
    } else if (cmd.equals("reload")) {
      return (vmp.status() == VMProcess.STATUS_IDLE) ? false : true;
    } else if (cmd.equals("exportData")) {
      return (roots == null) ? false : true;
    } else if (cmd.equals("expandItem")) {
      if ((currentBacktraceView() != null) && (currentBacktraceView().canExpandSelectedItem()))
        return true;
      return false;
    } else if (cmd.equals("collapseItem")) {
      if ((currentBacktraceView() != null) && (currentBacktraceView().canCollapseSelectedItem()))
        return true;
      return false;
    } else {
      return super.canPerformCommand(cmd);
    }
  }

  /**
   * "startProfiler" starts only, while "startStopProfiler" toggles and then revalidates the
   * inspector so its controls follow the new state.
   */
  public void performCommand(String cmd, Object arg) {
    if (cmd.equals("startProfiler")) {
      startProfiler();
    } else if (cmd.equals("startStopProfiler")) {
      if (profiling)
        stopProfiler();
      else
        startProfiler();
      ((OptIt)Application.application()).inspector().validateInspector();
    } else if (cmd.equals("popupSelectionChanged")) {
      popupSelectionChanged();
    } else if (cmd.equals("reverse")) {
      reverseDisplay();
    } else if (cmd.equals("hotSpotSelectionChanged")) {
      hotSpotSelectionChanged();
    } else if (cmd.equals("showSourceCode")) {
      showSourceCode();
    } else if (cmd.equals("exportData")) {
      exportData();
    } else if (cmd.equals("expandItem")) {
      expandItem();
    } else if (cmd.equals("collapseItem")) {
      collapseItem();
    } else {
      super.performCommand(cmd, arg);
    }
  }

  public void expandItem () {
    currentBacktraceView().expandSelectedItem(true);
  }

  public void collapseItem () {
    currentBacktraceView().collapseSelectedItem(true);
  }

  public void exportData () {
    ExportPanel.sharedInstance().show(this);
  }
  
  public void showSourceCode () {
    SourceWindow.sharedInstance().show();
  }
  
  /**
   * Both branches leave the preference matching the new direction, and setupDisplay saves the old
   * direction's tree in the cache first.
   */
  public void reverseDisplay() {
    if (isInverted) {
      ((OptIt)Application.application()).preferences().setCPUDisplaysInverted(false);
      setupDisplay(false, methodPrecision, includeWaitState);
    } else {
      setupDisplay(true, methodPrecision, includeWaitState);
      ((OptIt)Application.application()).preferences().setCPUDisplaysInverted(true);
    }
  }

  /**
   * Uses the samplingPeriod setting; nothing happens while the process is idle.
   */
  public void startProfiler() {
    if (vmp.status() != VMProcess.STATUS_IDLE) {
      vmp.startProfiler(samplingPeriod);
      profiling = true;
      validateStartStopButton();
      validateStatusView();
    }
  }

  public void setSamplingPeriod (int newPeriod) {
    samplingPeriod = newPeriod;
    ((OptIt)Application.application()).preferences().setCPUSamplingPeriod(samplingPeriod);
  }

  public int samplingPeriod() {
    return samplingPeriod;
  }
  
  /**
   * Tells the inspector view to refresh its sampling period control.
   */
  public void validateSamplingPeriod() {
    ((Target)((OptIt)Application.application()).inspector().inspectorView()).
       performCommand("samplingPeriodChanged", null);
  }
  
  /**
   * The period can change only online and between runs.
   */
  public boolean canChangeSamplingPeriod() {
    if (((OptIt)Application.application()).isOfflineProfiling())
      return false;
    if (profiling) {
      return false;
    } else {
      return true;
    }
  }
  
  /**
   * Keeps the toolbar's "cpuStartStop" button and the embedded button in the same state. They are
   * enabled only for a non-idle process outside offline mode, and they show as active while
   * profiling.
   */
  public void validateStartStopButton() {
    if (vmp.status() != VMProcess.STATUS_IDLE && !((OptIt)Application.application()).isOfflineProfiling()) {
      ToolBarButton.buttonNamed("cpuStartStop").setEnabled(true);
      startStopButton.setEnabled(true);
      if (profiling) {
        ToolBarButton.buttonNamed("cpuStartStop").setActive(true);
        startStopButton.setActive(true);
      } else {
        ToolBarButton.buttonNamed("cpuStartStop").setActive(false);
        startStopButton.setActive(false);
      }
    } else {
      ToolBarButton.buttonNamed("cpuStartStop").setActive(false);
      ToolBarButton.buttonNamed("cpuStartStop").setEnabled(false);
      startStopButton.setActive(false);
      startStopButton.setEnabled(false);
    }
  }
  
  /**
   * After stopping, it asks for the profiled threads; that answer comes back through
   * computeVMProcessNotification. The status view is dropped the first time profiling stops, so
   * the tree can take its place.
   */
  public void stopProfiler() {
    if (vmp.status() != VMProcess.STATUS_IDLE) {
      vmp.stopProfiler();
      requestProfiledThreads();
    }
    profiling = false;
    validateStartStopButton();
    if (needStatus) {
      needStatus = false;
      validateStatusView();
    }
  }
  
  /**
   * Every root merges its inverted graph into one synthetic PCGraph(0), whose callees become the
   * inverted roots. A null input gives null.
   */
  PCGraph[] invertRoots (PCGraph[] croots) {
    if (croots == null)
      return null;
    PCGraph	 invertedProfiledGraph = new PCGraph(0);

    for (int i = 0; i < croots.length; i++) {
      croots[i].computeInvertedGraph(invertedProfiledGraph);
    }
    
    return invertedProfiledGraph.callees();
  }
  
  /**
   * Wraps the trees under a synthetic root so a single flaten call covers all of them.
   */
  PCGraph[] flatenCPUGraph (PCGraph[] trees) {
    PCGraph	 rrg = new PCGraph(0);
    
    rrg.setCallees(trees);
    
    return rrg.flaten();
  }
  
  /**
   * First saves the displayed tree and data under the old flags, then switches to the new flags.
   * It then shows the cached view and data for those flags, or builds a new tree and requests a
   * graph. For example, reversing a non-inverted, method-precision, time display saves slot 6 and
   * then looks at slot 7.
   */
  void setupDisplay (boolean method, boolean line, boolean count) {
    TreeView	   vcpuPC = null;
    boolean        createNew = false, callForData = false;
    PCGraph[]      callees = null;
    PCGraph[]      flatCallees = null;
    
    if (treeScrollGroup.contentView() != null) {
      // backup cpuPC
      cacheTreeViewAndRoots((TreeView)treeScrollGroup.contentView(), 
                            roots, flatRoots, sampleCount, isInverted, methodPrecision, includeWaitState);
    }
    isInverted = method;
    methodPrecision = line;
    includeWaitState = count;
    // Set before either path, so cached and new trees both draw with the new precision.
    renderer.setDisplaysMethods(methodPrecision);
    
    if (cacheIsValid(isInverted, line, count)) {
      vcpuPC = cachedTreeView(isInverted, line, count);
      createNew = false;
    } else {
      // A new tree reads everything from this instance: its data, tooltips and selection changes,
      // with a double click opening the source window.
      vcpuPC = new ToolTipTreeView();
      vcpuPC.setComputesWidthLazy(true);
      ((ToolTipTreeView)vcpuPC).setToolTipTreeViewSource(this);
      vcpuPC.setDataSource(this);
      vcpuPC.setObserver(this);    
      vcpuPC.setRenderer(renderer);
      vcpuPC.setObjectToStringConverter(renderer);
      vcpuPC.setSizer(renderer);
      vcpuPC.setImageSize(new Size(timeImage.width(), timeImage.height()));
      vcpuPC.setLineHeight(18);
      vcpuPC.setIndentation(15);
      vcpuPC.setTarget(this);
      vcpuPC.setDoubleCommand("showSourceCode");
      
      createNew = true;
    }

    // Get data, either from the cache or not
    if (cacheIsValid(isInverted, line, count)) {
      callees = (PCGraph[])cachedRoots(isInverted, line, count);
      flatCallees = (PCGraph[])cachedFlatRoots(isInverted, line, count);
      sampleCount = cachedSampleCount(isInverted, line, count);
      renderer.setSampleCount((int)sampleCount); // TODO Pbl of very large ints...
      renderer.setSamplingPeriod(currentSamplingPeriod);
    } else {
      callForData = true;
    }

    // Now we have the future cpuPC (if not already in cache)
    // Display the underlying structure
    treeScrollGroup.setContentView(vcpuPC);

    // On a request, requestProfiledGraph resets roots and flatRoots; from the cache they are
    // restored here.
    if (callForData) {
      requestProfiledGraph();
    } else {
      roots = callees;
      flatRoots = flatCallees;
    }
    updateSourceCodeInfo();
    
    // Notify the tree that its structure has been changed.
    if (createNew) {
      vcpuPC.treeStructureChanged();
      if (hotSpots != null) {
        hotSpots.sizeToMinSize();
        hotSpots.setDirty(true);
      }
    } else {
      vcpuPC.sizeToMinSize();
      vcpuPC.setDirty(true);
      if (hotSpots != null) {
        hotSpots.sizeToMinSize();
        hotSpots.setDirty(true);
      }
    }

    // The row index may point into the previous flatRoots, so the hot spot selection is cleared.
    if (hotSpots != null)
      hotSpots.selectRow(-1);

    vcpuPC.setFocusedView();
    validateBrowserTitle();
}

  /**
   * Gives, for example, "CPU profiler output (methods / time)"; nothing happens while the view is
   * off screen.
   */
  public void validateBrowserTitle() {
    if (isInViewHierarchy())
      ((OptIt)Application.application()).
                       setBrowserTitle("CPU profiler output" + 
                                       " (" + (methodPrecision ? "methods" : "lines") + " / " + 
                                       (includeWaitState ? "time" : "CPU only") + ")");
  }
  
  /**
   * computeVMProcessNotification tests the bits 1, 0x400 and 0x800 and the exact values 128 and
   * 524288.
   */
  public long VMProcessNotificationInterest () {
    return 527489L;
  }

  /**
   * Sample count times sample period, for example 200 samples at period 10 give 2000, in whatever
   * unit samplePeriod uses.
   */
  protected int computeProfileDuration (ProfiledThreadsAnswer answer) {
    return answer.totalSampleCount() * answer.samplePeriod();
  }

  /**
   * The branches form one if/else chain, so a notification carrying several of the tested bits is
   * handled only by the first one that matches.
   */
  public void computeVMProcessNotification (VMProcess vmp, long notificationType, Object arg) {
    if ((notificationType & 1L) == 1L) {
      // An idle process cannot still be profiling, so the flag and the toolbars are reset, and the
      // popup is disabled until the process runs again.
      if (vmp.status() == VMProcess.STATUS_IDLE) {
        if (profiling) {
          profiling = false;
          ((OptIt)Application.application()).validateToolbars();
        }
        threadCombo.setEnabled(false);
      } else {
        threadCombo.setEnabled(true);
      }
      validateStartStopButton();
      validateStatusView();
    } else if ((notificationType & 0x400L) > 0L) {
      ProfiledThreadsAnswer answer = (ProfiledThreadsAnswer)arg;
      Vector			rootGroups = answer.threadGroups();
      Vector			allThreads;
      
      // Clearing needStatus before validateStatusView swaps the call tree in; the later empty
      // check may swap the status back.
      expectingProfiledThreads = false;
      needStatus = false;
      validateStatusView();  // Make sure we see the "no samples" window, if needed
			
      // A synthetic "Threads" root collects every root group, placed by its "P" path. Each thread
      // gets its busy coefficient parsed from "B" and, when present, its "P" usage pattern.
      threadGraph = new ThreadInfo();
      threadGraph.setName("Threads");
      threadActivityRenderer.setSampleCount(answer.totalSampleCount());
      threadActivityRenderer.setSamplePeriod(answer.samplePeriod());
      threadActivityRenderer.setProfileDuration(computeProfileDuration(answer));
      currentSamplingPeriod = answer.samplePeriod();
      
      for (int rootindex = 0, nbroots = rootGroups.count(); rootindex < nbroots; rootindex++) {
        Hashtable		rootGe = (Hashtable)rootGroups.elementAt(rootindex);
        Vector			pathTos = (Vector)(rootGe.get("P"));
        ThreadInfo		threadInfo;
        
        threadInfo = threadGraph.addThreadWithPath(pathTos, 0);
        // The threads of a group are looked up by the string form of the group's path vector.
        allThreads = answer.threadsForGroup(pathTos.toString());
        
        for (int threadIndex = 0, nbThreads = allThreads.count(); threadIndex < nbThreads; threadIndex++) {
          Hashtable	threadGe = (Hashtable)(allThreads.elementAt(threadIndex));
          String	name = (String)(threadGe.get("N"));
          ThreadInfo	threadInfo2;
          
          threadInfo2 = threadInfo.addThread(name);
          threadInfo2.setBusyCoef(Integer.parseInt((String)(threadGe.get("B"))));
          int[] usagePattern = (int[])(threadGe.get("P"));
          if (usagePattern != null) {
            threadInfo2.setUsagePattern(usagePattern);
            threadInfo2.setSamplePeriod(answer.samplePeriod());
          }
        }
      }
      // Now let's check that some samples have really be recorded...
      if ((threadGraph.children() == null) || (threadGraph.children().count() <= 0)) {
        threadGraph = null;
        updateCombo();
        clearCache();
        needStatus = true;
        validateStatusView();
        return;
      }
      // If not in an error situation, continue updating information, select the busiest thread
      threadGraph = (ThreadInfo)threadGraph.children().elementAt(0);
      threadGraph.sort();
      
      updateCombo();
      
      // If no busiest path is known, the fallback walks first children down to a leaf. For group G
      // whose first child is group H with first thread T, it yields [G, H, T], and for a G with no
      // children it yields [G].
      Vector allChildren = threadGraph.busyestPath();
      if (allChildren == null || allChildren.count() == 0) {
        // Select at least the first item...
        allChildren = new Vector();
        ThreadInfo ti = threadGraph;
        
        do {
          allChildren.addElement(ti);
          if (ti.children() != null && ti.children().count() > 0)
            ti = (ThreadInfo)ti.children().elementAt(0);
          else
            ti = null;
        } while (ti != null && ti.children() != null && ti.children().count() > 0);
        if (ti != null)
          allChildren.addElement(ti);
      }
      threadCombo.selectPath(allChildren);
      // This call makes the selection.
      popupSelectionChanged();
    } else if ((notificationType & 0x800L) > 0L) {
      // Flattening happens before any inversion, so hot spots use the plain graph. Both root lists
      // are sorted through synthetic roots, and null results become empty arrays so "answered with
      // nothing" differs from "still waiting".
      ProfiledPCGraphAnswer	answer = (ProfiledPCGraphAnswer)arg;
      
      roots = answer.PCGraph().callees();
      flatRoots = flatenCPUGraph((PCGraph[])roots);
      if (isInverted)
        roots = invertRoots((PCGraph[])roots);
      PCGraph rrg = new PCGraph(0);
      rrg.setCallees((PCGraph[])roots);
      rrg.sort();
      roots = rrg.callees();
      PCGraph rrf = new PCGraph(0);
      rrf.setCallees((PCGraph[])flatRoots);
      rrf.sort();
      flatRoots = rrf.callees();
      if (roots == null)
        roots = new PCGraph[] { };
      if (flatRoots == null)
        flatRoots = new PCGraph[] { };      
      sampleCount = answer.sampleCount();
      renderer.setSampleCount((int)sampleCount);
      renderer.setSamplingPeriod(currentSamplingPeriod);
      currentBacktraceView().treeStructureChanged();
      if (hotSpots != null) {
        hotSpots.sizeToMinSize();
        hotSpots.setDirty(true);
      }
      updateSourceCodeInfo();
      ((OptIt)Application.application()).validateToolbars();
    } else if (notificationType == 128L) {
      if (currentBacktraceView() != null) {
        currentBacktraceView().sizeToMinSize();
        currentBacktraceView().setDirty(true);
        if (hotSpots != null) {
          hotSpots.sizeToMinSize();
          hotSpots.setDirty(true);
        }
        updateSourceCodeInfo();
      }
    } else if (notificationType == 524288L) {
      // Goes through the toggle command so the button, status and inspector are updated as for a
      // user click.
      if (profiling) {
        // Stop the profiler...
        performCommand("startStopProfiler", null);
      }
    }
  }

  /**
   * Ignored while the process is idle; otherwise the flag records that an answer is pending.
   */
  public void requestProfiledThreads () {
    if (vmp.status() != VMProcess.STATUS_IDLE) {
      vmp.requestProfiledThreads();
      expectingProfiledThreads = true;
    }
  }
  
  public void updateCombo () {
    threadCombo.validate();
    threadCombo.setDirty(true);
  }

  /**
   * Returns true only if selPath has the same count and equal elements as currentSelection. In
   * every other case, including a null currentSelection, it stores a clone of selPath and returns
   * false, so the next call with the same path returns true.
   */
  public boolean isCurrentSelection (Vector selPath) {
    boolean different;
    
    if (currentSelection == null) {
      different = false;
    } else if (currentSelection.count() == selPath.count()) {
      different = true;
      for (int i = 0, n = currentSelection.count(); i < n; i++) {
	if (currentSelection.elementAt(i).equals(selPath.elementAt(i)) == false) {
          different = false;
	  break;
        }
      }
    } else {
      different = false;
    }
    if (!different) {
      currentSelection = (Vector)selPath.clone();
    }
    return different;
  }
	
  /**
   * For a thread, the group path is every selected element except the last, and the thread name is
   * the last element's name. For a group, every element goes into the group path and the name is
   * null. Both clear the shown data, so the tree appears empty until the 0x800 answer arrives.
   */
  public void requestProfiledGraph () {
    if (threadGraph != null) {
      Vector	selPath = threadCombo.selectedPath();
      ThreadInfo ti = (ThreadInfo)selPath.lastElement();
      
      if (ti != null) {
        String	    threadName;
        
        if (!ti.isGroup()) {
          Vector        groupPath = new Vector();
          
          for (int index = 0, last = selPath.count() - 1; index < last; index++) {
            groupPath.addElement(((ThreadInfo)selPath.elementAt(index)).name());
          }
          threadName = ti.name();
          // Zeroing the sample count also makes title report idle until the answer sets it.
          renderer.setSampleCount((int)(sampleCount = 0L));
          renderer.setSamplingPeriod(currentSamplingPeriod);
          roots = null;
          flatRoots = null;
          // Show we don't have anything new to display...
          currentBacktraceView().treeStructureChanged();
          if (hotSpots != null) {
            hotSpots.sizeToMinSize();
            hotSpots.selectRow(-1);
          }
          vmp.requestProfiledGraph(groupPath, threadName, methodPrecision, includeWaitState);
        } else {
          Vector        groupPath = new Vector();
          
          for (int index = 0, last = selPath.count(); index < last; index++) {
            groupPath.addElement(((ThreadInfo)selPath.elementAt(index)).name());
          }
          threadName = null;
          renderer.setSampleCount((int)(sampleCount = 0L));
          renderer.setSamplingPeriod(currentSamplingPeriod);
          roots = null;
          flatRoots = null;
          currentBacktraceView().treeStructureChanged();
          if (hotSpots != null) {
            hotSpots.sizeToMinSize();
            hotSpots.selectRow(-1);
          }
          vmp.requestProfiledGraph(groupPath, threadName, methodPrecision, includeWaitState);
        }
      }
    }
  }

  /**
   * Re-selecting the same path does nothing. A new path empties the caches, because every cached
   * slot belongs to the previous thread.
   */
  public void popupSelectionChanged() {
    Vector	selPath = threadCombo.selectedPath();
    ThreadInfo	ti = (ThreadInfo)selPath.lastElement();
    
    if (isCurrentSelection(selPath)) {
      return;
    }
    clearCache();
    setupDisplay(isInverted, methodPrecision, includeWaitState);
  }
	
  /**
   * A null roots means the graph is still on its way, and a zero sampleCount with roots present
   * means the selected thread or group was idle.
   */
  public String title() {
    if (threadGraph == null) {
      return "No profiler data";
    } else if (currentSelection == null || currentSelection.count() <= 0) {
      return "No selection.";
    } else {
      ThreadInfo	ti = (ThreadInfo)currentSelection.lastElement();

      if (ti.isGroup()) {
        if (roots != null) {
          if (sampleCount > 0L) {
            return "Description of time spent in thread group " + ti.strippedName();
          } else {
            return "Thread group " + ti.strippedName() + " was idle.";
          }
        } else {
          return "Expecting description of time spent in thread group " + ti.strippedName() + "...";
        }
      } else {
        if (roots != null) {
          if (sampleCount > 0L) {
            return "Description of time spent in thread " + ti.strippedName();
          } else {
            return "Thread " + ti.strippedName() + " was idle.";
          }
        } else {
          return "Expecting description of time spent in thread " + ti.strippedName() + "...";
        }
      }
    }
  }

  /**
   * The call tree's root is this object, whose children are the roots array; the popup's root is
   * threadGraph.
   */
  public Object rootObject (TreeView treeView) {
    if (treeView == currentBacktraceView()) {
      return this;
    } else {
      return threadGraph;
    }
  }
    
  /**
   * The synthetic root is never a leaf. In the popup a null entry or a thread is a leaf, and a
   * group is not.
   */
  public boolean objectIsLeaf (TreeView treeView, Object obj) {
    if (treeView == currentBacktraceView()) {
      if (obj == this) {
        return false;
      } else {
        return ((PCGraph)obj).isLeaf();
      }
    } else {
      if (obj == null)
        return true;
      if (((ThreadInfo)obj).isGroup()) {
        return false;
      } else {
        return true;
      }
    }
  }

  public int childrenCountForObject (TreeView treeView, Object obj) {
    if (treeView == currentBacktraceView()) {
      if (obj == this) {
        if (roots != null)
          return roots.length;
        else
          return 0;
      } else {
        return ((PCGraph)obj).calleesCount();
      }
    } else {
      return ((ThreadInfo)obj).children().count();
    }
  }
    
  public Object childAtIndex (TreeView treeView, Object obj, int index) {
    if (treeView == currentBacktraceView()) {
      if (obj == this) {
        return roots[index];
      } else {
        return ((PCGraph)obj).calleeAtIndex(index);
      }
    } else {
      return ((ThreadInfo)obj).children().elementAt(index);
    }
  }

  /**
   * Terminator nodes get the time image. The root and other nodes get the caller image that
   * matches the display direction.
   */
  public Image imageForObject (TreeView treeView, Object obj) {
    if (treeView == currentBacktraceView()) {
      if (obj == this) {
        if (isInverted)
          return callerRevImage;
        else
          return callerImage;
      } else if (((PCGraph)obj).isTerminator()) {
        return timeImage;
      } else {
        if (isInverted)
          return callerRevImage;
        else
          return callerImage;
      }
    } else {
      if (((ThreadInfo)obj).isGroup()) {
        return threadGroupImage;
      } else {
        int busyCoef = ((ThreadInfo)obj).busyCoef();

        // Clamped to 0..99 before indexing, so 60 picks image 2, 130 picks image 3 and -5 picks
        // image 0.
        if (busyCoef < 0)
          busyCoef = 0;
        if (busyCoef >= 100)
          busyCoef = 99;
        return busyThread[busyCoef / 25]; // 0-24 is 0, 25-49 is 1, 50-74 is 2 and 75-99 is 3
      }
    }
  }
  
  /**
   * A tooltip is shown only when the hovered path strictly extends a selected path of at least two
   * elements, with elements compared by identity. It gives the hovered node's share of the
   * selected node's count and names the selected node.
   */
  public String toolTipLabelForPath (ToolTipTreeView view, Vector path) {
    Vector selectedPath = view.selectedPath();
    
    if (selectedPath.count() > 1) {
      boolean pathsColinear = true;
      
      // We know the path is at leat 2 items long
      for (int i = 0, len = selectedPath.count(); i < len; i++) {
        if (i >= path.count() || path.elementAt(i) != selectedPath.elementAt(i)) {
          // This works because this path, if it's equal to the other path, will be longer...
          pathsColinear = false;
          break;
        }
      }
      if (pathsColinear && path.count() == selectedPath.count()) {
        // In this case, pathsColinear would be true but we don't really want the tootip
        pathsColinear = false;
      }
      
      if (pathsColinear) {
        // Tool tip for the last item of each path.
        PCGraph	pathPC = (PCGraph)(selectedPath.lastElement());
        PCGraph	tooltipPC = (PCGraph)(path.lastElement());
        // For example, 30 hovered against 120 selected gives 0.25 * 10000 = 2500, which becomes
        // 25.0, so the label reads "25.0% of time spent in …"; at most five characters of the
        // number are kept.
        int	fixedCount = (int)((tooltipPC.usedCount() / (double)pathPC.usedCount()) * 100.0d * 100.0d); // 2 digits
        String	strpc = String.valueOf((double)((int)fixedCount) / 100.0d);
        
        if (strpc.length() > 5) {
          strpc = strpc.substring(0, 5);
        }
        if (methodPrecision) {
          return strpc + "% of time spent in " + vmp.shortStringRepresentationForMethod(pathPC.pc());
        } else {
          return strpc + "% of time spent in " + vmp.shortStringRepresentationForPC(pathPC.pc());
        }
      } else {
        return null;
      }
    } else {
      return null;
    }
  }
  
  //---------  TableView DataSource implementation -------------------------------------------
  
  public int rowCount(TableView tableView) {
    if (flatRoots != null)
      return flatRoots.length;
    return 0;
  }
    
  /**
   * The percentage is usedCount over sampleCount, and the time is usedCount times
   * currentSamplingPeriod; for example period 5 and count 40 pass 200 to stringForTime.
   */
  public Object dataForRow(TableView tableView, int row, Object column) {
    PCGraph currentObject = (PCGraph)flatRoots[row];
    
    if (column.equals("Name")) {
      if (methodPrecision) {
        return vmp.shortStringRepresentationForMethod(currentObject.pc());
      } else {
        return vmp.shortStringRepresentationForPC(currentObject.pc());
      }
    } else if (column.equals("Percentage")) {
      return OptItUtil.percentageString((long)currentObject.usedCount(), (long)(int)sampleCount);
    } else if (column.equals("Time")) {
      return OptItUtil.stringForTime(currentSamplingPeriod * currentObject.usedCount(), false);
    } else {
      return null;
    }
  }

  /**
   * Clearing the tree selection makes updateSourceCodeInfo fall back to the selected hot spot row.
   */
  public void hotSpotSelectionChanged () {
    TreeView currentTreeView = currentBacktraceView();
    
    if (currentTreeView != null) {
      currentTreeView.selectPath(null);
    }
    updateSourceCodeInfo();
  }
  
  /**
   * A real tree selection clears the hot spot row, so only one of them drives the source window. A
   * null or empty path leaves the row alone.
   */
  public void selectionDidChange(TreeView treeView) {
    Vector path = treeView.selectedPath();
    
    if (path != null && path.count() > 0) {
      if (hotSpots != null)
        hotSpots.selectRow(-1);

      updateSourceCodeInfo();
    }
  }
  
  /**
   * Kind 0 is the call tree output. The extracter is kept across calls until prepareData returns
   * true, then dropped and the tree redrawn.
   */
  public boolean treeWillStartFind(TreeView tree) {
    if (currentFindExtracter == null)
      currentFindExtracter = new ProfilerDisplayExtracter(this, 0);
    
    boolean prepareAnswer = currentFindExtracter.prepareData();
    
    if (prepareAnswer) {
      currentFindExtracter = null;
      tree.setDirty(true);
    }
    return prepareAnswer;
  }
  
  public void treeOpeningNode (TreeView treeView, Object treeObject) {
  }
  
  public void treeClosingNode (TreeView treeView, Object treeObject) {
  }

  //--------------------------------------------------------------------------------------
  //------- Displaying source code ---------------------------------------------------------
  //--------------------------------------------------------------------------------------
  public void updateSourceCodeInfo() {
    TreeView   tree = currentBacktraceView();
    Vector     path = null;
    SourceWindow sw = SourceWindow.sharedInstance();
    
    if (!sw.isVisible())
      return;

    if (tree != null) {
      path = tree.selectedPath();
      
      if (path == null || path.count() == 0)
        path = null;
    }

    // No selection in the tree, try with the hot spots
    if (!Native.isStandardVersion() && (path == null) && (flatRoots != null)) {
      int selectedRow = hotSpots.selectedRow();
      
      if (selectedRow >= 0 && selectedRow < flatRoots.length) {
        path = new Vector();
        path.addElement(flatRoots[selectedRow]);
      }
    }
    
    if (path != null && path.count() > 0) {
      Object o = path.lastElement();
    
      if (o instanceof PCGraph) {
        PCGraph pc = (PCGraph)o;

        if (vmp.hasDescriptionForPC(pc.pc())) {
          String className = vmp.classNameForPC(pc.pc());
          String fileName = vmp.sourceFileForPC(pc.pc());
          int    lineNumber = vmp.lineNumberForPC(pc.pc());
		  
          if ((fileName != null) && (className != null) && (lineNumber != -1)) {
            if (methodPrecision) {
              // With method precision, the recorded lines are deduplicated and shown when the node
              // has any; otherwise the method's whole line range is shown.
              if (pc.lineNumberCount() > 0) {
                pc.uniqueLineNumbers(); // Make sure all line numbers are unique
                sw.displaySourceCodeForLines(className, fileName, pc.lineNumbersArray());
              } else {
                sw.displaySourceCodeForMethod(className, fileName, 
                                              vmp.firstMethodLineNumberForPC(pc.pc()),
                                              vmp.lastMethodLineNumberForPC(pc.pc()));
              }
            } else {
              sw.displaySourceCodeForLine(className, fileName, lineNumber);
            }
          } else {
            sw.displaySourceMissingMessage(className);
          }
        } else if (vmp.status() != VMProcess.STATUS_IDLE) {
          sw.displayExpectingMessage();
        } else {
          sw.clearDisplay();
        }
      } else {
        sw.clearDisplay();
      }
    } else {
      sw.clearDisplay();
    }
  }
  
  public String inspectorClassName() {
    return "intuitive.optit.profiler.ProfilerDisplayInspector";
  }

  public String helpFile () {
    return "Chapter5.html";
  }

  /**
   * Acts only on a real change, storing the preference before rebuilding the display.
   */
  public void setMethodPrecision (boolean newMethodPrecision) {
    if (newMethodPrecision != methodPrecision) {
      ((OptIt)Application.application()).preferences().setCPUUsingMethodPrecision(newMethodPrecision);
      setupDisplay(isInverted, newMethodPrecision, includeWaitState);
    }
  }
  
  public boolean methodPrecision() {
    return methodPrecision;
  }
  
  /**
   * When idle, switching is possible only if the other precision is already cached; a running
   * process can supply new data.
   */
  public boolean canChangeMethodPrecision() {
    if (vmp.status() == VMProcess.STATUS_IDLE) {
      return cacheIsValid(isInverted, !methodPrecision, includeWaitState);
    } else {
      return true;
    }
  }
  
  public void setIncludesWaitState (boolean newWaitState) {
    if (newWaitState != includeWaitState) {
      ((OptIt)Application.application()).preferences().setCPUProfilerIncludesWaitState(newWaitState);
      setupDisplay(isInverted, methodPrecision, newWaitState);
      validateBrowserTitle();
    }
  }
  
  public boolean includesWaitState() {
    return includeWaitState;
  }
  
  /**
   * Same rule as for precision, applied to the wait-state flag.
   */
  public boolean canChangeProfilerType() {
    if (vmp.status() == VMProcess.STATUS_IDLE) {
      return cacheIsValid(isInverted, methodPrecision, !includeWaitState);
    } else {
      return true;
    }
  }
  
  //-------------------------------------------------------
  //--- "Strategy pattern" for exporting data ----------------------------------------------------
  //-------------------------------------------------------
  public int    dataKindCount() {
    return 3;
  }
  
  /**
   * Any index outside 0..2 gives an empty label.
   */
  public String labelForDataKindAtIndex (int i) {
    switch (i) {
      case 0 : return "Profiler output";
      case 1 : return "Hot spots";
      case 2 : return "Profiler output and hot spots";
    }
    
    return "";
  }
  
  /**
   * Requires a selection in the popup, since it names the last selected element. For example, kind
   * 1 for a thread gives "Hot spots for thread " plus its stripped name, then ". " and the process
   * description.
   */
  public String titleForDataKindAtIndex (int i) {
    String preamble = "";
    
    switch (i) {
      case 0 : preamble = "Profiler output for "; break;
      case 1 : preamble = "Hot spots for "; break;
      case 2 : preamble = "Profiler output and hot spots for "; break;
    }

    ThreadInfo	ti = (ThreadInfo)currentSelection.lastElement();
    
    String finalString = preamble + (ti.isGroup() ? "thread group " : "thread ") + ti.strippedName();
    finalString += ". " + vmp.description();
    
    return finalString;
  }
  
  /**
   * A new extracter is made on every call, separate from the ones kept for find.
   */
  public DataExtracter extracterForDataKindAtIndex (int i) {
    return new ProfilerDisplayExtracter(this, i);
  }
  
  /**
   * Kind 1 is the hot spots output, kept across calls in the same way as the tree's find
   * extracter.
   */
  public boolean tableViewWillStartFind(TableView tableView) {
    if (currentExtracter == null)
      currentExtracter = new ProfilerDisplayExtracter(this, 1);
    
    boolean prepareAnswer = currentExtracter.prepareData();
    
    if (prepareAnswer) {
      currentExtracter = null;
      tableView.setDirty(true);
    }
    return prepareAnswer;
  }
}
