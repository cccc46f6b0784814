package intuitive.optit.threadd;

import intuitive.msg.Message;
import intuitive.optit.VMProcess;

//
// The VMProcess used by the Thread Debugger.
//
public class ThreadDProcess extends VMProcess {

    protected String auditSystemMainClass() {
	return "intuitive.audit.ThreadD";
    }

    protected String oiiDLLOption() {
	return "-Xruntdi";
    }

    public boolean attach () {
	boolean attached;
	
	attached = super.attach();
	
	// Runs only when the attach succeeded and the listener is connected. In every case, the result
	// of super.attach is returned unchanged.
	if (attached && listener.isConnected()) {
            // pretend we did runs before. This allows the UI to
            // be set correctly.
            hasRun = true;
	    // flag the task as "Running".
	    setStatus(1);		
	    Message msg = new Message(19);
            listener.sendRequest(msg);
	    updateCodeFilter();
	    // Only when pausesAfterLaunch is set does this replace the "Running" status, after the
	    // request is sent.
	    if (pausesAfterLaunch) {
	        setStatus(2);
	    }
	}
	
	return (attached);
    }
}
