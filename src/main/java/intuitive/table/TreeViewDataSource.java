package intuitive.table;

import netscape.application.Image;

/**
 * This  interface defines the methods by which a TreeView interacts
 * with its data source.
 *
 * see intuitive.table.TreeView 
 */
public interface TreeViewDataSource {

	/**
	 * Each method receives the asking TreeView, so one source can serve several views.
	 */
	public Object rootObject(TreeView source);
	public boolean objectIsLeaf(TreeView source,Object obj);
	public int childrenCountForObject(TreeView source,Object obj);
	public Object childAtIndex(TreeView source,Object parent,int index);
	public Image imageForObject(TreeView source,Object obj);
}
