/*
 * Gives the tool tip text for a tree path shown in a ToolTipTreeView.
 */
package intuitive.optit;

import netscape.util.Vector;

public interface ToolTipTreeViewSource
{

    public String
    toolTipLabelForPath (ToolTipTreeView treeView, Vector path);

}
