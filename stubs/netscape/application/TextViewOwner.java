// Stand-in for Netscape IFC's netscape.application.TextViewOwner, written on java.awt.
package netscape.application;

/**
 * Receives the notifications of a TextView: editing begins and ends (focus), text and attributes
 * change (before and after, with the range concerned), the selection changes, a link is clicked.
 */
public interface TextViewOwner {
    public abstract void textEditingDidBegin(TextView textView);
    public abstract void textEditingDidEnd(TextView textView);
    public abstract void textWillChange(TextView textView, Range range);
    public abstract void textDidChange(TextView textView, Range range);
    public abstract void attributesWillChange(TextView textView, Range range);
    public abstract void attributesDidChange(TextView textView, Range range);
    public abstract void selectionDidChange(TextView textView);
    public abstract void linkWasSelected(TextView textView, Range linkRange, String url);
}
