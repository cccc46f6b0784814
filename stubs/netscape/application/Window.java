// Stand-in for Netscape IFC's netscape.application.Window, written on java.awt.
package netscape.application;

/**
 * A window: an ExternalWindow (a java.awt.Frame) or an InternalWindow (drawn inside a root view).
 * As a target it performs "show" and "hide".
 */
public interface Window extends Target {
    public abstract void setBounds(int x, int y, int width, int height);
    public abstract void show();
    public abstract void showModally();
    public abstract void hide();
    public abstract boolean isVisible();
    public abstract void setTitle(String title);
    public abstract void setOwner(WindowOwner owner);
    public abstract void setResizable(boolean flag);
    public abstract void setContainsDocument(boolean containsDocument);
    public abstract Size windowSizeForContentSize(int width, int height);
    public abstract void center();
    public abstract Rect bounds();
    public abstract void addSubview(View aView);
}
