/*
 * Runs a subclass's encoding on a background thread and lets callers poll for completion.
 * encodeData must be called repeatedly: the first call stores the encoder and starts the thread,
 * and later calls return true once, after run has set encodingDone. run resets the error flag,
 * records any IOException through reportError and then marks encoding done. encodingDone is
 * volatile so the polling thread sees the worker's write.
 */
package intuitive.optit;

import java.io.IOException;

/**
* This class implements the basic functionality for data extracters that encode asynchronously.
*/
public abstract class GenericExtracter implements DataExtracter, Runnable {
    Thread encodingThread;
    DataEncoder encoder;
    volatile boolean encodingDone;
    boolean errorOccured;
    String error;

    public boolean encodeData(DataEncoder encoder) {
        if (this.encoder == null) {
            this.encoder = encoder;
            encodingThread = new Thread(this);
            encodingDone = false;
            encodingThread.start();
        } else if (encodingDone) {
            encodingThread = null;
            encodingDone = false;
            return true;
        }
        return false;
    }

    /**
     * Stops a running worker and clears the encoder, so the next encodeData call starts a fresh
     * encoding.
     */
    public void abortEncoding(DataEncoder encoder) {
        if (this.encoder != null) {
            if (encodingThread != null) {
                encodingThread.stop();
                encodingThread = null;
            }
            this.encoder = null;
            encodingDone = false;
        }
    }

    public abstract void encodeDataImplementation(DataEncoder encoder) throws IOException;

    public DataEncoder encoder() {
        return encoder;
    }

    public void run() {
        errorOccured = false;

        try {
            encodeDataImplementation(encoder);
        } catch (IOException e) {
            reportError(String.valueOf(e));
        }

        encodingDone = true;
    }

    public abstract boolean prepareData();

    public void reportError(String theError) {
        error = theError;
        errorOccured = true;
    }

    public boolean errorOccured() {
        return errorOccured;
    }

    public String lastError() {
        return error;
    }
}
