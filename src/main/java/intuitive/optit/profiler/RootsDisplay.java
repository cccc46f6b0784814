/*
 * Shows the VM's object reference graph as a lazily loaded tree above a list of the selected
 * instance's allocation backtrace. The tree pulls children through the TreeViewDataSource methods.
 * Unloaded roots or nodes make this class ask the profiler process or the shared ObjectFetcher for
 * data. The answers arrive later in computeVMProcessNotification or moreRetainedInstanceReceived,
 * which refresh the views. Instance descriptions are cached by id, and a roots request is not
 * resent while one is outstanding. Selecting a tree node clears and re-requests the backtrace,
 * which drives the shared SourceWindow. reload throws all this state away and starts over.
 */
package intuitive.optit.profiler;

import intuitive.msg.AllocBacktraceAnswer;
import intuitive.msg.InstanceDescriptionAnswer;
import intuitive.msg.ObjectNode;
import intuitive.msg.ObjectReference;
import intuitive.msg.RootReference;
import intuitive.msg.RootsAnswer;
import intuitive.optit.BrowserView;
import intuitive.optit.DataExtracter;
import intuitive.optit.ExportDataSource;
import intuitive.optit.ExportPanel;
import intuitive.optit.ListDisplay;
import intuitive.optit.ListDisplayDataSource;
import intuitive.optit.OptIt;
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
import netscape.application.Color;
import netscape.application.Image;
import netscape.application.ScrollGroup;
import netscape.application.Size;

/* RootsDisplay is a view providing browser access to object reference graphs.
 * Object references are based on roots, e.g. stack temps, vm internals etc.
 */
