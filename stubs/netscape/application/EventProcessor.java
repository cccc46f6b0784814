// Stand-in for Netscape IFC's netscape.application.EventProcessor, written on java.awt.
package netscape.application;

/** Receives, on the UI thread, the events posted to the event loop with it as their processor. */
public interface EventProcessor {
    public abstract void processEvent(Event event);
}
