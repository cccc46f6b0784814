/*
 * Connects a socket to host and port and starts a reader thread. That thread decodes each incoming
 * Message and posts it as a CommandEvent to the application's event loop for the given processor.
 * Outgoing messages go through a CommandSender, which writes to the same socket on its own thread.
 * sendMessage works only after connect() has succeeded, since connect creates the sender.
 */
package intuitive.remote;

import intuitive.msg.Message;
import intuitive.optit.OptIt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import netscape.application.Application;
import netscape.application.EventLoop;
import netscape.application.EventProcessor;

public class CommandListener implements Runnable {

    Socket socket;
    InputStream is;
    OutputStream os;
    Thread listeningThread;
    String host;
    int port;
    CommandSender cmdSender;
    EventProcessor eventProcessor;

    public CommandListener(EventProcessor proc) {
        eventProcessor = proc;
    }

    public CommandListener(String host, int port, EventProcessor proc) {
        this.host = host;
        this.port = port;
        eventProcessor = proc;
    }

    public boolean connect() {
        try {
            // The final true argument asks for a stream (TCP) socket.
            socket = new Socket(host, port, true);
            is = new BufferedInputStream(socket.getInputStream());
            os = new BufferedOutputStream(socket.getOutputStream());
        } catch (IOException e) {
            // Any streams or socket that were opened are released, and no thread is started.
            disconnect();
            return false;
        }

        listeningThread = new Thread(Thread.currentThread().getThreadGroup(),
                                     this, "CommandListener");
        listeningThread.start();

        // Command sender
        cmdSender = new CommandSender(os);
        return true;
    }

    /**
     * This is true only between a successful connect() and the next disconnect().
     */
    public boolean isConnected() {
        if (socket != null && is != null && os != null &&
            listeningThread != null)
            return true;
        else
            return false;
    }

    /**
     * Each resource is nulled after it is released, so repeated calls do nothing more. Close
     * errors are ignored.
     */
    public void disconnect() {
        if (listeningThread != null) {
            listeningThread.stop();
            listeningThread = null;
        }

        if (os != null) {
            try {
                os.close();
            } catch (IOException e) {
            }

            os = null;
        }

        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
            }

            is = null;
        }

        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
            }

            socket = null;
        }
    }

    public void sendMessage(Message m) {
        cmdSender.sendMessage(m);
    }

    public void run() {
        EventLoop eventLoop = ((OptIt) Application.application()).eventLoop();

        while (true) {
            try {
                // This blocks until a whole message arrives. The message is posted rather than
                // handled here, so it is processed on the event-loop thread.
                Message msg = Message.messageFromStream((InputStream) is);
                // Post a new event
                eventLoop.addEvent(new CommandEvent(msg, eventProcessor));
            } catch (EOFException eof) {
                // End of stream means the peer closed the connection. A QUIT command is posted as
                // if it had been received, and then reading stops.
                processCommand(new RemoteMessage(RemoteMessage.QUIT, null));
                ((OptIt) Application.application()).console().appendLog("Closing OptIt");
                break;
            } catch (IOException e) {
                System.out.println("** CommanListenner : error");
                ((OptIt) Application.application()).console().appendLog("** CommanListenner : error " + e);
                break;
            }
        }
    }
    /**
     * Callers also use this to post a command locally, along the same path as messages read from
     * the socket.
     */
    public void processCommand(Message msg) {
        ((OptIt) Application.application()).eventLoop().addEvent(new CommandEvent(msg, eventProcessor));
    }
}
