// Stand-in for Netscape IFC's netscape.application.EventLoop, written on java.awt.
package netscape.application;

import java.awt.EventQueue;

/**
 * The application's event queue: the AWT event queue. addEvent may be called from any thread;
 * the event is handed to its processor on the UI thread, between the application's
 * willProcessEvent and didProcessEvent.
 */
public class EventLoop {
    EventLoop() {
    }

    public void addEvent(final Event event) {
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
