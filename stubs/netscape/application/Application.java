// Stand-in for Netscape IFC's netscape.application.Application, written on java.awt.
package netscape.application;

import java.awt.EventQueue;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import netscape.util.Vector;

/**
 * The one application. The UI thread is the AWT event dispatch thread: run() calls init() there
 * and blocks until stopRunning(). Every event, timer firing and later command is handled there,
 * between willProcessEvent and didProcessEvent.
 */
public class Application {
    static Application application;
    static final ArrayList windows = new ArrayList();

    final EventLoop eventLoop = new EventLoop();
    final CopyOnWriteArrayList observers = new CopyOnWriteArrayList();
    final ArrayList pending = new ArrayList();
    final ArrayList modalViews = new ArrayList();
    final Object runLock = new Object();
    boolean stopped;
    SecondaryLoop mainLoop;
    RootView mainRootView;
    Window currentDocumentWindow;

    public Application() {
        application = this;
    }

    public static Application application() {
        return application;
    }

    /** Called on the UI thread by run(); subclasses build their windows here. */
    public void init() {
    }

    /** Runs init() on the UI thread, then blocks until stopRunning(). */
    public void run() {
        synchronized (runLock) {
            stopped = false;
        }
        if (EventQueue.isDispatchThread()) {
            if (start()) {
                SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
                synchronized (runLock) {
                    mainLoop = stopped ? null : loop;
                }
                if (mainLoop != null) {
                    loop.enter();
                }
            }
            finish();
            return;
        }
        final boolean[] started = new boolean[1];
        invokeAndWait(new Runnable() {
            public void run() {
                started[0] = start();
            }
        });
        if (started[0]) {
            synchronized (runLock) {
                while (!stopped) {
                    try {
                        runLock.wait();
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }
        invokeAndWait(new Runnable() {
            public void run() {
                finish();
            }
        });
    }

    boolean start() {
        try {
            init();
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }
        eventLoop.start();
        Object[] list = observers.toArray();
        for (int i = 0; i < list.length; i++) {
            ((ApplicationObserver)list[i]).applicationDidStart(this);
        }
        return true;
    }

    void finish() {
        Object[] list = observers.toArray();
        for (int i = 0; i < list.length; i++) {
            ((ApplicationObserver)list[i]).applicationDidStop(this);
        }
        Object[] all;
        synchronized (windows) {
            all = windows.toArray();
        }
        for (int i = 0; i < all.length; i++) {
            ((ExternalWindow)all[i]).frame.dispose();
        }
    }

    /** Makes run() return once the current event is handled. May be called from any thread. */
    public void stopRunning() {
        SecondaryLoop loop;
        synchronized (runLock) {
            stopped = true;
            runLock.notifyAll();
            loop = mainLoop;
            mainLoop = null;
        }
        if (loop != null) {
            loop.exit();
        }
    }

    public EventLoop eventLoop() {
        return eventLoop;
    }

    public void performCommandLater(Target target, String command, Object data) {
        performCommandLater(target, command, data, false);
    }

    /**
     * Sends the command to the target later on the UI thread. With unique, nothing is queued when
     * the same command for the same target is still waiting.
     */
    public void performCommandLater(final Target target, final String command, final Object data,
                                    boolean unique) {
        final Object[] entry = new Object[] {target, command};
        synchronized (pending) {
            if (unique) {
                for (int i = 0; i < pending.size(); i++) {
                    Object[] other = (Object[])pending.get(i);
                    if (other[0] == target && command != null && command.equals(other[1])) {
                        return;
                    }
                }
            }
            pending.add(entry);
        }
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                synchronized (pending) {
                    pending.remove(entry);
                }
                deliverCommand(target, command, data);
            }
        });
    }

    /** Sends the command on the UI thread and returns when it is done. */
    public void performCommandAndWait(final Target target, final String command, final Object data) {
        if (EventQueue.isDispatchThread()) {
            deliverCommand(target, command, data);
            return;
        }
        invokeAndWait(new Runnable() {
            public void run() {
                deliverCommand(target, command, data);
            }
        });
    }

