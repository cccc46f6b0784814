/*
 * Shows the live instances of one class from a profiled VM, and for the selected instance shows
 * one of three reference trees above the frames of its allocation backtrace. Requests go out
 * through the ProfilerProcess held in vmp, and results come back on their own time through
 * computeVMProcessNotification or ObjectFetcher callbacks routed by performCommand. Each callback
 * stores the data in a field and marks the views dirty. The list and tree data-source methods read
 * those fields; when data is missing they send the request themselves and return a placeholder
 * string. The expected order is initWithState to set className, then didBecomeVisible, which first
 * sets vmp and then reloads; most methods dereference vmp and so assume that has happened.
 */
package intuitive.optit.profiler;

import intuitive.msg.AllocBacktraceAnswer;
import intuitive.msg.InstanceAnswer;
import intuitive.msg.InstanceDescriptionAnswer;
import intuitive.msg.ObjectNode;
import intuitive.msg.ObjectReference;
import intuitive.msg.ObjectsRetainingAnswer;
import intuitive.optit.BrowserView;
import intuitive.optit.DataExtracter;
import intuitive.optit.ExportDataSource;
import intuitive.optit.ExportPanel;
import intuitive.optit.HorizSplitView;
import intuitive.optit.ListDisplay;
import intuitive.optit.ListDisplayDataSource;
import intuitive.optit.MultipleDisplay;
import intuitive.optit.OptIt;
import intuitive.optit.Preferences;
import intuitive.optit.SourceWindow;
import intuitive.optit.SourceWindowObserver;
import intuitive.optit.SplitView;
import intuitive.optit.VMProcess;
import intuitive.optit.VMProcessObserver;
import intuitive.table.ObjectToStringConverter;
import intuitive.table.Sizer;
import intuitive.table.TableView;
import intuitive.table.TableViewObserver;
import intuitive.table.TreeView;
import intuitive.table.TreeViewDataSource;
import intuitive.table.TreeViewObserver;

import java.util.Hashtable;

import netscape.application.Application;
import netscape.application.Image;
import netscape.application.Rect;
import netscape.application.Size;
import netscape.application.View;

/**
 * The display is its own data source, target and observer for every subview, so all list rows,
 * tree nodes, commands and find requests come back to methods of this class.
 */
