package intuitive.table;

public interface TreeViewObserver {
	public void treeOpeningNode(TreeView view, Object node);

	public void treeClosingNode(TreeView view, Object node);

	public void selectionDidChange(TreeView view);

	/**
	 * Its result becomes findTargetReady's answer; without an observer the tree answers true.
	 */
	public boolean treeWillStartFind(TreeView view);
}
