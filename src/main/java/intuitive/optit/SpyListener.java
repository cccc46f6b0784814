package intuitive.optit;

import intuitive.msg.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import netscape.application.Application;
import netscape.application.EventLoop;
import netscape.application.EventProcessor;

/** A SpyListener creates a socket connection to a Client Server.
*	It sends and receives messages.
*/
public class SpyListener implements Runnable {
	/** The Socket connection to the Client Server. */
	Socket socket;
	/** Input stream on the socket connection. */
	InputStream is;
	/** Output stream on the socket connection. */
	OutputStream os;
	/** The thread responsible for listening for messages. */
	volatile Thread listeningThread;
	/** The host to connect to. */
	String host;
	/** The port to connect to. */
	int port;
	EventProcessor eventProcessor;
	
	/** The currently observing AnswerObserver. */
	AnswerObserver observer;
	/** The answer that the Client Server sent for the request. */
	Message observerAnswer;

	/** The spy sender to dispatch messages to Client Server. */
	SpySender spySender;
	
	/** The message number that this listener sends when it is notified that the
	Client Server process died.
	*/
	public static final int PROCESS_DIED = 3000;
	
	/** Constructs a SpyListener that will listen to the given host and port.
	Every Message received will be encapsulated in a SpyEvent and will be
	dispatched in the application event loop to the given eventProcessor.
	*/
	public SpyListener(String host, int port, EventProcessor eventProcessor) {
		super();
		this.host = host;
		this.port = port;
		this.eventProcessor = eventProcessor;
	}

	/** Attempts a socket connection to the given host and port. Returns true if
	the connection succeeded. Returns false otherwise.
	The eventProcessor will then receive all SpyEvent.
	*/
	public boolean connect() {
		try {
			// The third argument asks for a stream socket.
			socket = new Socket(host, port, true);
			is = new BufferedInputStream(socket.getInputStream());
			os = new BufferedOutputStream(socket.getOutputStream());
		} catch (IOException ioException) {
			// Releases whatever was opened before the failure.
			disconnect();
			return false;
		}
		// The reader only uses is, so it may start before spySender exists. Priority is lowered
		// after start.
		listeningThread = new Thread(Thread.currentThread().getThreadGroup(), this, "SpyListener");
		listeningThread.start();
		listeningThread.setPriority(Thread.MIN_PRIORITY);
		spySender = new SpySender(os);
		return true;
	}
	
	/** Returns true if a connection has been established to the Socket. */
	public boolean isConnected() {
		if (socket == null || is == null || os == null || listeningThread == null) return false;
		return true;
	}

	/** Disconnects the socket and the listening thread. */
	public void disconnect() {
		// The reader is let go before the streams close, so closing is not read as a failure that
		// posts PROCESS_DIED (Thread.stop could end the VM in the middle of a socket's cleanup).
		listeningThread = null;
		if (spySender != null) { 
			spySender.stop();
		}
		if (os != null) {
			try { os.close(); } catch (IOException e) {	}
			os = null;
		}
		if (is != null) {
			try { is.close(); } catch (IOException e) {	}
			is = null;
		}
		if (socket != null) {
			try { socket.close(); } catch (IOException e) { }
			socket = null;
		}
	}

	/** Sends the message to the Client Server asynchronously (delayed). */
	public void sendRequest(Message request) {
		// spySender exists only after a successful connect; before that this throws
		// NullPointerException.
		spySender.sendMessage(request);
	}
	
	/** Sends the message to the Client Server synchronously.
	Returns the received answer, after having trapped it in
	observer.actionForAnswer(). This method supposes that the Client Server
	sends one and only one answer to the request.
	This method will block until an answer is received from the Client Server.
	*/
	public Message sendRequestAndWaitForAnswer(Message request, AnswerObserver observer) {
		// The observer is installed before writing, so a quick answer is trapped rather than
		// dispatched.
		synchronized (this) {
			this.observer = observer;
			observerAnswer = null;
		}
		try {
			// Written and flushed on the caller's thread, not through the SpySender queue.
			request.writeToStream(os);
			os.flush();
		} catch (IOException ioException) {
			System.out.println(String.valueOf(ioException));
			// Clearing the observer on a write failure makes the wait below return at once with
			// null.
			synchronized (this) {
				this.observer = null;
			}
		}
		synchronized (this) {
			// The loop absorbs spurious wakeups. It ends only when run() traps an answer or the
			// connection failed.
			while (this.observer != null) {
				try { wait(); } catch (InterruptedException ie) {}				
			}
		}
		return observerAnswer;
	}

	public void run() {
		OptIt optIt = (OptIt) Application.application();
		EventLoop eventLoop = optIt.eventLoop();
		InputStream input = is;
		while (true) {
			Message message;
			try {
				message = Message.messageFromStream(input);
			} catch (IOException ioException) {
				// A caller waiting for an answer gets null. A read failure is posted as a
				// PROCESS_DIED message to the same processor, and the thread ends; after disconnect
				// it ends quietly.
				synchronized (this) {
					observer = null;
					notify();
				}
				if (listeningThread != Thread.currentThread()) return;
				eventLoop.addEvent(new SpyEvent(new Message(PROCESS_DIED), eventProcessor));
				return;
			} 

			synchronized (this) {
				if (observer != null) {
					int action = observer.actionForAnswer(message);
					// 0 drops the message
					if (action == 0) continue;
					// 1 traps the message as the awaited answer
					if (action == 1) {
						observer = null;
						observerAnswer = message;
						notify();
						continue;
					}
				}
			}
			// Any other action dispatches the message
			eventLoop.addEvent(new SpyEvent(message, eventProcessor));
		}
	}

}
