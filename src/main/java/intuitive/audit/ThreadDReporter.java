package intuitive.audit;

import intuitive.filter.Filter;
import intuitive.msg.FilterUpdateRequest;
import intuitive.msg.HiThereAnswer;
import intuitive.msg.Message;

import java.io.IOException;
import java.io.OutputStream;

import netscape.util.Vector;

/**
 * Processes, in its own thread, the requests received by the listener.
 */
public class ThreadDReporter implements Runnable, RequestProcessor {
	/**
	 * Created in run(), not in the constructor. start() waits until it exists.
	 */
	Vector requestQueue;
	Thread thread;
	boolean isPaused;
	boolean mainClassFound;
	String classNotFoundError;
	boolean allThreadSuspended;
	GCTrigger gcTrigger;
	static final boolean verboseProcessing = false;
	Message pingMsg;

	public ThreadDReporter(	ThreadGroup tg,
							boolean globalPaused,
							boolean mainFound,
							String  classError,
							boolean daemon) {
		thread = new Thread(tg, this);
		thread.setDaemon(daemon);
		thread.setPriority(Main.SPY_THREAD_PRI);
		isPaused = globalPaused;
		mainClassFound = mainFound;
		classNotFoundError = classError;
		allThreadSuspended = globalPaused;
	}
	

	// Starts the thread and waits until run() has set up the request queue.
	public void start() {
		// The monitor is taken before thread.start, so run()'s notify cannot arrive before this
		// wait.
		synchronized(this) {
			thread.start();
			while(true) {
				try {
					wait();
					break;
				} catch (InterruptedException e) {
					continue;
				}
			}	
		}
	}

	// Public API
	
	public void processRequest(ReporterRequest request) {
		// Producer side, called from the listener. Requests are queued and served in FIFO order.
		synchronized(requestQueue) {
			requestQueue.addElement(request);
			requestQueue.notify();
		}
	}		
	
	// Private ( run thread ) API
	public ReporterRequest nextRequestNoLocking() {
		// Caller must hold the requestQueue lock.
		if(requestQueue.count() > 0) {
			ReporterRequest request = (ReporterRequest)requestQueue.elementAt(0);
			requestQueue.removeElementAt(0);
			return request;
		} else {
			return null;
		}		
	}

	/**
	 * Main loop of this thread. Waits for a ReporterRequest from the
	 * listener thread and processes it.
	 */
	public void run() {
		requestQueue = new Vector();
		if (verboseProcessing){
			System.out.println("ThreadD...running");
		}
		
		synchronized(this) {
			notify();
		}
		while(true) {
			ReporterRequest request;
			synchronized(requestQueue){
				if (verboseProcessing){
					System.out.println("ThreadD...locked");
				}
				request = nextRequestNoLocking();
				while(request == null) {
					if (verboseProcessing) {
						System.out.println("ThreadD...locknext");
					}
					try{
						requestQueue.wait();
						if (verboseProcessing){
							System.out.println("ThreadD...unlocked");
						}
						request = nextRequestNoLocking();
					} catch (InterruptedException e){
						continue;
					}
				}
			}
			if(request == null) {
				continue;
			}

			long msgStartTime = 0;
			try {
				if (verboseProcessing) {
					System.out.println("ThreadD...request");
				}
				switch(request.message().type()) {
					case 0: // ping
						processPingRequest(request);
						break;
					case 19: // hi there
						processHiThereRequest(request);
						break;
					case 17: // pause
						processPauseRequest(request);
                        break;
					case 18: // resume
						processResumeRequest(request);
                        break;
                    case 24: // filter update
                        processFilterUpdateRequest(request);
						break;
					case 3: // garbage collect
						runGarbageCollector();
						break;
					case 16: // exit now
						exitNow();
						break;
					default:
						System.out.println("Unknown request " + request);
						break;
				}
				if (verboseProcessing) {
					System.out.println("ThreadD...processed");
				}
			} catch (Throwable t) {
				System.err.println("An exception occured while processing a request:");
				t.printStackTrace();
				continue;
			}
		}
	}


	/** 
	 * Answers a ping request.
	 * @param request the incoming request to process
	 */
	public void processPingRequest(ReporterRequest request) {
		OutputStream rStream = request.outputStream();
		// The ping answer never changes, so it is built once and reused.
		if (pingMsg == null){
			pingMsg = new Message(1016);
		}
		writeToStream(pingMsg, rStream, true);
	}


	/** 
	 * Answers a HiThereRequest with the current state of the spy.
	 * @param request the incoming request to process
	 */
	public void processHiThereRequest(ReporterRequest request) {
		OutputStream rStream = request.outputStream();
		writeToStream(
			new HiThereAnswer(
				isPaused, 
				false, 
				mainClassFound,
				classNotFoundError,
				0,
				true,
				false,
				false,
				null,
				Main.machineID()),
			rStream, true);
	}



	/**
	 * Validates the received Filter and installs it as the global filter.
	 */
	public void processFilterUpdateRequest(ReporterRequest request) {
		Filter f = ((FilterUpdateRequest)request.message()).filter();
		// The filter is validated before it is installed globally.
		f.validateAffectationFlags();
		ThreadD.setGlobalFilter(f);
	}



	public void processPauseRequest(ReporterRequest request) {
		ThreadD.pauseAllThreads();
	}

	public void processResumeRequest(ReporterRequest request) {
		ThreadD.resumeAllThreads();
	}

	public void exitNow() {
		ThreadD.exitNow();
	}

	public void runGarbageCollector() {
		if (gcTrigger == null){
			gcTrigger = new ThreadDGCTrigger();
		}	
		
		// While a collection runs, new requests are dropped, not queued.
		if (gcTrigger.isRunning()){
			// a collection is already in progress
			return; 
		} else {
			gcTrigger.start();
		}
	}


	void writeToStream(Message m, OutputStream wStream, boolean shouldFlush) {
		// Locking the stream keeps messages written from different threads from interleaving.
		// IOExceptions are printed and dropped.
		synchronized(wStream) {
			try {
				m.writeToStream(wStream);
				if (shouldFlush){
					wStream.flush();
				}
			} catch (IOException e) {
				System.out.println("" + e);
			}
		}
	}
	
	public void stop() {
		Main.exitNow();
	}
}
