/*
 * Shows a wait cursor over the application's visible root views when a busy period between start
 * and stop lasts more than 300 ms. One instance is kept on the OptIt application. start and stop
 * only change running while holding lock and then notify; a background thread created on the first
 * start runs the loop in run and does the cursor work.
 */
package intuitive.optit;

import netscape.application.Application;
import netscape.application.RootView;
import netscape.util.Vector;

public class WaitCursor implements Runnable {
    /**
     * Read and written only while holding lock; true between start and stop.
     */
    boolean running;
    Object lock = new Object();
    Thread thread;

    public static WaitCursor sharedInstance() {
        OptIt application = (OptIt)Application.application();
        if (application.sharedWaitCursor == null)
            application.sharedWaitCursor = new WaitCursor();
        return application.sharedWaitCursor;
    }

    public void start() {
        if (thread == null) {
            thread = new Thread(this);
            thread.setPriority(6);
            thread.start();
        }
        synchronized (lock) {
            running = true;
            lock.notify();
        }
    }

    public void stop() {
        synchronized (lock) {
            running = false;
            lock.notify();
        }
    }

    void pushWaitCursor() {
        Vector rootViews = Application.application().rootViews();
        for (int i = 0, count = rootViews.count(); i < count; i++) {
            RootView rootView = (RootView)rootViews.elementAt(i);
            if (rootView.isVisible())
                rootView.setOverrideCursor(3);
        }

    }

    void popWaitCursor() {
        Vector rootViews = Application.application().rootViews();
        for (int i = 0, count = rootViews.count(); i < count; i++) {
            RootView rootView = (RootView)rootViews.elementAt(i);
            // Removes the override from every root view, including ones hidden since the push,
            // whereas pushWaitCursor only changed visible ones.
            rootView.removeOverrideCursor();
        }

    }

    /**
     * The loop waits for a signal unless a change is already pending, then waits up to 300 ms more. If still running, it pushes the
     * cursor. A later stop pops it. A stop that comes within the 300 ms wakes the wait early, and
     * no cursor is shown.
     */
    public void run() {
        // True while this thread has no cursor pushed, so it tracks the cursor's state rather than
        // the callers' requests.
        boolean notStarted = true;
        do
            synchronized (lock) {
                try {
                    if (running != notStarted)
                        lock.wait();
                } catch (InterruptedException e) {}
                if (running && notStarted)
                    try {
                        lock.wait(300L);
                        if (running && notStarted) {
                            pushWaitCursor();
                            notStarted = false;
                        }
                    } catch (InterruptedException e) {}
                if (!running && !notStarted) {
                    popWaitCursor();
                    notStarted = true;
                }
            }
        while (true);
    }
}
