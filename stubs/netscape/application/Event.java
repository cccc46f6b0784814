// Stand-in for Netscape IFC's netscape.application.Event, written on java.awt.
package netscape.application;

/**
 * An event with a time stamp, a type and an optional processor. Events posted with
 * EventLoop.addEvent are handed to their processor on the UI thread.
 */
public class Event {
    long timeStamp;
    int type;
    EventProcessor processor;

    Event() {
        this(System.currentTimeMillis());
    }

    public Event(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public int type() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setProcessor(EventProcessor processor) {
        this.processor = processor;
    }

    public long timeStamp() {
        return timeStamp;
    }

    EventProcessor processor() {
        return processor;
    }
}
