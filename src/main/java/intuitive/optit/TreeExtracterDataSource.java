/*
 * Supplies a TreeExtracter with the tree view to encode and each node's label text.
 */
package intuitive.optit;

import intuitive.table.TreeView;

public interface TreeExtracterDataSource {
    TreeView treeView(TreeExtracter treeextracter);

    String stringForObject(Object obj);
}
