// Stand-in for Netscape IFC's netscape.application.WindowOwner, written on java.awt.
package netscape.application;

/**
 * Told about a window's changes. windowWillShow and windowWillHide may refuse by returning false;
 * windowWillSizeBy may change the size delta of a resize made by the user.
 */
public interface WindowOwner {
    public abstract boolean windowWillShow(Window aWindow);
    public abstract void windowDidShow(Window aWindow);
    public abstract boolean windowWillHide(Window aWindow);
    public abstract void windowDidHide(Window aWindow);
    public abstract void windowDidBecomeMain(Window aWindow);
    public abstract void windowDidResignMain(Window aWindow);
    public abstract void windowWillSizeBy(Window aWindow, Size deltaSize);
}
