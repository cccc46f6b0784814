package intuitive.audit;

import intuitive.filter.Filter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import netscape.util.Vector;

/**
 * Entry point of the thread debugger spy. It parses the command line,
 * starts the reporter and listener threads and then runs the main class
 * of the profiled program.
 */
public class ThreadD {

    private static ByteArrayOutputStream    outputBuffer;
    private static ByteArrayOutputStream    errorBuffer;
	static ThreadGroup                      spyThreadGroup;
    static ThreadDReporter                  reporter;
    /**
     * Guarded by waitingForReporterLock. init sets it before the reporter starts, so a clear made
     * before waitForReporter is not lost.
     */
    static boolean                          waitingForReporter;
    static Object                           waitingForReporterLock;
    static Object                           waitingForFilterLock;
    /**
     * Starts true and is only ever cleared, so a filterUpdated call made before waitForFilter is
     * not lost.
     */
    static boolean                          waitingForFilter = true;
    
    static {
        waitingForReporterLock = new Object();
        waitingForFilterLock = new Object();
    }
    
    
    
    
	/**
	 * Called by init in paused mode; blocks until waitingForReporter
	 * is cleared and the lock is notified.
	 */
    public static void waitForReporter() {
        synchronized (waitingForReporterLock){
            // Looping on the flag covers spurious wakeups. Interrupts are swallowed and the wait
            // resumes.
            while(waitingForReporter){
                try {
                    waitingForReporterLock.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }
    
    
    /**
     * Called by init to wait until the filter has been received.
     * This is called only if the spy is to be started in non-paused mode.
     */
    public static void waitForFilter() {
        synchronized (waitingForFilterLock){
            while(waitingForFilter){
                try {
                    waitingForFilterLock.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }
    
    /**
     * Notifies the thread waiting in ThreadD#waitForFilter.
     */
    static void filterUpdated(){
        synchronized(waitingForFilterLock){
            waitingForFilter = false;
            waitingForFilterLock.notify();
        }
    }



    /**
	 * Called by main to create and start the spy threads.
	 */
	static void init(	int port, 
						boolean pause,
                        boolean wait,
                        boolean disableStdio,
						boolean mainClassFound,
						String classNotFoundError,
						boolean noExit) {
		// Without -noexit the group and reporter are daemon, so they do not keep the JVM alive
		// after the application ends.
		spyThreadGroup = new ThreadGroup("__OIAudit__");
		if( noExit) {
			spyThreadGroup.setDaemon(false);
		} else {
			spyThreadGroup.setDaemon(true);
		}
		
		
		reporter = new ThreadDReporter(
			spyThreadGroup, 
			pause,
			mainClassFound,
			classNotFoundError,
			!noExit);
		Listener listener = new Listener(spyThreadGroup, reporter, port);
		listener.setShouldDisableStdio(disableStdio);
		// The native side is initialised before any spy thread runs.
		init0(spyThreadGroup, noExit);
		// The reporter must start first: its start() returns only once the request queue exists,
		// which the listener's requests need.
		waitingForReporter = pause;
		reporter.start();
		listener.start();
		if (pause){
		    waitForReporter();
		} else {
		    // -wait has effect only when not paused.
		    if (wait){
		        waitForFilter();
		    }
		}
	}
    
    static void disableStdio(){
        Service service = Service.defaultService();
        outputBuffer = new ByteArrayOutputStream();
        errorBuffer = new ByteArrayOutputStream();
        service.redirectStdoutAndStderr(new PrintStream(outputBuffer), new PrintStream(errorBuffer));
    }
    
    /**
     * Turns "a.b.C" into "a/b/C", the slash-separated form passed to runProgramWithClass.
     */
    public static String javaClassNameFormat(String originalClassName){
        StringBuffer buffer = new StringBuffer(originalClassName);
        int length = buffer.length();
        for (int i=0 ; i<length ; i++){
            if (buffer.charAt(i) == '.'){
                buffer.setCharAt(i, '/');
            }
        }
        return buffer.toString();
    }


    
	static void usage() {
		System.out.println("Options: [-port <portNumber>] [-dllpath <dir>] [-pause] [-wait] [-noexit] ClassName arg1,arg2,...");
	}
	
	/**
	 * This starts the spy. The following options are processed:
     * @param -port int The port to use
	 * @param -dllpath String The path containing the dll
	 * @param -pause If true, thread will be paused at startup.
     * @param -wait If true, thread will not actually run but wait for the filter to be
     * received from the server
	 * @param -noexit Flag that tells if the JVM should
	 *        exit when the application exits or not.
     *@param className The className or Jar file to use
     *@arg Optional arguments to be passed to the main class
	 */
	public static void main(String[] args) {
		int port = 1470;      
		String className = null;
		Vector arguments = null;
		String dllpath = null;
		boolean hasClassName = false;
		boolean pause = false;
        boolean wait = false;
		boolean disableStdio = false;
		boolean nullProgram = false;
		boolean mainFound = false;
		boolean missingMainClass = false;
		boolean noexit = false;
		String classNotFoundError = null;
		int i,length = args.length;
		for(i = 0; i < length; i++) {
			String currentArg = args[i];
			// Options are read only before the class name. Every later argument goes to the
			// program, even if it starts with '-'.
			if (!hasClassName && currentArg.charAt(0) == '-') {
				// Default port is 1470. A -port with no following argument falls through to usage.
				if (currentArg.equals("-port") && i < (length - 1)) {
					i++;
					port = Integer.parseInt(args[i]);
				} else if (currentArg.equals("-pause")) {
					pause = true;
                } else if (currentArg.equals("-wait")) {
                    wait = true;
				} else if (currentArg.equals("-nostdio")) {
					disableStdio = true;
				} else if (currentArg.equals("-dllpath") && i < (length - 1)) {
					i++;
					dllpath = args[i];
				} else if (currentArg.equals("-noexit")) {
					noexit = true;
				} else {
					usage();
					System.exit(1);
				}
			} else {
				if (!hasClassName) {
					className = args[i];
					hasClassName = true;
					arguments = new Vector();
				} else {
					// we encountered a className.
					// This argument is a program argument
					arguments.addElement(args[i]); 
				}
			}
		}
		// arguments is also null here, so exiting prevents a NullPointerException below.
		if (className == null) {
			usage();
			System.exit(1);
		}
		
		String [] argArray = new String[ arguments.count() ];
		int argCount = arguments.count();
		for(i = 0; i < argCount; i++) {
			argArray[i] = Audit.withoutDoubleQuote( (String)arguments.elementAt(i) );
		}
		
		System.out.println("OptimizeIt Thread Debugger 1.0 Audit System (c) 2000 Intuitive Systems Inc.");
		System.out.println("Port is " + port);
		
		if (dllpath != null) {
			dllpath = Audit.withoutDoubleQuote(dllpath);
		}
		// Must come before init, whose init0 is native.
		Machine.loadNativeCode(dllpath, "threadd");

		// Check className:
		//   check if this is a .jar
		//   and retrieve the main class.
		if ( (className.length() > 4) &&  // className should be "____.jar"
			 (className.indexOf('.')!=-1) &&
			  className.toUpperCase().endsWith(".JAR") ) {

			// Jar support requires java.util.jar.JarFile to be available.
			JarUtil jarUtil = null;
			try {
				// Probing JarFile first lets runtimes without java.util.jar exit with a message.
				// The implementation is loaded by name, so this class does not link against it.
				Class.forName("java.util.jar.JarFile"); 
				jarUtil = (JarUtil)Class.forName("intuitive.audit.JarUtilImplementation").newInstance();
			} catch (Throwable t) {
				System.err.println(String.valueOf(t));
				System.exit(1);
			}
			
			String mainClass = jarUtil.getMainClassForJarFileNamed(className);
			if (mainClass == null) {
				// className stays the jar name, so the lookup below fails and mainFound becomes
				// false.
				missingMainClass = true;
			} else {
				className = mainClass;
			}
		}
  
		// Check NullProgram/MainClass
		if ( !className.equals("intuitive.audit.NullProgram") ) {
			try {
				Class.forName(className);
				mainFound = true;
				classNotFoundError = "";
			} catch (Throwable t) {
				mainFound = false;
				classNotFoundError = t.toString();
			}
		} else {
			// NullProgram starts only the spy. main returns after init without running anything.
			nullProgram = true;
			mainFound = true;
		}

        // Output is redirected before the spy threads start, into the buffers that the listener
        // passes on to the GUI once it connects.
        if (disableStdio) {
            Main.disableStdio();
        }
		init(port, pause, wait, disableStdio, mainFound, classNotFoundError,noexit);


		if (nullProgram) { return; } // no application to run
		
		// Now run the program if it's valid
		//
		String programName = javaClassNameFormat(className);
	
		if (mainFound){
			//
			// Now we set our priority lower so that preemption works.
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY+1);
			runProgramWithClass(programName, argArray);
		} else { // can not start main class
			if (missingMainClass) {
				System.out.println(
					"Error : this Jar file does not contain any main-class.");
			}
			System.out.println("Class " + className + " not found.");
			// Start sleeping, so the connection can proceed normally.
			while(true){
				try {
					Thread.currentThread().sleep(10000000);
				} catch (InterruptedException e){
				}
			}
		}
		
		return;
	}
	
	native static void init0(ThreadGroup tg, boolean noexit);
	native static void runProgramWithClass(String programName, String[] args);
	native static void setGlobalFilter(Filter f);
	native static void pauseAllThreads();
	native static void resumeAllThreads();
	native static void exitNow();
	native static void runGC();
}
