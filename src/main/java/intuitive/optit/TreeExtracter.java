/*
 * Serializes the current display of a TreeView through a DataEncoder: encodeDataImplementation
 * numbers the root, brackets the output with beginTree and endTree, and encodeTreeObject walks the
 * visible tree depth first. A new TreeExtracterHelper for each encoding hands out integer IDs, so
 * every node record can name its children by ID before those children are written.
 */
package intuitive.optit;

import intuitive.table.TreeView;
import intuitive.table.TreeViewDataSource;

import java.io.IOException;

import netscape.application.Image;

public class TreeExtracter extends GenericExtracter {
    TreeExtracterDataSource source;

    public TreeExtracter(TreeExtracterDataSource newDataSource) {
        source = newDataSource;
    }

    public void encodeDataImplementation(DataEncoder encoder) throws IOException {
        TreeView treeView = source.treeView(this);
        TreeViewDataSource dataSource = treeView.dataSource();
        TreeExtracterHelper helper = new TreeExtracterHelper();
        Object rootObject = dataSource.rootObject(treeView);
        helper.addIDForObject(rootObject);
        encoder.beginTree(helper.IDForObject(rootObject));
        encodeTreeObject(encoder, rootObject, helper);
        encoder.endTree();
    }

    /**
     * A node counts as a leaf when the data source says so or when the view shows it collapsed, so
     * a closed subtree is written as a single node with no child IDs.
     */
    boolean objectIsLeaf(Object object) {
        return source.treeView(this).dataSource().objectIsLeaf(source.treeView(this), object)
                || !source.treeView(this).nodeIsOpen(object);
    }

    int childrenCountForObject(Object object) {
        return source.treeView(this).dataSource().childrenCountForObject(source.treeView(this), object);
    }

    Object childAtIndex(Object parent, int index) {
        return source.treeView(this).dataSource().childAtIndex(source.treeView(this), parent, index);
    }

    Image imageForObject(Object object) {
        return source.treeView(this).dataSource().imageForObject(source.treeView(this), object);
    }

    /**
     * Each call gives IDs to all of the node's children, then appends the node, then recurses into
     * each child. Example: root R has children A and B, and A has child C. R gets 0, R's record
     * lists [1, 2], A's record lists [3], and B is appended last.
     */
    void encodeTreeObject(DataEncoder encoder, Object object, TreeExtracterHelper helper) throws IOException {
        Integer objectID = helper.IDForObject(object);
        Integer[] childrenIDs = null;
        if (objectID == null)
            objectID = helper.addIDForObject(object);
        if (!objectIsLeaf(object)) {
            childrenIDs = new Integer[childrenCountForObject(object)];
            int i = 0;
            int l = childrenIDs.length;
            for (; i < l; i++) {
                Object child = childAtIndex(object, i);
                childrenIDs[i] = helper.IDForObject(child);
                if (childrenIDs[i] == null)
                    childrenIDs[i] = helper.addIDForObject(child);
            }
        }
        encoder.appendNode(objectID, source.stringForObject(object), childrenIDs, imageForObject(object));
        if (!objectIsLeaf(object)) {
            int i = 0;
            for (int l = childrenCountForObject(object); i < l; i++)
                encodeTreeObject(encoder, childAtIndex(object, i), helper);
        }
    }

    public boolean prepareData() {
        return true;
    }
}
