package intuitive.audit;

/**
 * A class called by the reporter when the profiling client
 * wants to try to free some memory.
 */
public class ThreadDGCTrigger extends GCTrigger {
    /**
     * isRunning is updated under this lock so the reporter skips overlapping requests.
     */
    public void run(){
        synchronized(this){
            isRunning = true;
        }
        ThreadD.runGC();
        synchronized(this){
            isRunning = false;
        }
    }
}
