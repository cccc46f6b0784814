/*
 * Queues outgoing messages and writes them on a thread of its own, started in the constructor.
 * sendMessage appends under the queue lock and wakes the thread. The thread takes the oldest
 * message, writes it outside the lock, and flushes and waits when the queue is empty. A write or
 * flush error ends the thread.
 */
package intuitive.remote;

import intuitive.msg.Message;

import java.io.IOException;
import java.io.OutputStream;

import netscape.util.Vector;

class CommandSender implements Runnable {

    Vector queue = new Vector();
    OutputStream os;

    CommandSender(OutputStream os) {
        Thread sender = new Thread(this);
        this.os = os;
        sender.start();
    }

    void sendMessage(Message m) {
        synchronized (queue) {
            queue.addElement(m);
            queue.notify();
        }
    }

    public void run() {
        Message m = null;

        while (true) {
            synchronized (queue) {
                m = null;
                // Messages are removed from the front, so they are written in the order they were
                // queued.
                if (queue.count() > 0) {
                    m = (Message) queue.elementAt(0);
                    queue.removeElementAt(0);
                }
                if (m == null) {
                    try {
                        // Flushing only when the queue runs dry lets a burst of messages go out as
                        // one buffered batch.
                        os.flush();
                    } catch (IOException e) {
                        break;
                    }
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }

            if (m != null) {
                try {
                    // The write happens outside the lock, so callers of sendMessage are not held
                    // up by socket I/O.
                    m.writeToStream((OutputStream) os);
                } catch (IOException e) {
                    break;
                }
            }
        }
    }

}
