/*
 * Shows the file system as an expandable tree inside a scroll view. When the only volume is "/",
 * that volume is the root; otherwise a "My computer" root holds the drives. A TreeView asks a
 * DirectoryBrowserCache for nodes, and the cache asks this class, which lists child paths through
 * Native, keeps those the filter accepts and sorts them. Nodes below the drive level are full path
 * strings. Selection changes are forwarded to the target as the command string, and
 * setSelectedPath and selectedPath translate between text paths and tree selections.
 */
package intuitive.optit;

import intuitive.table.Sizer;
import intuitive.table.TreeView;
import intuitive.table.TreeViewDataSource;
import intuitive.table.TreeViewObserver;

import java.io.File;

import netscape.application.Bitmap;
import netscape.application.Color;
import netscape.application.Image;
import netscape.application.ScrollGroup;
import netscape.application.Size;
import netscape.application.Target;
import netscape.util.Sort;
import netscape.util.Vector;

public class DirectoryBrowser extends ScrollGroup implements TreeViewDataSource, TreeViewObserver, DirectoryBrowserFilter {
    /**
     * Decides which listed entries appear and supplies icons for paths. When no filter is given,
     * the browser itself is used, which keeps directories only and adds no icons.
     */
    DirectoryBrowserFilter filter;
    TreeView treeView;
    DirectoryBrowserCache cache;
    Bitmap computer, drive, directory;
    Volume[] availableDrives;
    Target target;
    String command;
    /**
     * Path and sorted result of the most recent children call, so repeated requests for the same
     * path reuse the result without listing the directory again.
     */
    String childrenCacheString;
    String [] childrenCache;
    /**
     * Label of the drive-list root, also returned by selectedPath when that root is selected.
     */
    public static final String ALL_DRIVES = "My computer";

    public DirectoryBrowser(DirectoryBrowserFilter filter) {
        this(0,0,0,0, filter);
    }

    public DirectoryBrowser() {
        this(0,0,0,0);
    }

    public DirectoryBrowser(int x, int y, int width, int height) {
        this(x,y,width,height, null);
    }

    public DirectoryBrowser(int x, int y, int width, int height, DirectoryBrowserFilter filter) {
        super(x,y,width,height);
        // Each drive name from Native becomes a Volume, which serves as a tree node and, through
        // toString, as its own path.
        String [] drives = Native.availableDrives();
        availableDrives = new Volume[drives.length];
        for (int i=0;i<drives.length;i++)
            availableDrives[i] = new Volume(drives[i]);
        if (filter == null) filter = this;
        setFilter(filter);
        computer = OptIt.loadBitmap("computer");
        drive = OptIt.loadBitmap("drive");
        directory = OptIt.loadBitmap("directory");
        treeView = new TreeView();
        treeView.setShouldAvoidCallingObjectIsLeaf(true);
        treeView.setHasSlowDataSource(true);
        cache = new DirectoryBrowserCache();
        // Requests go from the TreeView to the cache and then to this object, so each node's
        // children are fetched from here once per cache lifetime.
        cache.setDataSource(this);
        treeView.setDataSource(cache);
        treeView.setObserver(this);
        treeView.setRenderer(new DirectoryRenderer());
        // The renderer also acts as the sizer, so it must implement Sizer for this cast to
        // succeed.
        treeView.setSizer((Sizer)treeView.renderer());
        treeView.setImageSize(new Size(computer.width(), computer.height()));
        treeView.setLineHeight(18);
        treeView.setIndentation(15);
        setVertScrollBarDisplay(1);
        setHorizScrollBarDisplay(2);
        setBackgroundColor(Color.white);
        scrollView().setBuffered(true);
        setContentView(treeView);
        // Called last, so the tree loads its root only after the data source, renderer and sizes
        // are set.
        treeView.treeStructureChanged();
    }

    public void setFilter(DirectoryBrowserFilter filter) {
        this.filter = filter;
    }

    public DirectoryBrowserFilter filter() {
        return filter;
    }

    public Image imageForFile(String path, boolean selected) {
        return null;
    }

    public boolean shouldDisplayFile(String path) {
        return Native.pathIsDirectory(path);
    }

    /**
     * Returns full child paths: each name from Native.listDirectory is joined to the parent, kept
     * only if the filter accepts it, and the result is sorted. A null listing yields an empty
     * array.
     */
    String[] children(String givenPath) {
        if (childrenCacheString != null && childrenCacheString.equals(givenPath))
            return childrenCache;
        Vector elements = new Vector();
        String [] defaultElements = Native.listDirectory(givenPath);
        if (defaultElements != null) {
        for (int i=0,edc=defaultElements.length;i<edc;i++) {
            String s;
            // On a Unix-style system, "/" plus "usr" gives "/usr" without a doubled separator, and
            // "/home" plus "usr" gives "/home/usr". Elsewhere the separator is always added.
            if (unixStyleFileSystem()) {
                if (!givenPath.endsWith("/"))
                    s = new StringBuffer(String.valueOf(givenPath)).append(File.separator).append(defaultElements[i]).toString();
                else
                    s = new StringBuffer(String.valueOf(givenPath)).append(defaultElements[i]).toString();
            } else {
                s = new StringBuffer(String.valueOf(givenPath)).append(File.separator).append(defaultElements[i]).toString();
            }
            if (filter.shouldDisplayFile(s)) {
                elements.addElement(s);
            }
        }
        }
        String[] objects = new String[elements.count()];
        for (int i=0,ec=elements.count();i<ec;i++)
            objects[i] = (String)elements.elementAt(i);
        Sort.sortStrings(objects,0,objects.length,true,true);
        childrenCacheString = givenPath;
        childrenCache = objects;
        return objects;
    }