public class InstanceDisplay
          extends BrowserView
          implements VMProcessObserver,
                     ListDisplayDataSource,
                     TreeViewDataSource,
                     TreeViewObserver,
                     ExportDataSource,
                     SourceWindowObserver,
                     TableViewObserver
{
  SplitView splitView;
  SplitView infoSplitView;
  HorizSplitView retainSplitView;
  ListDisplay instances;
  ListDisplay bt;
  MultipleDisplay retainDisplay;
  TreeView retained;
  TreeView retainer;
  TreeView retainerGraph;
  /**
   * Cache from Integer instance id to description text. Batches from the process fill it,
   * descriptionForInstance reads it, and cleanup empties it.
   */
  Hashtable instanceDescriptions = new Hashtable();
  String className;
  boolean sinceLastMark;
  /**
   * Instance list for className. It is null until instancesReceived runs, and both list
   * data-source methods return empty results while it is null.
   */
  InstanceAnswer answer;
  /**
   * Frame pcs of the allocation backtrace for selectedInstance. Null means no answer yet, and a
   * one-element array holding -1 marks an answer with no frames.
   */
  int[] currentBacktrace;
  /**
   * Ensures the observer registration and view pruning in didBecomeVisible run only on the first
   * showing.
   */
  boolean firstVisible = true;
  ProfilerProcess vmp;
  /**
   * Roots of the outgoing, incoming and reduced trees, each built from the selected row's id. Null
   * means the tree has no root yet.
   */
  ObjectNode retainedNodes;
  ObjectNode retainerNodes;
  ObjectNode retainerGraphNode;
  /**
   * Id whose allocation backtrace is shown, or -1 for none; changed only through
   * setSelectedInstance.
   */
  int selectedInstance = -1;
  /**
   * Bit set of the INCLUDE_ flags below: 0x7 is 1|2|4 (soft, weak, phantom, no finalizer). The
   * constructor replaces it with the preference value.
   */
  int referenceOptions = 0x7;
  /**
   * Kept between find attempts until prepareData reports true, so a repeated find reuses the same
   * extracter.
   */
  DataExtracter findExtracter;
    

  static Image instanceImage = OptIt.loadBitmap("instance");
  static Image ivarImage = OptIt.loadBitmap("ivar");
  static Image retainerImage = OptIt.loadBitmap("Retainer");
  static Image retainerEndImage = OptIt.loadBitmap("RetainerEnd");
  static Image cycleImage = OptIt.loadBitmap("Cycle");

  static public final String CLASSNAME_KEY = "className";
  static public final String SINCE_LAST_MARK_KEY = "sinceLastMark";
  static public final String RELOAD_KEY = "reload";

  /**
   * These flags are OR-ed into referenceOptions, which requestInstances hands to the process
   * before each instance request.
   */
  static final int INCLUDE_SOFT_REFERENCES = 0x00000001;
  static final int INCLUDE_WEAK_REFERENCES = 0x00000002;
  static final int INCLUDE_PHANTOM_REFERENCES = 0x00000004;
  static final int INCLUDE_FINALIZER_REFERENCES = 0x00000008;

  /**
   * Called from the constructor and from initWithState, so a display that is reused for a new
   * class also picks up the current preference values.
   */
  void initFromPreferences(){
    Preferences preferences = ((OptIt)Application.application()).preferences();
    sinceLastMark = preferences.isDisplayingSinceLastMark();
    referenceOptions = preferences.referenceGraphOptions();
  }
  public InstanceDisplay()
  {
    this(0,0,0,0);
  }
  
  /**
   * Builds a main split with the instance list on top and an info split below. The info split
   * holds the three-way tree switcher above the backtrace list. The trees are added in the order
   * reduced graph, incoming, outgoing, so the reduced graph is index 0, which didBecomeVisible
   * removes when unsupported.
   */
  public InstanceDisplay(int x,int y,int width,int height)
  {
    super(x,y,width,height);
    initFromPreferences();

    splitView = new SplitView(0,0,0,0);
    splitView.setArchiveRatioWithString("InstanceDisplay.mainSplitView");
    addSubview(splitView);

    instances = new ListDisplay();
    instances.setDataSource(this);
    instances.setTarget(this);
    // Command strings set here come back through performCommand, which maps each one to the method
    // of the same name.
    instances.setCommand("mainSelectionChanged");
    instances.setDoubleClickCommand("showSourceWindow");
    instances.setTitle("Description");
    // Registers this display so that find in this table goes through tableViewWillStartFind.
    instances.tableView().setTableViewObserver(this);
    instances.setBuffered(false);
    splitView.setTopView(instances);

    infoSplitView = new SplitView(0,0,0,0);
    infoSplitView.setArchiveRatioWithString("InstanceDisplay.infoSplitView");
    splitView.setBottomView(infoSplitView);

    retainDisplay = new MultipleDisplay();
    retainDisplay.setTargetAndCommand(this, "retainDisplayChanged");
    infoSplitView.setTopView(retainDisplay);

    retainerGraph = new TreeView();
    retainerGraph.setComputesWidthLazy(true);
    retainerGraph.setObserver(this);
    retainerGraph.setTarget(this);
    retainerGraph.setDoubleCommand("showSourceWindow");
    retainerGraph.setDataSource(this);
    // One renderer object acts as renderer, sizer and string converter, and it gets a back
    // reference to this display.
    retainerGraph.setRenderer(new RetainerRenderer());
    retainerGraph.setSizer((Sizer)retainerGraph.renderer());
    retainerGraph.setObjectToStringConverter
        ((ObjectToStringConverter)retainerGraph.renderer());
    ((RetainerRenderer)retainerGraph.renderer()).setInstanceDisplay(this);
    // All three trees size their icons from instanceImage, so the icon images are expected to
    // share its size.
    retainerGraph.setImageSize(new Size(instanceImage.width(),
					instanceImage.height()));
    retainerGraph.setLineHeight(18);
    retainerGraph.setIndentation(15);
    retainDisplay.addPossibleView(retainerGraph, "Reduced reference graph");

    retainer = new TreeView();
    retainer.setComputesWidthLazy(true);
    retainer.setObserver(this);
    retainer.setTarget(this);
    retainer.setDoubleCommand("showSourceWindow");
    retainer.setDataSource(this);
    retainer.setRenderer(new RetainerRenderer());
    retainer.setSizer((Sizer)retainer.renderer());
    retainer.setObjectToStringConverter
        ((ObjectToStringConverter)retainer.renderer());
    ((RetainerRenderer)retainer.renderer()).setInstanceDisplay(this);
    retainer.setImageSize(new Size(instanceImage.width(),
				   instanceImage.height()));
    retainer.setLineHeight(18);
    retainer.setIndentation(15);
    retainDisplay.addPossibleView(retainer, "Incoming reference graph");

    retained = new TreeView();
    retained.setComputesWidthLazy(true);
    retained.setTarget(this);
    retained.setDoubleCommand("showSourceWindow");
    retained.setObserver(this);
    retained.setDataSource(this);
    retained.setRenderer(new RetainRenderer());
    retained.setObjectToStringConverter
        ((ObjectToStringConverter)retained.renderer());
    retained.setSizer((Sizer)retained.renderer());
    ((RetainRenderer)retained.renderer()).setInstanceDisplay(this);
    retained.setImageSize(new Size(instanceImage.width(),
				   instanceImage.height()));
    retained.setLineHeight(18);
    retained.setIndentation(15);
    retainDisplay.addPossibleView 
      (retained, "Outgoing reference graph: instance variables retaining objects");

    bt = new ListDisplay();
    bt.setDataSource(this);
    bt.setTarget(this);
    bt.setCommand("backtraceSelectionChanged");
    bt.setDoubleClickCommand("showSourceWindow");
    bt.setTitle("Allocated at");
    bt.tableView().setTableViewObserver(this);
    bt.setBuffered(false);
    infoSplitView.setBottomView(bt);

    layout();
  }

  /**
   * Only the outer split view is sized here; the nested views are sized by their split views.
   */
  public void layout()
  {
    splitView.setBounds(localBounds());
    setDirty(true);
  }

  public void didSizeBy(int width,int height)
  {
    super.didSizeBy(width,height);
    layout();
    setDirty(true);
  }

  /**
   * Mask of notifications wanted: 0x2000+0x200+0x100+0x80+0x20 = 0x23A0 = 9120, which are the five
   * bits tested below.
   */
  public long
  VMProcessNotificationInterest()
  {
    return 9120L;
  }
	
  /**
   * Bits are tested in a fixed order and only the first matching branch runs, so a message
   * carrying two of these bits is handled only as the earlier one.
   */
  public void
  computeVMProcessNotification(VMProcess process,long msg,Object data)
  {
    if (( msg & 0x100L) > 0 ){
      instancesReceived((InstanceAnswer)data);
    } else if (( msg & 0x80L) > 0 ){
      // The backtrace data is unchanged here; the list is only redrawn and the source window is
      // refreshed for the selected frame.
      bt.setDirty(true);
      backtraceSelectionChanged();
    } else if (( msg & 0x200L) > 0 ){
      // A batch of descriptions is merged into the cache. Afterwards the list and whichever tree
      // is showing are resized and redrawn, so any rows with the placeholder from
      // descriptionForInstance get their text.
      InstanceDescriptionAnswer ida = (InstanceDescriptionAnswer)data;
      int count = ida.instanceCount();
      for (int i = 0; i < count; i++){
	// The key is an Integer like the lookup key in descriptionForInstance; Hashtable compares keys
	// with equals, so equal ids match.
	Integer id = new Integer(ida.instanceAtIndex(i));
	instanceDescriptions.put(id, ida.descriptionForInstanceAtIndex(i));
      }
      instances.setDirty(true);
      if (retained.isInViewHierarchy()){
	retained.sizeToMinSize();
	retained.setDirty(true);
      }
      if (retainer.isInViewHierarchy()){
	retainer.sizeToMinSize();
	retainer.setDirty(true);
      }
      if (retainerGraph.isInViewHierarchy()){
	retainerGraph.sizeToMinSize();
	retainerGraph.setDirty(true);
      }
    } else if (( msg & 0x20L) > 0 ){
      // A backtrace answer. Its frames are copied into currentBacktrace, and three frames give
      // three rows. An empty answer becomes {-1}, which shows one "location unavailable" row and
      // makes backtraceSelectionChanged clear the source window.
      AllocBacktraceAnswer aba = (AllocBacktraceAnswer)data;
        
      if (aba.frameCount() > 0){
	currentBacktrace = new int[aba.frameCount()];
	int count = aba.frameCount();
	for (int j = 0; j < count; j++)
	  currentBacktrace[j] = aba.frameAtIndex(j);
      }else{
	currentBacktrace = new int[1];
	currentBacktrace[0] = -1;
      }
      // The first frame is selected and pushed to the source window at once.
      bt.dataChanged();
      bt.selectRow(0);
      backtraceSelectionChanged();
    } else if (( msg & 0x2000L) == 0x2000L) {
      if (retainerGraph.isInViewHierarchy() &&
	  retainerGraphNode != null && !retainerGraphNode.isLoaded()) {
	ObjectsRetainingAnswer ora = (ObjectsRetainingAnswer)data;
	if (ora.containsReducedReferenceGraph()){
	  // check to see the object fetched matches the root.
	  // currently, the only requestObjectsRetaining made is on
	  // root
	  Object[] fetched = ora.references();
	  // The fetched nodes are scanned for the root's id. The first match loads the root, the tree
	  // is rebuilt and the loop stops.
	  int count = fetched.length;
	  for (int i = 0; i < count; i++){
	    if (((ObjectNode)fetched[i]).id() == retainerGraphNode.id()){
	      retainerGraphNode.loadWithNodeContents((ObjectNode)fetched[i]);
	      retainerGraph.treeStructureChanged();
	      retainerGraph.sizeToMinSize();
	      retainerGraph.setDirty(true);
	      break;
	    }
	  }                    
	}
      }
    }
  }

  /**
   * The reference options are set first, so the process has them when the instance request is
   * made. No request is sent while the process is idle, but the title is refreshed either way.
   */
  public void requestInstances()
  {	
    if (vmp.status() != VMProcess.STATUS_IDLE){
      vmp.setReferenceGraphOptions(referenceOptions);
      vmp.requestInstancesForClass(className, sinceLastMark);
    }
    validateBrowserTitle();
  }

  public void requestRetainedInstances()
  {
    // A selected row means the list had rows, which stringCount allows only once answer is set, so
    // answer can be used below.
    int selected = instances.selectedRow();
    // todo: is the selected check redundant?
    if (vmp.status() != VMProcess.STATUS_IDLE && selected != -1){
      // This makes a fresh, unloaded root. The fetch starts later, when the tree asks rootObject
      // or childAtIndex for that unloaded node.
      retainedNodes = new ObjectNode(answer.instanceIdAtIndex(selected));
      retained.treeStructureChanged();
      retained.selectRoot();
      scrollViewToOrgin(retained);      
    } 
  }	

  /**
   * ObjectFetcher callback. It does nothing when the display is hidden or the root has been
   * cleared since the fetch began. Otherwise it marks cycles in the graph loaded so far, then
   * redraws.
   */
  void moreRetainedInstanceReceived()
  {
    if (isInViewHierarchy() && retainedNodes != null){
      retainedNodes.markCycles();
      retained.treeChanged();
    }
  }
  /**
   * Keeps the visible rect's size but moves it to the origin, so a new root is shown from the top
   * left even after a previously scrolled selection.
   */
  void scrollViewToOrgin(View view)
  {
    // make the scroll Rect 0,0 even if there was a previous
    // selection.
    Rect vis = new Rect();
    view.computeVisibleRect(vis);
    vis.y = 0;
    vis.x = 0;
    view.scrollRectToVisible(vis);
  }

  /**
   * Same as requestRetainedInstances for the incoming tree. Its nodes are later filled by
   * fetchObjectsRetaining.
   */
  public void requestRetainers()
  {
    int selected = instances.selectedRow();
    // todo: is the selected check redundant?
    if (vmp.status() != VMProcess.STATUS_IDLE && selected != -1){
      retainerNodes = new ObjectNode(answer.instanceIdAtIndex(selected));
      retainer.treeStructureChanged();
      retainer.selectRoot();
      scrollViewToOrgin(retainer);                
    }		
  }

  /**
   * Unlike the other two trees, the reduced graph asks the process directly for the root id alone.
   * The answer comes back as the 0x2000 notification and is matched to retainerGraphNode by id.
   */
  public void requestRetainerGraph()
  {
    int selected = instances.selectedRow();
    if (vmp.status() != VMProcess.STATUS_IDLE && selected != -1){
      retainerGraphNode = new ObjectNode(answer.instanceIdAtIndex(selected));
      retainerGraph.treeStructureChanged();
      retainerGraph.selectRoot();
      scrollViewToOrgin(retainerGraph);

      int[] good = new int[1];
      good[0] = retainerGraphNode.id();
      vmp.requestObjectsRetaining(good, true);
    }
  }

  /**
   * Incoming-tree counterpart of moreRetainedInstanceReceived, with the same guards.
   */
  void moreRetainerReceived()
  {
    if (isInViewHierarchy() && retainerNodes != null){
      retainerNodes.markCycles();
      retainer.treeChanged();
    }
  }

  /**
   * Produces, for example, "Instances of <printable class name> since last mark", or the same text
   * without the suffix.
   */
  public void validateBrowserTitle()
  {
    if (sinceLastMark)
      ((OptIt)Application.application()).setBrowserTitle
	("Instances of " + ProfilerProcess.printableClassName(className) + " since last mark");
    else
      ((OptIt)Application.application()).setBrowserTitle("Instances of " + ProfilerProcess.printableClassName(className));
  }

  public boolean isRealTime(){ return false; }

  /**
   * Clearing first drops the old rows, trees and backtrace, so nothing stale mixes with the new
   * answer.
   */
  public void reload()
  {
    cleanup();
    requestInstances();
  }

  /**
   * The reference options are re-read on every showing, since preferences may have changed while
   * the display was hidden. On the first showing vmp is set before reload runs, because
   * requestInstances dereferences it.
   */
  public void didBecomeVisible()
  {
    referenceOptions = 
      ((OptIt)Application.application()).preferences().referenceGraphOptions();

    if (firstVisible){
      vmp = (ProfilerProcess)((OptIt)Application.application()).VMProcess();
      vmp.addObserver(this);
      
      // When the reduced graph is unsupported, index 0 is removed and the incoming graph, now at
      // index 0, is selected.
      if (!vmp.supportsReducedReferenceGraph()){
	retainDisplay.removePossibleViewAtIndex(0);
	retainDisplay.selectViewAtIndex(0);
      }
      firstVisible = false;
    }
    reload();
    validateBrowserTitle();
    SourceWindow.sharedInstance().addObserver(this);
    instances.tableView().setFocusedView();
  }

  /**
   * Reads vmp, so it is valid only after the first didBecomeVisible.
   */
  public boolean canDisplayReducedRefGraph(){
    if (vmp.supportsReducedReferenceGraph()){
      return true;
    }
    return false;
  }

  public boolean canHandleReferenceGraphOptions(){
    if (vmp.supportsReferenceGraphOptions())
      return true;
    return false;
  }

  /**
   * Pairs with didBecomeVisible: it releases the data and stops following source-window events.
   */
  public void willBecomeHidden()
  {
    cleanup();
    SourceWindow.sharedInstance().removeObserver(this);
  }

  public void dispose()
  {
    // Detaches from the process before the superclass disposes of the view.
    vmp.removeObserver(this);
    super.dispose();
  }

  /**
   * When the source window opens, it is filled at once with the currently selected frame.
   */
  public void sourceWindowDidShow()
  {
    backtraceSelectionChanged();
  }

  /**
   * Asks the process to release the instances it returned, when vmp is set. It then clears all
   * fetched state and tells every view to refresh. The final call clears the source window, since
   * currentBacktrace is now null. selectedInstance is left unchanged here.
   */
  void cleanup()
  {
    if (vmp != null)
      vmp.releaseReturnedInstances();

    currentBacktrace = null;
    answer = null;
    retainedNodes = null;
    retainerNodes = null;
    retainerGraphNode = null;
    if (instanceDescriptions != null)
      instanceDescriptions.clear();
    instances.dataChanged();
    instances.selectRow(-1);
    retainer.treeStructureChanged();
    retainerGraph.treeStructureChanged();
    retained.treeStructureChanged();
    bt.dataChanged();
    bt.selectRow(-1);
    backtraceSelectionChanged();
  }

  public void initWithState(Object state)
  {
    // The state is a netscape Hashtable holding the class name under CLASSNAME_KEY. No request is
    // made here; the instances are loaded by the reload in didBecomeVisible.
    className = (String)((netscape.util.Hashtable)state).get(CLASSNAME_KEY);
    initFromPreferences();
    cleanup();
  }

  /**
   * Selects the first row, or none when there are zero instances, then calls mainSelectionChanged
   * directly so the trees and backtrace follow the new selection.
   */
  public void instancesReceived(InstanceAnswer answer)
  {
    this.answer = answer;
    instances.dataChanged();
    if (this.answer.instanceCount() > 0)
      instances.selectRow(0);
    else
      instances.selectRow(-1);
    mainSelectionChanged();
  }

  /**
   * Every tree root is dropped, but only the visible tree is re-requested. Hidden outgoing and
   * incoming trees rebuild through rootObject when shown, and the reduced graph rebuilds through
   * retainDisplayChanged. With a selected row, selectedInstance then follows the tree selection
   * via selectionDidChange.
   */
  public void mainSelectionChanged()
  {
    retainerNodes = null;
    retainer.treeStructureChanged();
    if (retainer.isInViewHierarchy() && instances.selectedRow() != -1)
      requestRetainers();

    retainerGraphNode = null;
    retainerGraph.treeStructureChanged();
    if (retainerGraph.isInViewHierarchy() && instances.selectedRow() != -1){
      requestRetainerGraph();
    }

    retainedNodes = null;
    retained.treeStructureChanged();
    if (retained.isInViewHierarchy() && instances.selectedRow() != -1)
      requestRetainedInstances();
    
    if (instances.selectedRow() == -1)
      setSelectedInstance(-1);
  }

  public void showSourceWindow()
  {
    SourceWindow.sharedInstance().show();
  }

  /**
   * Switching trees syncs selectedInstance to the new tree's selection. The reduced graph is
   * requested here only if it has no root, because rootObject never starts that request itself.
   * The inspector is then refreshed.
   */
  public void retainDisplayChanged()
  {
    selectionDidChange((TreeView)retainDisplay.selectedView());
    if (retainerGraph != null && retainerGraph.isInViewHierarchy()
	&& retainerGraphNode == null){
      requestRetainerGraph();
    }
    ((OptIt)Application.application()).inspector().validateInspector();
  }

  public void selectionDidChange(TreeView tv)
  {
    // Only the last element of the selected path counts. A placeholder string, or an
    // instance-variable reference in the outgoing tree, clears the selection to -1.
    Object sel = tv.selectedPath().lastElement();
    if (sel instanceof ObjectNode){
      setSelectedInstance(((ObjectNode)sel).id());
    } else if (sel instanceof ObjectReference &&
	       (tv == retainer || tv == retainerGraph)){
      // Should only get here in the incoming cases...
      ObjectReference ref = (ObjectReference)sel;
      // A reference with no node, or with id 0, is treated as pointing at no object.
      if (ref.objectNode() != null && ref.objectNode().id() != 0){
	setSelectedInstance(ref.objectNode().id());
      }else{
	setSelectedInstance(-1);
      }
    } else{
      setSelectedInstance(-1);
    }
  }

  /**
   * The backtrace is discarded only when the id really changes, so reselecting the same object
   * keeps the frames it already has.
   */
  public void setSelectedInstance(int id)
  {
    if (id != selectedInstance){
      selectedInstance = id;
      requestAllocBacktrace();
    }
  }

  /**
   * No request is sent here. Clearing the backtrace makes the list redraw, and stringAtIndex then
   * sends requestAllocBacktraceForClass for selectedInstance and shows its placeholder until the
   * 0x20 notification arrives.
   */
  public void requestAllocBacktrace()
  {
    currentBacktrace = null;
    bt.dataChanged();
    bt.selectRow(-1);
    backtraceSelectionChanged();
  }

  /**
   * Order of checks: incoming tree, then reduced graph, falling back to the outgoing tree, so a
   * tree is always returned.
   */
  public TreeView currentTreeView()
  {
    if (retainer.isInViewHierarchy())
      return retainer;
    if (retainerGraph.isInViewHierarchy())
      return retainerGraph;
    return retained;
  }
  /**
   * Reload and export need a process that isn't idle. Expand and collapse depend on the selection
   * in the tree now showing.
   */
  public boolean canPerformCommand(String command)
  { 
    if (command.equals("reload")){
      if (vmp.status() == VMProcess.STATUS_IDLE)
	return false;
      return true;
    } 
    if (command.equals("exportData")){
      if (vmp.status() == VMProcess.STATUS_IDLE)
	return false;
      return true;
    }else if (command.equals("expandItem")){
      if (currentTreeView() != null && currentTreeView().canExpandSelectedItem()){
	return true;
      }
      return false;
    }else if (command.equals("collapseItem")){
      if (currentTreeView() != null && currentTreeView().canCollapseSelectedItem()){
	return true;
      }
      return false;
    }
    return super.canPerformCommand(command);
  }
  
  public void performCommand(String s,Object data)
  {
    if (s.equals("mainSelectionChanged"))
      mainSelectionChanged();
    else if (s.equals("showSourceWindow"))
      showSourceWindow();
    else if (s.equals("backtraceSelectionChanged"))
      backtraceSelectionChanged();
    else if (s.equals("moreRetainedInstanceReceived"))
      moreRetainedInstanceReceived();
    else if (s.equals("moreRetainerReceived"))
      moreRetainerReceived();
    else if (s.equals("retainDisplayChanged"))
      retainDisplayChanged();
    else if (s.equals("exportData"))
      exportData();
    else if (s.equals("expandItem"))
      expandItem();
    else if (s.equals("collapseItem"))
      collapseItem();
    else
      super.performCommand(s,data);
  }

  public void expandItem(){
    currentTreeView().expandSelectedItem(true);
  }

  public void collapseItem(){
    currentTreeView().collapseSelectedItem(true);
  }
  public String toolBar(){ 
    return "memoryToolBar";
  }

  /**
   * Acts only while the source window is visible. A usable frame needs a selected row and a real
   * backtrace, not the {-1} marker. A frame without a description shows "expecting" while the
   * process is not idle and a blank display when it is. The local className shadows the field.
   */
  public void backtraceSelectionChanged()
  {
    SourceWindow sw = SourceWindow.sharedInstance();
    if (sw.isVisible()){
      if (bt.selectedRow() != -1 && currentBacktrace != null && 
	  currentBacktrace.length > 0 && currentBacktrace[0] != -1){
	int row = bt.selectedRow();
	int pc = currentBacktrace[row];
	if (pc > 0 && vmp.hasDescriptionForPC(pc)){
	  String className = vmp.classNameForPC(pc);
	  String fileName = vmp.sourceFileForPC(pc);
	  int line = vmp.lineNumberForPC(pc);
	  if (fileName != null && className != null && line != -1){
	    sw.displaySourceCodeForLine(className, fileName, line);
	  }else{
	    sw.displaySourceMissingMessage(className);
	  }
	}else if (vmp.status() != VMProcess.STATUS_IDLE){
	  sw.displayExpectingMessage();
	}else{
	  sw.clearDisplay();
	}
      }else{
	sw.clearDisplay();
      }
    }
  }

  /**
   * Example: with answer set and selectedInstance 42 but no backtrace yet, the list has one row
   * for the placeholder. After a three-frame answer it has three rows. With no selected instance
   * it has none.
   */
  public int stringCount(ListDisplay ld)
  {
    if (answer == null)
      return 0;
    if (ld == instances)
      return answer.instanceCount();
    if (ld == bt){
      if (currentBacktrace == null && selectedInstance != -1)
	return 1;
      if (selectedInstance != -1)
	return currentBacktrace.length;
      else
	return 0;
    }
    return 0;
  }

  /**
   * Replaces every char outside printable ASCII 32..126 with a space, so "a\tb" becomes "a b". The
   * original string is returned when nothing was replaced.
   */
  String cleanString(String str){
    boolean modified = false;
    char[] chars = new char[str.length()];
    str.getChars(0, chars.length, chars, 0);
    int clen = chars.length;
    for (int i=0; i < clen; i++){

      if (chars[i] < 32 || chars[i] > 126){
	chars[i] = ' ';
	modified = true;
      }
    }
    if (modified)
      return new String(chars);
    return str;
  }

  /**
   * Backtrace rows are filled only while a main row is selected. With no backtrace yet, drawing
   * the row sends the request itself if the process is not idle. A pc of 0 or less, including the
   * -1 marker, reads "location unavailable".
   */
  public String stringAtIndex(ListDisplay ld,int index)
  {
    if (answer == null)
      return "";
    if (ld == instances){
      return (cleanString(descriptionForInstance
			  (answer.instanceIdAtIndex(index))));
    }else if (ld == bt && instances.selectedRow() != -1){
      if (currentBacktrace == null){
	if (selectedInstance != -1){
	  if (vmp.status() != VMProcess.STATUS_IDLE){
	    vmp.requestAllocBacktraceForClass
				(null, selectedInstance);
	    return "Expecting allocation backtrace...";
	  }
	  return "Backtrace unavailable";
	}else
	  return "";
      }else{
	int pc = currentBacktrace[index];
	if (pc > 0){
	  return vmp.shortStringRepresentationForPC(pc);
	}else{
	  return "location unavailable";
	}
      }
    }
    return "";
  }

  /**
   * On a cache miss with a process that is not idle, a description request is sent and the hex id
   * is shown instead, so id 255 reads "ff (expecting description) ". The 0x200 notification later
   * fills the cache and redraws the row.
   */
  public String descriptionForInstance(int id)
  {
    Integer instanceId = new Integer(id);
    String value;

    if ((value = (String)instanceDescriptions.get(instanceId)) != null)
      return value;
    if (vmp.status() != VMProcess.STATUS_IDLE){
      vmp.requestInstanceDescription(id);
      return Integer.toHexString(id) + " (expecting description) ";
    }
    return "Description unavailable";
  }

  /**
   * The new value is saved to preferences, then the instances are requested again with the new
   * flag.
   */
  public void setDisplaySinceLastMark(boolean value)
  {
    if (value != sinceLastMark){
      sinceLastMark = value;

      Preferences preferences = ((OptIt)Application.application()).preferences();
      preferences.setDisplaysSinceLastMark(sinceLastMark);
      requestInstances();
    }
  }

  public boolean displaySinceLastMark(){ return sinceLastMark; }
  /**
   * Same idle test as requestInstances, which the change would trigger.
   */
  public boolean canChangeDisplaySinceLastMark()
  {
    if (vmp.status() != VMProcess.STATUS_IDLE)
      return true;
    return false;
  }

  public int referenceOptions(){
    return referenceOptions;
  }

  /**
   * A change is saved, then the instances are re-requested, since requestInstances is where the
   * options reach the process.
   */
  public void setReferenceOptions(int options){
    if (options != referenceOptions){
      referenceOptions = options;
      Preferences prefs = ((OptIt)Application.application()).preferences();
      prefs.setReferenceGraphOptions(referenceOptions);
      requestInstances();
    }
  }

  public String inspectorClassName()
  {
    return "intuitive.optit.profiler.InstanceDisplayInspector";
  }

  public String helpFile()
  {
    return "Chapter4.html";
  }

  /**
   * The index is into the switcher's current views, so it shifts down by one when the reduced
   * graph has been removed.
   */
  public int selectedReferenceGraphTypeIndex(){
    return retainDisplay.indexViewSelected();
  }

  public void selectReferenceGraphTypeIndex(int i)
  {
    retainDisplay.selectViewAtIndex(i);
  }
    
  // tree protocol methods

  public Object	rootObject(TreeView tv)
  {
    // Returns a placeholder string or the root node. For the outgoing and incoming trees, a null
    // root with a selected row triggers its request, and an unloaded root starts a fetch every
    // time it is asked for. The second else pairs with the outer null check. The reduced-graph
    // root is never requested here and shows "Computing reference graph..." until the 0x2000
    // answer loads it.
    if (tv == retained){
      if (retainedNodes == null)
	if (answer == null || instances.selectedRow() == -1)
	  return "No selected object";
	else{
	  requestRetainedInstances();
	  return "Expecting...";
	} else if (!retainedNodes.isLoaded())
	  ObjectFetcher.sharedInstance().fetchObject(retainedNodes, 
						     this, 
						     "moreRetainedInstanceReceived");
      return retainedNodes;
    }else if (tv == retainer){
      if (retainerNodes == null)
	if (answer == null || instances.selectedRow() == -1)
	  return "No selected object";
	else{
	  requestRetainers();
	  return "Expecting...";
	} else if (!retainerNodes.isLoaded())
	  ObjectFetcher.sharedInstance().fetchObjectsRetaining(retainerNodes, 
							       this, 
							       "moreRetainerReceived");
      return retainerNodes;
    }else{
      if (retainerGraphNode == null)
	if (answer == null || instances.selectedRow() == -1)	  
	  return "No selected object";
	else{
	  return "Expecting...";
	} 
      if (retainerGraphNode.isLoaded())
	return retainerGraphNode;
      else
	return "Computing reference graph...";
    }
  }

  /**
   * Placeholder strings are always leaves, and a node is a leaf when it has no references. In the
   * outgoing tree, an instance-variable reference opens onto its target unless the target id is 0.
   * In the incoming trees a reference takes its target node's answer.
   */
  public boolean objectIsLeaf(TreeView tv,Object o)
  {
    if (tv == retained){
      if (o instanceof String)
	return true;
      if (o instanceof ObjectNode){
	if (((ObjectNode)o).referencesCount() != 0)
	  return false;
	return true;
      }else if (o instanceof ObjectReference){
	if (((ObjectReference)o).objectNode().id() == 0)
	  return true;
	return false;
      }
      else
	return true;
    }else{
      if (o instanceof String)
	return true;
      if (o instanceof ObjectNode){
	if (((ObjectNode)o).referencesCount() != 0)
	  return false;
	return true;
      }else if (o instanceof ObjectReference){
	if (((ObjectReference)o).objectNode().id() != 0)
	  return objectIsLeaf(tv,((ObjectReference)o).objectNode());
	return true;
      } else
	return true;
    }    
  }

  /**
   * Mirrors objectIsLeaf. An outgoing reference has exactly one child, its target node, while an
   * incoming reference passes through to its target's references. Only the incoming tree fetches
   * unloaded nodes here, because the reduced graph is loaded whole by the 0x2000 branch.
   */
  public int childrenCountForObject(TreeView tv,Object o)
  {

    if (tv == retained){
      if (o instanceof String)
	return 0;
      if (o instanceof ObjectNode){
	return ((ObjectNode)o).referencesCount();
      }else if (o instanceof ObjectReference){
	if (((ObjectReference)o).objectNode().id() == 0)
	  return 0;
	return 1;
      }else
	return 0;
    }else{
      if (o instanceof String)
	return 0;
      if (o instanceof ObjectNode){
	if (tv == retainer && !((ObjectNode)o).isLoaded()){
	  ObjectFetcher.sharedInstance().fetchObjectsRetaining((ObjectNode)o,
							       this, 
							       "moreRetainerReceived");
	}
	return ((ObjectNode)o).referencesCount();
      }else if (o instanceof ObjectReference){
	if (((ObjectReference)o).objectNode().id() != 0)
	  return childrenCountForObject(tv,((ObjectReference)o).objectNode());
	return 0;
      }else 
	return 0;
    }
  }

  /**
   * For an outgoing reference the index is ignored and the target node is returned. Null comes
   * back for strings and id-0 references, whose child count is 0.
   */
  public Object childAtIndex(TreeView tv,Object o,int index)
  {
    if (tv == retained){
      if (o instanceof ObjectNode){
	if (!((ObjectNode)o).isLoaded()){
	  ObjectFetcher.sharedInstance().fetchObject((ObjectNode)o, 
						     this, 
						     "moreRetainedInstanceReceived");
	}
	return ((ObjectNode)o).referenceAtIndex(index);
      }else if (o instanceof ObjectReference){
	return ((ObjectReference)o).objectNode();
      }
    }else{
      if (o instanceof ObjectNode){
	if (tv == retainer && !((ObjectNode)o).isLoaded()){
	  ObjectFetcher.sharedInstance().fetchObjectsRetaining((ObjectNode)o, 
							       this, 
							       "moreRetainerReceived");
	}
	return ((ObjectNode)o).referenceAtIndex(index);
      }else if (o instanceof ObjectReference){
	if (((ObjectReference)o).objectNode().id() != 0)
	  return childAtIndex(tv,((ObjectReference)o).objectNode(),index);
      } 
    }
    return null;
  }

  /**
   * The outgoing tree uses the instance icon for nodes and the ivar icon for references, and
   * starts fetching unloaded targets so they are ready to expand. In the incoming trees a cycle
   * icon wins. Otherwise an open non-leaf gets the retainer icon and everything else the end icon.
   */
  public Image imageForObject(TreeView tv,Object o)
  {
    if (tv == retained){
      if (o instanceof ObjectNode){
	if (!((ObjectNode)o).isLoaded()){
	  ObjectFetcher.sharedInstance().fetchObject((ObjectNode)o, 
						     this, 
						     "moreRetainedInstanceReceived");
	}
	return instanceImage;
      }else if (o instanceof ObjectReference){
	if (!((ObjectReference)o).objectNode().isLoaded()){
	  ObjectFetcher.sharedInstance().fetchObject(((ObjectReference)o).objectNode(), 
						     this, 
						     "moreRetainedInstanceReceived");
	}
	return ivarImage;
      }
      return instanceImage;
    } else {
      ObjectNode node = null;
      if (o instanceof ObjectNode) {
	node = (ObjectNode)o;
	if (tv == retainer && !node.isLoaded()){
	  ObjectFetcher.sharedInstance().fetchObjectsRetaining((ObjectNode)o, 
							       this, 
							       "moreRetainerReceived");
	}
      }
      if (o instanceof ObjectReference) {
	node = ((ObjectReference)o).objectNode();
	if (tv == retainer && !node.isLoaded()){
	  ObjectFetcher.sharedInstance().fetchObjectsRetaining(node, 
							       this, 
							       "moreRetainerReceived");
	}
      }
      if (node != null && node.isCycle()){
	return cycleImage;
      }
      if (objectIsLeaf(tv,o) == false && tv.nodeIsOpen(o)){
	return retainerImage;
      }else{
	return retainerEndImage;
      }
    }
  }

  /* ExportDataSource methods */

  public int dataKindCount()
  {
    // Three export kinds exist only while an instance is selected: the list, its references and
    // its backtrace. Otherwise only the list can be exported.
    if (selectedInstance != -1)
      return 3;
    return 1;
  }

  /**
   * The label of kind 1 follows which tree is showing: outgoing variables, or an incoming
   * reference graph.
   */
  public String labelForDataKindAtIndex(int index)
  {
    String answer;
   
    switch(index){
    case 0: 
      answer = "All instances";
      break;
    case 1: 
      if (retained.isInViewHierarchy()){
	answer = "Selected instance variables";
      }else{
	answer = "Selected instance reference graph";
      }
      break;
    case 2: 
      answer =  "Selected instance allocation backtrace";
      break;
    default:
      answer = "";
    }
    return answer;
  }

  public String titleForDataKindAtIndex(int index){
    String answer;
   
    switch(index){
    case 0: 
      // Each title ends with the process's description text.
      answer = "Description of " + ProfilerProcess.printableClassName(className) + " instances. " + 
	vmp.description();
      break;
    case 1: 

      if (retained.isInViewHierarchy()){
	answer = cleanString(descriptionForInstance(selectedInstance)) + 
	  " references. " + vmp.description();

      }else{
	answer = "References to " + cleanString(descriptionForInstance(selectedInstance)) + 
	  ". " + vmp.description();
      }
      break;
    case 2: 
      answer = cleanString(descriptionForInstance(selectedInstance)) + 
	" allocation backtrace. " + vmp.description();
      break;
    default:
      answer = "";
    }
    return answer;
  }

  public DataExtracter extracterForDataKindAtIndex(int index)
  {
    // Export kind to extracter code: 0→0, 1→2 when the outgoing tree is showing and 1 otherwise,
    // 2→3. These are the same codes the find methods use for the instance list, incoming trees,
    // outgoing tree and backtrace list.
    switch(index){
    case 0: return new InstanceDisplayExtracter(this,index);
    case 1: 
      if (retained.isInViewHierarchy()){
	return new InstanceDisplayExtracter(this,2);
      }else{
	return new InstanceDisplayExtracter(this,1);
      }
    case 2: return new InstanceDisplayExtracter(this,3);
    }
    return null;
  }

  public void exportData()
  {
    ExportPanel.sharedInstance().show(this);
  }

  /* TableViewObserver methods */
  public boolean tableViewWillStartFind(TableView tableView)
  {
    // The extracter is created once and reused while prepareData returns false. Once it returns
    // true it is dropped and the table is redrawn. Code 0 covers the instance table and code 3 any
    // other table, the backtrace list.
    if (findExtracter == null){
      if (tableView == instances.tableView()) 
	findExtracter = new InstanceDisplayExtracter(this,0);
      else
	findExtracter = new InstanceDisplayExtracter(this,3);
    }

    boolean answer = findExtracter.prepareData();

    if (answer){
      findExtracter = null;
      tableView.setDirty(true);
    }
    return answer;
  }

  public boolean treeWillStartFind(TreeView treeView)
  {
    // Same reuse rule as tableViewWillStartFind, with code 1 for both incoming trees and code 2
    // for the outgoing tree.
    if (findExtracter == null){
      if (treeView == retainer || treeView == retainerGraph)
	findExtracter = new InstanceDisplayExtracter(this,1);
      else
	findExtracter = new InstanceDisplayExtracter(this,2);
    }
    
    boolean answer = findExtracter.prepareData();

    if (answer){
      findExtracter = null;
      treeView.setDirty(true);
    }
    return answer;
  }

  /**
   * Nothing needs to happen on open or close, because the data-source methods fetch unloaded nodes
   * when the tree asks for them.
   */
  public void treeOpeningNode(TreeView treeView,Object node){}
  public void treeClosingNode(TreeView treeView,Object node){}
}