public class RootsDisplay           extends BrowserView                 implements      VMProcessObserver,  ListDisplayDataSource,   TreeViewDataSource,
                                               TreeViewObserver,   ExportDataSource,   SourceWindowObserver,   TableViewObserver
{
    SplitView               splitView;
    
    ScrollGroup		treeScrollGroup;
    TreeView		treeView;

    ListDisplay 	bt;	// allocation stack trace
    
    ProfilerProcess						vmp;
    
    /**
     * Cleared on the first didBecomeVisible, when vmp is looked up and observed. Until then
     * requestRoots does nothing, because vmp is still null.
     */
    boolean				firstVisible		=	true;
    /**
     * Maps Integer instance ids to description strings from the VM. It is filled by
     * computeVMProcessNotification, read by descriptionForInstance and emptied by reload.
     */
    Hashtable			instanceDescriptions	= new Hashtable();
    

    /**
     * Program counters of the selected instance's allocation frames. It is null while a backtrace
     * is awaited, and a one-element array holding -1 when the VM returned no frames.
     */
    int[]				currentBacktrace;
    
    /**
     * Id of the instance whose backtrace is listed, or -1 for none. A reference to id 0 or -1
     * never becomes the selection.
     */
    int					selectedInstance		= -1;
    public static final int        ROOT_NODE_ID    = -1;
    /**
     * Top of the tree. reload replaces it, and the roots answer loads its contents.
     */
    RootReference       root;
    /**
     * True from sending a roots request until its answer is processed, so the repeated child-count
     * queries from the tree do not resend it.
     */
    boolean				expectingRoots;
    
    /**
     * Passed unchanged to the VM with each roots request and saved to preferences when changed.
     */
    int referenceOptions;

    /* Read options from preferences
	 */
    void    initFromPreferences(){
        referenceOptions    = ((OptIt) Application.application()).preferences().referenceGraphOptions();
    }

// Images
    static Image		instanceImage	= OptIt.loadBitmap("instance");
    static Image		ivarImage		= OptIt.loadBitmap("ivar");
    static Image		retainerImage	= OptIt.loadBitmap("Retainer");
    static Image		retainerEndImage= OptIt.loadBitmap("RetainerEnd");
    static Image        rootImage       = OptIt.loadBitmap("root");
    
    /**
     * Kept between find calls until its prepareData reports that new data was loaded.
     */
    DataExtracter		findExtracter;
	
    public RootsDisplay()	{
        this(0,0,0,0);
    }
    
    public RootsDisplay(int x,int y,int w,int h){
        super(x,y,w,h);
        initFromPreferences();
        // Placeholder root shown as "RootRoot" until the roots answer arrives.
        root                    = new RootReference("RootRoot");
// ---------------------------------------------------------------
// Top level split view
        splitView = new SplitView(0,0,0,0);
        splitView.setArchiveRatioWithString("RootsDisplay.mainSplitView");
        addSubview(splitView);

//------------------------------
// Top
        treeView = new TreeView();
        
        treeView.setShouldDisplayRoot(true);
        treeView.setComputesWidthLazy(true);
        treeView.setDataSource(this);
        treeView.setRenderer(new RootsRenderer());
        // One RootsRenderer supplies the tree's drawing, string conversion and sizing; it needs
        // this display to look up instance descriptions.
        treeView.setObjectToStringConverter((ObjectToStringConverter)(treeView.renderer()));
        ((RootsRenderer) treeView.renderer()).setRootsDisplay(this);
        treeView.setSizer((Sizer)(treeView.renderer()));
        // Every row's image slot takes its size from the retainer bitmap.
        treeView.setImageSize(new Size(retainerImage.width(),retainerImage.height()));
        treeView.setLineHeight(18);
        treeView.setIndentation(15);
        treeView.setObserver(this);
        treeView.setTarget(this);
        treeView.setDoubleCommand("showSourceWindow");


        treeScrollGroup	= new ScrollGroup();
        treeScrollGroup.setVertScrollBarDisplay(1);
        treeScrollGroup.setHorizScrollBarDisplay(2);
        treeScrollGroup.setBackgroundColor(Color.white);

        treeScrollGroup.setContentView(treeView);	// treeView is document view
	treeScrollGroup.scrollView().setBuffered(true);
        splitView.setTopView(treeScrollGroup);
     
//------------------------------
// Bottom:Allocation stack backtrace
        bt  = new ListDisplay();
        bt.setDataSource(this);
        bt.setTarget(this);
        // Selecting a backtrace row updates the source window, and double-clicking opens it.
        bt.setCommand("backtraceSelectionChanged");
        bt.setDoubleClickCommand("showSourceWindow");
        bt.setTitle("Allocated at");
        // Lets tableViewWillStartFind prepare data before a find runs in the backtrace list.
        bt.tableView().setTableViewObserver(this);
        
        splitView.setBottomView(bt);
        
        // Until roots are requested, the tree shows only the root row.
        treeView.treeChanged();
// Layout now
        layout();
    }
    
    public int referenceOptions(){
        return referenceOptions;
    }

    public void setReferenceOptions(int options) {
        // A changed value is saved and the whole graph reloaded, because the current tree was
        // computed with the old options; an equal value does nothing.
        if(options != referenceOptions) {
            referenceOptions = options;
// Save options to prefs
            ((OptIt) Application.application()).preferences().setReferenceGraphOptions(referenceOptions);
            reload();
        }
    }

 // Inspector for selected node
    public String inspectorClassName(){
        return "intuitive.optit.profiler.RootsDisplayInspector";
    }
    
    public String helpFile()	{
        return "Chapter4.html";
    }
    
    public void didSizeBy(int dw,int dh){
        super.didSizeBy(dw,dh);
        layout();
        setDirty(true);
    }
        
    public void didBecomeVisible(){
        // Re-read on every showing, so option changes saved in preferences apply to the next roots
        // request.
        referenceOptions    = ((OptIt) Application.application()).preferences().referenceGraphOptions();

        // The process observer is registered only on the first showing; dispose removes it.
        if(firstVisible)	{
            vmp	= (ProfilerProcess)(((OptIt)Application.application()).VMProcess());
            vmp.addObserver(this);
            firstVisible		= false;
        }

        ((OptIt) Application.application()).setBrowserTitle("Object graph");
    // Allocation backtrace requirements		
            SourceWindow.sharedInstance().addObserver(this);

    // Reload unless status is 0
        if(vmp.status() != VMProcess.STATUS_IDLE)	{
            // While the VM is not idle, each showing rebuilds the graph from scratch. The
            // source-window observer added above stays registered only until willBecomeHidden.
            reload();
        }
        treeView.setFocusedView();
    }

    public void willBecomeHidden(){
        SourceWindow.sharedInstance().removeObserver(this);
    }
    
    public void dispose(){
        vmp.removeObserver(this);
        super.dispose();
    }
    
    public void sourceWindowDidShow(){
        // Once the source window opens, it shows the currently selected backtrace row.
        backtraceSelectionChanged();
    }
    
    public void layout() {
        splitView.setBounds(localBounds());
        setDirty(true);
    }
    
    public void initWithState(Object userState) {
    }
    
    public	boolean		isRealTime(){return false;}
    public long			VMProcessNotificationInterest()	{
        // Aspect mask this view subscribes to; computeVMProcessNotification tests single bits of
        // the aspect it receives.
        return 262816L;
    }
    
    public void 		computeVMProcessNotification(VMProcess notifier, long aspect,Object anObject){
        long    		aMask		= 128;
        RootsAnswer		rootsAnswer;
        
        // The bits are tested in this order, and only the first one set is handled in each call.
        if((aspect & aMask)	>0 )	{
            bt.setDirty(true);
            backtraceSelectionChanged();
        }
        // Instance descriptions
        else if((aspect & 0x200L)>0) {
            InstanceDescriptionAnswer	answer		= (InstanceDescriptionAnswer) anObject;
            int							c			= answer.instanceCount();
            Integer						i;
            
            // One answer can carry several descriptions. After caching them, the tree is resized
            // because row text widths change.
            for(int j=0;j<c;j++)	{
                i	= new Integer(answer.instanceAtIndex(j));
                instanceDescriptions.put(i,answer.descriptionForInstanceAtIndex(j));
            }
            
            treeView.sizeToMinSize();
            treeView.setDirty(true);
        }
        // Allocation backtrace
        else if((aspect & 0x20L)>0)  	{
            AllocBacktraceAnswer		bta		=	(AllocBacktraceAnswer)anObject;
            
            // An empty backtrace is stored as a single -1 frame. The list then shows one "location
            // unavailable" row, and backtraceSelectionChanged clears the source window.
            if(bta.frameCount()>0) {
                int						c;
                currentBacktrace = new int[bta.frameCount()];
                c=bta.frameCount();
                for(int i=0;i<c;i++) {
                    currentBacktrace[i] = bta.frameAtIndex(i);
                }
            }
            else {
                currentBacktrace = new int[1];
                currentBacktrace[0]=-1;
            }
            bt.dataChanged();
            // Selects the top frame so the source window follows the new backtrace straight away.
            bt.selectRow(0);
            backtraceSelectionChanged();
        }
        // Roots
        else if((aspect & 0x40000L)==262144L)  {
            rootsAnswer        = (RootsAnswer) anObject;

            // The roots are copied into the existing root object and sorted. The placeholder root
            // row is then hidden, so the roots appear at the top level.
            root.loadWithNodeContents(rootsAnswer.rootReference());
            root.sort();
            
            expectingRoots  = false;
            
            treeView.setShouldDisplayRoot(false);
            treeView.treeStructureChanged();
            treeView.sizeToMinSize();
            treeView.setDirty(true);
        }
    }

// Send VM request for computed roots
    public void requestRoots()  {
        // Needs a prior showing (vmp set), a non-idle VM and no outstanding request. While
        // waiting, the root row is shown again.
        if(!firstVisible && vmp.status() != VMProcess.STATUS_IDLE && !expectingRoots)	{
         // Only request roots if we dont have them
            vmp.setReferenceGraphOptions(referenceOptions);
            expectingRoots  = true;
            treeView.setShouldDisplayRoot(true);
            treeView.treeChanged();
            
            vmp.requestRoots();
        }
    }
   
    public void requestObjectNodeInfo(ObjectNode o){
        /* Ask the fetcher to load this node;
		* moreRetainedInstanceReceived is performed when it arrives
		*/
        ObjectFetcher.sharedInstance().fetchObject(o,this,"moreRetainedInstanceReceived");
    }
    
/* Mark cycles and refresh the tree once more nodes have been fetched
 */
    void moreRetainedInstanceReceived(){
        // A fetch that completes after the view has left the hierarchy is ignored. Otherwise
        // cycles are marked across the grown graph before the tree redraws.
        if(isInViewHierarchy())	{
            root.markCycles();
            treeView.treeChanged();
        }
    }
    
    public void reload(){
    // release first
        if(vmp!=null)	{
            // Returned instances are released before the root is replaced. Every cache and view is
            // then emptied, and roots are requested last, so the answer fills the new root.
            vmp.releaseReturnedInstances();	
        }
        root        = new RootReference("RootRoot");
        expectingRoots  = false;
    
        instanceDescriptions.clear();
        treeView.treeStructureChanged();
        bt.dataChanged();
        // Deselecting the row makes backtraceSelectionChanged clear a visible source window.
        bt.selectRow(-1);
        backtraceSelectionChanged();

        requestRoots();

    }
    
    public boolean canPerformCommand(String command)   {
        /* Reload and export are disabled while status is 0
		*/
        if(command.equals("reload"))  {
            if(vmp.status() == VMProcess.STATUS_IDLE)	{
                return false;
            }
            // Used by the framework to enable menu and toolbar commands. Reload and export need a
            // non-idle VM, and expand and collapse defer to the tree's selection.
            return true;
        }
        if(command.equals("exportData"))  {
            if(vmp.status() == VMProcess.STATUS_IDLE)	{
                return false;
            }
            return true;
        }
        if(command.equals("expandItem"))	{
            return treeView.canExpandSelectedItem();
        }
        if(command.equals("collapseItem"))	{
            return treeView.canCollapseSelectedItem();
        }
        return super.canPerformCommand(command);
    }

    public void performCommand(String command,Object anObject){
        // Dispatches command names from the tree, the list and the ObjectFetcher callback; any
        // other name goes to BrowserView.
        if(command.equals("moreRetainedInstanceReceived")){
            moreRetainedInstanceReceived();
        }	
        else if(command.equals("showSourceWindow")) {
            showSourceWindow();
        }	
        else if(command.equals("backtraceSelectionChanged")) {
            backtraceSelectionChanged();
        }	
        else if(command.equals("exportData"))	{
            exportData();
        }		
        else if(command.equals("expandItem"))	{
            expandItem();
        }		
        else if(command.equals("collapseItem"))	{
            collapseItem();
        }		
        else	{
            super.performCommand(command,anObject);
        }
    }
    
    public String toolBar() {
        return "memoryToolBar";
    }
    
    public void    expandItem(){
        treeView.expandSelectedItem(true);
    }
    
    public void    collapseItem(){
        treeView.collapseSelectedItem(true);
    }
    
    public void    showSourceWindow(){
        SourceWindow.sharedInstance().show();
    }
    
    public void    backtraceSelectionChanged(){
        SourceWindow            sw        =    SourceWindow.sharedInstance();
        
        // Nothing happens while the source window is hidden.
        if(sw.isVisible()) {
            // Source is shown only for a selected row of a real backtrace. With no row selected,
            // or a null, empty or -1 backtrace, the window is cleared.
            if( (bt.selectedRow() != -1) && (currentBacktrace != null) && (currentBacktrace.length > 0) && (currentBacktrace[0] != -1 )) {
                int 		x	=	bt.selectedRow();
                int        	pc  =   currentBacktrace[x];
    
                // The pc must be positive and known to the process. Otherwise the window shows an
                // expecting message while the VM runs, or is cleared when the VM is idle.
                if(pc > 0 && vmp.hasDescriptionForPC(pc))   {
                    String	className	= vmp.classNameForPC(pc);
                    String	sourceFile  = vmp.sourceFileForPC(pc);
                    int     lineNumber  = vmp.lineNumberForPC(pc);
    
                // Got all required info for a link?
                    if((sourceFile == null) || (className == null) || (lineNumber == -1)){
                        sw.displaySourceMissingMessage(className);
                    }
                    else	{
                        sw.displaySourceCodeForLine(className,sourceFile,lineNumber);
                    }
                    return;
                }
                else	{
	                if(vmp.status() != VMProcess.STATUS_IDLE) {
	                    sw.displayExpectingMessage();
	                }
	                else	{
    	                sw.clearDisplay();
        	        }
                }
            }
            else	{
                sw.clearDisplay();
            }
        }
    }
    
    //---------------------------------------------------------------------------------------------------
    /* Util: replace characters outside printable ASCII with spaces
     */
    String cleanString(String str)	{
        int			l;
        boolean		needsTranslation	= false;
        char[]      chars;
        
        chars = new char[str.length()];
        str.getChars(0, chars.length, chars, 0);
        l	= chars.length;
        
        for(int i=0;i < l;i++)	{
            if(chars[i] < 32 || chars[i] > 126)	{
                needsTranslation	= true;
                chars[i]	= 32;
            }
        }
        // For example "a\tb" becomes "a b". When no character needs replacing, the same string
        // object is returned without copying.
        if(needsTranslation)
            return new String(chars);
        return str;
    }
    
 /* Return the description of the instance at this id.
  If we dont have it then fetch it and tell the caller we're fetching it.
  The description eventually arrives via computeVMProcessNotification
  */
    public	String		descriptionForInstance(int desc){
        String	str;
        
        Integer	i			= new Integer(desc);
        
        if( (str = (String)instanceDescriptions.get(i)) != null)
            return str;
        else  {
            // Until the answer fills instanceDescriptions through computeVMProcessNotification,
            // the hex id is shown, e.g. id 255 gives "ff (expecting description) ". Each call made
            // before the answer arrives sends another request.
            if(vmp.status() != VMProcess.STATUS_IDLE)	{
                vmp.requestInstanceDescription(desc);
                return new StringBuffer().append(Integer.toHexString(desc)).append(" (expecting description) ").toString();
            }
            else  {
                return "Description unavailable";
            }
        }
    }
    
    public int stringCount(ListDisplay aListDisplay){
        if(aListDisplay == bt) {
            // While a backtrace is awaited, one placeholder row is shown; with no selected
            // instance the list is empty.
            if(currentBacktrace == null && selectedInstance != -1)	{
                return 1;	// for an expecting string
            }
            else if(selectedInstance != -1) {
                return currentBacktrace.length;
            }
            else	{
                return 0;
            }
        }
        else	{
            return 0;
        }
    }
    
    public String stringAtIndex(ListDisplay aListDisplay,int index){
        if(aListDisplay == bt) {
            if(currentBacktrace == null) {
            //-------------------------------------------------------
            // Waiting for stack trace
                if(selectedInstance != -1)	{
                    // Asking for the placeholder row's text is what sends the backtrace request;
                    // its answer replaces currentBacktrace.
                    if(vmp.status() != VMProcess.STATUS_IDLE)	{
                        vmp.requestAllocBacktraceForClass(null,selectedInstance);
                        return "Expecting allocation backtrace...";
                    }
                    else  {
                        return "Backtrace unavailable";
                    }
                }
            //-------------------------------------------------------
            // No instance selected yet
                else	{
                    return "";
                }
            }
            int pc = currentBacktrace[index];
            // A pc of 0 or -1, including the single -1 stored for an empty backtrace, shows
            // "location unavailable".
            if(pc > 0) {
                return vmp.shortStringRepresentationForPC(pc);
            } else {
                return "location unavailable";
            }
        }
        else	{
            return "";
        }
    }
    
    public void        selectionDidChange(TreeView tree){
        Object    anObject	= tree.selectedPath().lastElement();

        // Nodes select their id. References select their target's id unless the target is null, 0
        // or -1. Anything else, such as a root, clears the selection.
        if(anObject instanceof ObjectNode)    {
            // Instance
            setSelectedInstance(((ObjectNode)anObject).id());
        }
        else if(anObject instanceof ObjectReference)    {
            //  Instance
            if(((ObjectReference)anObject).objectNode() != null && ((ObjectReference)anObject).objectNode().id()!=0 &&
			   ((ObjectReference)anObject).objectNode().id() != -1)    {
                setSelectedInstance(((ObjectReference)anObject).objectNode().id());
            }
            else    {
                setSelectedInstance(-1);
            }
        }
        else    {
            setSelectedInstance(-1);
        }
    }
    
    public void            setSelectedInstance(int instance){
        // Selecting the same instance again keeps the current backtrace rather than requesting it
        // anew.
        if(instance != selectedInstance)	{
            selectedInstance    = instance;
            requestAllocBacktrace();
        }
    }
	
    public	void	requestAllocBacktrace(){
        // Nulling the backtrace makes the list show its expecting row, whose text lookup sends the
        // new request. Deselecting the row clears the source window.
        currentBacktrace = null;
        bt.dataChanged();
        bt.selectRow(-1);
        backtraceSelectionChanged();
    }
    
// Return VM ROOT ...
    public    Object    rootObject(TreeView sender)    {
        return root;
    }
    
    /**
     * Roots and nodes are leaves only when they have no references. A reference is a leaf only
     * when it points at id 0, and anything unrecognised counts as a leaf.
     */
    public boolean    objectIsLeaf(TreeView sender, Object obj)    {
        if(obj instanceof String)    {
                return true;
        }
        else if(obj instanceof RootReference)    {
            if(((RootReference) obj).referencesCount() != 0 )    {
                return false;
            }
            else
                return true;
        }
        else if(obj instanceof ObjectNode)    {
            if(((ObjectNode) obj).referencesCount()!=0)    {
                return false;
            }
            else
                return true;
        }
        else if(obj instanceof ObjectReference)    {
            if(((ObjectReference) obj).objectNode().id()==0 )    {
                return true;
            }
            else
                return false;
        }
        return true;
    }
    
    public int        childrenCountForObject(TreeView sender, Object obj)    {
        ObjectNode        node	;
        
        if(obj == root)	{
            // Asking for the root's child count is what triggers the first roots request. The
            // count returned reflects whatever is loaded so far.
            if(!root.isLoaded())	{
                requestRoots();
            }
 			return root.referencesCount();
        }
        else if(obj instanceof String )  {
            return 0;
        }
        else if(obj instanceof RootReference )  {
            return ((RootReference) obj).referencesCount();
        }
        else if(obj instanceof ObjectReference)    {
            // A reference has exactly one child, its target node, unless the target has id 0.
            if(((ObjectReference) obj).objectNode().id()==0)	{
                return 0;
            }
            return 1;
        }
        else if(obj instanceof ObjectNode)    {
            node    = (ObjectNode)obj;
            // An unloaded node reports its current count and asks the fetcher to load it; the
            // fetcher's callback later refreshes the tree.
            if(!((ObjectNode) obj).isLoaded())	{
                requestObjectNodeInfo(node);
            }
            return node.referencesCount();
        }
        return 0;
    }
    
    public Object    childAtIndex(TreeView sender, Object obj, int index)    {
        if(obj instanceof RootReference)    {
            return ((RootReference) obj).referenceAtIndex(index);
        }
        else if(obj instanceof ObjectReference)    {
            // returns the Object referenced by the objectNode data object
            return ((ObjectReference) obj).objectNode();
        }
        else if(obj instanceof ObjectNode)    {
            if(!((ObjectNode) obj).isLoaded())	{
                requestObjectNodeInfo((ObjectNode)obj);
            }
            // Returns the reference at this index even when the node is still loading.
            return ((ObjectNode) obj).referenceAtIndex(index);
        }
        return null;
    }

    public	Image	imageForObject(TreeView sender, Object obj)    {
        if(obj instanceof RootReference) {
                return rootImage;
        }
        else if(obj instanceof ObjectNode) {
            if(!((ObjectNode) obj).isLoaded())	{
                // Drawing an unloaded node's image also starts its fetch, so visible nodes load
                // without being expanded.
                requestObjectNodeInfo((ObjectNode)obj);
            }
            return instanceImage;
        }
        else if(obj instanceof ObjectReference)    {
            return ivarImage;
        }
        return instanceImage;
    }

    /* BrowserView
	 */    
    public  int     dataKindCount()	{
        // The backtrace kind is offered only while an instance is selected.
        if(selectedInstance != -1)	return 2;
        return 1;
    }
        public	String	labelForDataKindAtIndex(int index){
        switch(index)	{
            case 0: return "Reference graph";
	case 1: return "Selected instance allocation backtrace";
        }
        return "";
    }

    public	String	titleForDataKindAtIndex(int index){
        switch(index)	{
            case 0: return "Reference graph";
            // For example: the cleaned instance description, then " allocation backtrace. ", then
            // the process description.
            case 1: return new StringBuffer().append(cleanString(descriptionForInstance(selectedInstance))).append(" allocation backtrace. ").append(vmp.description()).toString();
        }
        return "";
    }
    
    public	DataExtracter	extracterForDataKindAtIndex(int index){
        switch(index)	{
            // Both kinds use one extracter class, which is told the kind by its index.
            case 0: return new RootsDisplayExtracter(this,index);
            case 1: return new RootsDisplayExtracter(this,index);
        }
        return null;
    }
    
    /** Opens the export panel for this view
	*/
    public void exportData()    {
        ExportPanel.sharedInstance().show(this);
    }
    
    /* Prepare finds the target data and loads it into the target view.
	 * It returns 'true' if it has loaded new information.
	 */
    
    
    public boolean tableViewWillStartFind(TableView sender){
        boolean ret	= false;
        // Here we set up the tableview with a new data source
            if(findExtracter == null)	{
            // A new extracter is made only when none is pending. Once prepareData reports new
            // data, it is dropped so the next find starts fresh, and the sender is marked for
            // redraw.
            findExtracter	= new RootsDisplayExtracter(this,1);
        }
        ret = findExtracter.prepareData();
        if(ret)	{
            findExtracter = null;
            sender.setDirty(true);
        }
        return ret;
    }
    
    public boolean treeWillStartFind(TreeView sender){
        boolean ret	= false;
        // Here we set up the treeview with a new data source
            if(findExtracter == null)	{
            // Kind 0 extracts the reference graph. findExtracter is shared with
            // tableViewWillStartFind, so whichever extracter is still pending gets reused.
            findExtracter	= new RootsDisplayExtracter(this,0);
        }
        ret = findExtracter.prepareData();
        if(ret)	{
            findExtracter = null;
            sender.setDirty(true);
        }
        return ret;
    }

// Not used
    public	void	treeOpeningNode(TreeView sender,Object obj) {;}
    public	void	treeClosingNode(TreeView sender,Object obj) {;}

}
