// Stand-in for Netscape IFC's netscape.application.Target, written on java.awt.
package netscape.application;

/** Receives string commands from buttons, menus, timers and performCommandLater. */
public interface Target {
    public abstract void performCommand(String command, Object data);
}
