/*
 * Supplies the display text for each node of the object graph tree. It tests for the root by
 * identity first and then picks the text by the node's type.
 */
package intuitive.optit.profiler;

import intuitive.msg.ObjectNode;
import intuitive.msg.ObjectReference;
import intuitive.msg.RootReference;
import intuitive.optit.StringRenderer;

class RootsRenderer extends StringRenderer
{
RootsDisplay rDisplay;

public void setRootsDisplay(RootsDisplay display)
{
	rDisplay = display;
}

public String stringForObject(Object value)
{
	// The root must be a RootReference. It shows a progress message until it is loaded, and
	// setRootsDisplay must have been called before any rendering.
	if (value == rDisplay.root) {
		if (!((RootReference) value).isLoaded())
			return "Computing object graph...";
		else
			return "Object graph";
	}
	else if (value instanceof String)
		return (String) value;
	else if (value instanceof RootReference)
		return ((RootReference) value).label();
	else if (value instanceof ObjectNode)
		return rDisplay.cleanString(rDisplay.descriptionForInstance(((ObjectNode) value).id()));
	else if (value instanceof ObjectReference)
		return ((ObjectReference) value).label();
	else if (value != null)
		return value.toString();
	else
		return "";
}
}
