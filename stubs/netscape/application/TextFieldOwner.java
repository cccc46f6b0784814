// Stand-in for Netscape IFC's netscape.application.TextFieldOwner, written on java.awt.
package netscape.application;

/**
 * Told by a TextField, in this order, when its editing begins, each time the user changes its text,
 * before editing ends (false keeps it going) and after. endCondition: 0 focus lost or
 * completeEditing, 1 Tab, 2 Return, 3 Shift-Tab.
 */
public interface TextFieldOwner {
    public abstract void textEditingDidBegin(TextField textField);
    public abstract void textWasModified(TextField textField);
    public abstract boolean textEditingWillEnd(TextField textField, int endCondition, boolean contentsChanged);
    public abstract void textEditingDidEnd(TextField textField, int endCondition, boolean contentsChanged);
}
