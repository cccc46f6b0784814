// Stand-in for Netscape IFC's netscape.application.EventLoop, written on java.awt.
package netscape.application;

import java.awt.EventQueue;

/**
 * The application's event queue: the AWT event queue. addEvent may be called from any thread;
 * the event is handed to its processor on the UI thread, between the application's
 * willProcessEvent and didProcessEvent. Events added before the application has started (before
 * its init() has run) wait until then.
 */
public class EventLoop {
    java.util.ArrayList<Event> waiting = new java.util.ArrayList<Event>();

    EventLoop() {
    }

    /** Called once init() has run: from now on events are handed on at once. */
    synchronized void start() {
        if (waiting != null) {
            for (Event event : waiting) {
                post(event);
            }
            waiting = null;
        }
    }

    public void addEvent(final Event event) {
        synchronized (this) {
            if (waiting != null) {
                waiting.add(event);
                return;
            }
        }
        post(event);
    }

    void post(final Event event) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                Application.deliver(event, new Runnable() {
                    public void run() {
                        if (event.processor() != null) {
                            event.processor().processEvent(event);
                        }
                    }
                });
            }
        });
    }
}
