// Stand-in for Netscape IFC's netscape.application.EventLoop, written on java.awt.
package netscape.application;

import java.awt.EventQueue;
import java.util.ArrayList;

/**
 * The application's event queue: the AWT event queue. addEvent may be called from any thread;
 * the event is handed to its processor on the UI thread, between the application's
 * willProcessEvent and didProcessEvent. Events added before the application's run has done
 * init() wait for it.
 */
public class EventLoop {
    ArrayList held = new ArrayList();

    EventLoop() {
    }

    public void addEvent(final Event event) {
        synchronized (this) {
            if (held != null) {
                held.add(event);
                return;
            }
        }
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

    /** Called once init() is done: the events held so far are posted, later ones at once. */
    void start() {
        ArrayList list;
        synchronized (this) {
            list = held;
            held = null;
        }
        for (int i = 0; list != null && i < list.size(); i++) {
            addEvent((Event) list.get(i));
        }
    }
}
