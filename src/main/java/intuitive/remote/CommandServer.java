/*
 * Runs a daemon thread that opens a server socket on a free loopback port and accepts one client
 * at a time. The thread reads incoming messages only to notice when the connection breaks, then
 * tears it down and accepts again. send() writes to the current client from any thread. Callers
 * poll the started and connected flags; start() blocks until the thread has begun.
 */
package intuitive.remote;

import intuitive.msg.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

public class CommandServer implements Runnable {

    Thread thread;
    int listenPort;
    /**
     * This is volatile because the server thread sets it while other threads poll it.
     */
    volatile boolean connected = false;
    ServerSocket srv;
    Socket socket;
    InputStream input;
    OutputStream output;
    /**
     * Becomes true once the server socket exists and accept is about to be called.
     */
    boolean started = false;

    public CommandServer() {
        // The daemon flag keeps this thread from holding the JVM open.
        thread = new Thread(new ThreadGroup("CommandServer"), this);
        thread.setDaemon(true);
        thread.setPriority(Thread.MAX_PRIORITY);
    }

    public int port() {
        return listenPort;
    }

    /**
     * The lock is held while the thread starts, and run takes the same lock before notifying, so
     * the notify cannot come before this wait begins.
     */
    public void start() {
        synchronized (this) {
            thread.start();
            while (true) {
                try {
                    this.wait();
                    break;
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Local copies are closed because the server thread may null the fields at the same time.
     * Closing them unblocks a pending accept or read.
     */
    public void stop() {
        thread.interrupt();
        started = false;
        connected = false;
        ServerSocket s = srv;
        Socket c = socket;
        try {
            if (s != null) s.close();
        } catch (IOException e) { }
        try {
            if (c != null) c.close();
        } catch (IOException e) { }
        socket = null;
        input = null;
        output = null;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean send(Message m) {
        // Synchronizing on the stream keeps messages from concurrent senders from interleaving.
        // The flush is needed because the stream is buffered.
        OutputStream out = output;
        if (!connected || out == null) {
            System.out.println("Server is not running");
            return false;
        }
        synchronized (out) {
            try {
                m.writeToStream((OutputStream) out);
                out.flush();
            } catch (IOException e) {
                System.out.println(String.valueOf(e));
                return false;
            }
        }
        return true;
    }

    public void run() {
        // Notify that we have started
        synchronized (this) {
            this.notify();
        }
        while (!Thread.currentThread().isInterrupted()) {
            // A dropped connection's socket and streams are released before the next accept.
            if (!connected) {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) { }
                    socket = null;
                }

                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) { }
                    input = null;
                }

                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) { }
                    output = null;
                }

                try {
                    if (srv == null) {
                        // Port 0 lets the system pick a free port, with a backlog of 50.
                        // getByName(null) gives the loopback address. The chosen port is read
                        // through port().
                        srv = new ServerSocket(0, 50, InetAddress.getByName(null));
                        listenPort = srv.getLocalPort();
                    }
                    started = true;
                    socket = srv.accept();
                    input = new BufferedInputStream(socket.getInputStream());
                    output = new BufferedOutputStream(socket.getOutputStream());
                    connected = true;
                } catch (IOException e) {
                    System.err.println("CommandServer: " + e);
                    started = connected = false;
                }
            } else {
                try {
                    // The decoded message is discarded. Reading only serves to detect when the
                    // connection ends.
                    Message.messageFromStream(input);
                } catch (SocketException e) {
                    // Clearing the flag sends the next loop pass back to tear down the connection
                    // and accept a new one.
                    connected = false;
                } catch (Throwable e) {
                    System.err.println("CommandServer, error while receiving " +
                                     "messages:" + e);
                    e.printStackTrace();
                    connected = false;
                }
            }
        }
    }

}
