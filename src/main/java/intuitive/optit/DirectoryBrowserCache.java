/*
 * Memoizes a TreeViewDataSource. The root object, each node's full child array and each node's
 * image are fetched from the wrapped source once and then served from hashtables keyed by node.
 * Leaf tests always go to the source. clear() drops everything, so the next requests reload from
 * the source.
 */
package intuitive.optit;

import intuitive.table.TreeView;
import intuitive.table.TreeViewDataSource;

import java.util.Hashtable;

import netscape.application.Image;

public class DirectoryBrowserCache implements TreeViewDataSource {
    TreeViewDataSource source;
    Hashtable/*<Object(obj),Object[](children)>*/ childrenHash;
    Hashtable/*<Object(obj),Image>*/ imageHash;
    /**
     * Fetched on the first request and kept until clear.
     */
    Object rootObject;

    public void setDataSource(TreeViewDataSource dataSource) {
        this.source = dataSource;
    }

    public TreeViewDataSource dataSource() {
        return source;
    }

    public void clear() {
        rootObject = null;
        childrenHash = null;
        imageHash = null;
    }

    public Object rootObject(TreeView treeView) {
        if (rootObject == null)
            rootObject = source.rootObject(treeView);
        return rootObject;
    }

    public boolean objectIsLeaf(TreeView treeView, Object object) {
        return source.objectIsLeaf(treeView, object);
    }

    /**
     * On a miss, asks the source for the count and then fetches every child, so one call loads the
     * whole array. A node with zero children stores an empty array, which still counts as a hit
     * later.
     */
    public int childrenCountForObject(TreeView treeView, Object object) {
        if (childrenHash == null)
            childrenHash = new Hashtable(1024);
        Object[] c;
        c = (Object[])childrenHash.get(object);
        if (c != null)
            return c.length;
        int count = source.childrenCountForObject(treeView, object);
        c = new Object[count];
        childrenHash.put(object,c);
        for (int i=0;i<count;i++)
            c[i] = source.childAtIndex(treeView, object, i);
        return count;
    }

    public Object childAtIndex(TreeView treeView, Object object, int index) {
        if (childrenHash == null)
            childrenHash = new Hashtable(1024);
        Object[] c;
        c = (Object[])childrenHash.get(object);
        if (c != null)
            return c[index];
        // fill the cache, then look again
        childrenCountForObject(treeView, object);
        // The second call finds the stored array, so recursion goes only one level deep. An index
        // beyond the count fails on the array access.
        return childAtIndex(treeView, object, index);
    }

    /**
     * The first image obtained for a node is kept and returned for every later request for that
     * node.
     */
    public netscape.application.Image imageForObject(TreeView treeView, Object object) {
        if (imageHash == null)
            imageHash = new Hashtable(1024);
        Image image = (Image)imageHash.get(object);
        if (image != null)
            return image;
        image = source.imageForObject(treeView, object);
        imageHash.put(object,image);
        return image;
    }
}
