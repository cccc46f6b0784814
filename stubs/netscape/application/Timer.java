// Stand-in for Netscape IFC's netscape.application.Timer, written on java.awt.
package netscape.application;

import java.awt.EventQueue;
import java.util.TimerTask;

/**
 * Sends its command to its target on the UI thread after each delay (in milliseconds). Timers
 * repeat unless setRepeats(false); a coalescing timer (the default) does not queue a firing while
 * the previous one is still waiting for the UI thread. May be used from any thread.
 */
public class Timer {
    static final java.util.Timer clock = new java.util.Timer("Timer", true);

    Target target;
    String command;
    int delay;
    boolean repeats = true;
    boolean coalesce = true;
    TimerTask task;
    int generation;
    boolean firePending;

    Timer() {
    }

    public Timer(EventLoop eventLoop, Target target, String command, int delay) {
        this(target, command, delay);
    }

    public Timer(Target target, String command, int delay) {
        this.target = target;
        this.command = command;
        this.delay = delay;
    }

    /** Starts the timer; a running timer starts counting again. */
    public synchronized void start() {
        stop();
        final int gen = generation;
        task = new TimerTask() {
            public void run() {
                tick(gen);
            }
        };
        long d = Math.max(1, delay);
        if (repeats) {
            clock.schedule(task, d, d);
        } else {
            clock.schedule(task, d);
        }
    }

    public synchronized void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        generation++;
        firePending = false;
    }

    public synchronized boolean isRunning() {
        return task != null;
    }

    /** Takes effect at once when the timer is running. */
    public synchronized void setDelay(int delay) {
        this.delay = delay;
        if (task != null) {
            start();
        }
    }

    public synchronized void setRepeats(boolean flag) {
        repeats = flag;
    }

    public synchronized void setCoalesce(boolean flag) {
        coalesce = flag;
    }

    // On the clock's thread.
    synchronized void tick(final int gen) {
        if (gen != generation || (coalesce && firePending)) {
            return;
        }
        firePending = true;
        if (!repeats) {
            task = null;
        }
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                fire(gen);
            }
        });
    }

    void fire(int gen) {
        synchronized (this) {
            if (gen != generation) {
                return;
            }
            firePending = false;
        }
        Application.deliverCommand(target, command, this);
    }
}