    /** The root views of the external windows, in creation order. May be called from any thread. */
    public Vector rootViews() {
        Vector result = new Vector();
        synchronized (windows) {
            for (int i = 0; i < windows.size(); i++) {
                result.addElement(((ExternalWindow)windows.get(i)).rootView());
            }
        }
        return result;
    }

    public void setMainRootView(RootView rootView) {
        mainRootView = rootView;
    }

    public RootView mainRootView() {
        return mainRootView;
    }

    /** The view of the innermost modal window (an internal window, or a root view), else null. */
    public View modalView() {
        synchronized (modalViews) {
            return modalViews.isEmpty() ? null : (View)modalViews.get(modalViews.size() - 1);
        }
    }

    /** The window holding a document that was made main last, null if none. */
    public Window currentDocumentWindow() {
        return currentDocumentWindow;
    }

    public void addObserver(ApplicationObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(ApplicationObserver observer) {
        observers.remove(observer);
    }

    /** Called on the UI thread before each event, timer firing or later command is handled. */
    public void willProcessEvent(Event event) {
    }

    /** Called on the UI thread after each event, timer firing or later command was handled. */
    public void didProcessEvent(Event event) {
    }

    // --- internals ---

    /** Handles one event: willProcessEvent, the action, didProcessEvent. */
    static void deliver(Event event, Runnable action) {
        Application app = application;
        if (app == null) {
            action.run();
            return;
        }
        app.willProcessEvent(event);
        try {
            action.run();
        } finally {
            app.didProcessEvent(event);
        }
    }

    /** Sends a command to a target as one event (on the UI thread). */
    static void deliverCommand(final Target target, final String command, final Object data) {
        if (target == null) {
            return;
        }
        deliver(new Event(), new Runnable() {
            public void run() {
                target.performCommand(command, data);
            }
        });
    }

    static void invokeAndWait(Runnable runnable) {
        try {
            EventQueue.invokeAndWait(runnable);
        } catch (InvocationTargetException e) {
            e.getCause().printStackTrace();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static void addWindow(ExternalWindow window) {
        synchronized (windows) {
            windows.add(window);
        }
    }

    void pushModal(View view) {
        synchronized (modalViews) {
            modalViews.add(view);
        }
    }

    void popModal(View view) {
        synchronized (modalViews) {
            modalViews.remove(view);
        }
    }

    /** True when a modal window keeps input from the view (or, for a null view, from the root). */
    boolean isBlocked(RootView root, View view) {
        View modal = modalView();
        if (modal == null) {
            return false;
        }
        if (modal instanceof RootView) {
            return root != modal;
        }
        for (View v = view; v != null; v = v.superview) {
            if (v == modal) {
                return false;
            }
        }
        return true;
    }

    /** Brings the window of the modal view to the front. */
    void showModalWindow() {
        View modal = modalView();
        RootView root = modal == null ? null : modal.rootView();
        if (root != null && root.externalWindow() != null) {
            root.externalWindow().moveToFront();
        }
    }

    void windowBecameMain(Window window, boolean containsDocument) {
        if (containsDocument && window != currentDocumentWindow) {
            currentDocumentWindow = window;
            Object[] list = observers.toArray();
            for (int i = 0; i < list.length; i++) {
                ((ApplicationObserver)list[i]).currentDocumentDidChange(this, window);
            }
        }
    }

    void windowHidden(Window window) {
        if (window == currentDocumentWindow) {
            currentDocumentWindow = null;
            Object[] list = observers.toArray();
            for (int i = 0; i < list.length; i++) {
                ((ApplicationObserver)list[i]).currentDocumentDidChange(this, null);
            }
        }
    }

    void focusChanged(View view) {
        Object[] list = observers.toArray();
        for (int i = 0; i < list.length; i++) {
            ((ApplicationObserver)list[i]).focusDidChange(this, view);
        }
    }
}
