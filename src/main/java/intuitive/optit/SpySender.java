package intuitive.optit;

import intuitive.msg.Message;

import java.io.IOException;
import java.io.OutputStream;

import netscape.util.Vector;

/** Internal class used to send Messages to the host asynchronously. */
class SpySender implements Runnable {
	/** Messages are queued for dispatching by the thread when it has no other job. */
	Vector queue = new Vector();
	OutputStream os;
	boolean shouldRun = true;
	
	/**
	 * os is assigned before start(), so the thread sees it.
	 */
	SpySender(OutputStream os) {
		Thread thread = new Thread(this);
		this.os = os;
		thread.start();
	}
		
	/** Asks for the thread to stop running after its current job. */
	void stop() {
		shouldRun = false;
		synchronized (queue) {
			queue.notify(); // Give a chance to stop
		}
	}
		
	/** Enqueues a message for writing to the stream. */
	void sendMessage(Message m) {
		synchronized (queue) {
			queue.addElement(m);
			queue.notify();
		}
	}
	
	/** Main method of the thread. */
	public void run() {
		Message m = null;
		// Checked once per message. stop() wakes the wait, and messages still queued are then
		// dropped.
		while (shouldRun) {
			synchronized (queue) {	
				if (queue.count() > 0) {
					m = (Message) queue.elementAt(0);
					queue.removeElementAt(0);
				} else {
					m = null;
				}
				if (m == null) { // This means that we have no more outgoing messages to send
					// Flush the messages that have been written but not flushed yet
					try {
						// Flushing only when the queue is empty lets a burst of messages share one
						// flush of the buffered stream.
						os.flush();
					} catch (IOException ioException) {
						return; // Connection broke
					}
					try { 
						if (shouldRun) queue.wait();
					} catch (InterruptedException ie) {
					}
				}
			}
			// Writing outside the lock keeps sendMessage from blocking on slow I/O.
			if (m != null) {
				try {
					m.writeToStream(os);
				} catch (IOException ioException) {
					return; // Connection broke
				}
			}
		}
	}
}
