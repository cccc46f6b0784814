// Stand-in for Netscape IFC's netscape.application.ExtendedTarget, written on java.awt.
package netscape.application;

/** A target that tells whether it can perform a command now (menus and toolbars ask it). */
public interface ExtendedTarget extends Target {
    public abstract boolean canPerformCommand(String command);
}