    // A single root volume "/" means a Unix-like file system without drive letters
    boolean unixStyleFileSystem() {
        if (availableDrives.length == 1 && availableDrives[0].equals("/"))
            return true;
        return false;
    }

    /**
     * The root must match the first element that setSelectedPath puts in its vectors.
     */
    public Object rootObject(TreeView treeView) {
        if (unixStyleFileSystem())
            return availableDrives[0];
        else
            return this;
    }

    /**
     * The root is a leaf only when there are no drives. Any other node is a leaf unless its string
     * names a directory.
     */
    public boolean objectIsLeaf(TreeView treeView, Object object) {
        if (object == this) {
            if (availableDrives.length > 0)
                return false;
            else
                return true;
        }
        if (Native.pathIsDirectory(object.toString()))
            return false;
        return true;
    }

    /**
     * Root children are the drives. Other nodes go through children(), so the count and
     * childAtIndex share one memoized listing.
     */
    public int childrenCountForObject(TreeView treeView, Object object) {
        if (object == this)
            return availableDrives.length;
        String[] c = children(object.toString());
        return c.length;
    }

    public Object childAtIndex(TreeView treeView, Object object, int index) {
        if (object == this)
            return availableDrives[index];
        String[] c = children(object.toString());
        return c[index];
    }

    /**
     * An object counts as selected only when it is the very object ending the tree's selected
     * path. The root gets the computer icon and volumes get the drive icon. Path strings get the
     * filter's image or, when that is null, the directory icon.
     */
    public netscape.application.Image imageForObject(TreeView treeView, Object object) {
        boolean selected;
        Vector selectedPath = treeView.selectedPath();
        if (selectedPath != null && selectedPath.lastElement() == object)
            selected = true;
        else
            selected = false;
        if (object == this)
            return computer;
        if (object instanceof Volume) {
            return drive;
        }
        if (object instanceof String) {
            Image fromFilter = filter.imageForFile((String)object, selected);
            if (fromFilter != null)
                return fromFilter;
            return directory;
        }
        return null;
    }

    /**
     * Sends only when both target and command are set. The argument is this browser, so the
     * receiver can call selectedPath.
     */
    public void selectionDidChange(TreeView treeView) {
        if (target != null && command != null)
            target.performCommand(command,this);
    }

    public void treeOpeningNode(TreeView treeView, Object object) {
    }

    public void treeClosingNode(TreeView treeView, Object object) {
    }

    public boolean treeWillStartFind(TreeView treeView) {
        return true;
    }

    /**
     * ALL_DRIVES, or "/" on a Unix-style system, selects the root. Any other path is made
     * canonical and walked upward to build the tree path.
     */
    public void setSelectedPath(String path) {
        if (!path.equals(ALL_DRIVES) && !(unixStyleFileSystem() && path.equals("/"))) {
            Vector selectedPath = new Vector();
            String p = Native.makePathCanonical(path);
            // Each existing path is inserted at the front, so the vector runs from the topmost
            // ancestor down to the given path. Components that do not exist are skipped, and the
            // loop stops when removing a component leaves an empty string.
            while (true) {
                if (Native.pathExists(p)) {
                    selectedPath.insertElementAt(p, 0);
                }
                String n = OptItUtil.stringByRemovingLastPathComponent(p);
                if (n.equals(""))
                    break;
                p = n;
            }
            // The root node goes first, the same object rootObject returns.
            if (unixStyleFileSystem())
                selectedPath.insertElementAt(availableDrives[0], 0);
            else
                selectedPath.insertElementAt(this, 0);
            // The path is expanded, selected and scrolled into view, in that order.
            treeView.ensurePathVisible(selectedPath);
            treeView.selectPath(selectedPath);
            treeView.scrollPathToVisible(selectedPath);
        } else {
            treeView.selectRoot();
        }
    }

    /**
     * Maps the last element of the tree selection back to text. Null stays null and the root gives
     * the ALL_DRIVES constant itself. Volumes and paths give their canonical path.
     */
    public String selectedPath() {
        Vector selectedPath = treeView.selectedPath();
        Object selection = selectedPath.lastElement();
        if (selection == null)
            return null;
        else if (selection instanceof DirectoryBrowser)
            return ALL_DRIVES;
        else
            return Native.makePathCanonical(selection.toString());
    }

    public void setTarget(Target target) {
        this.target = target;
    }

    public Target target() {
        return target;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String command() {
        return command;
    }
}
