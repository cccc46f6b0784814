/*
 * Runs the thread debugger agent on Ticker, which prints "tick n" every 50 ms, and judges from the
 * number of printed lines whether the program is held or running after each message. start
 * launches the JVM and a reader thread that counts tick lines into ticks, and connects the socket
 * last. hello, send and waitForTicksAbove then use that socket and counter, and end kills the
 * process after each test.
 */
package intuitive.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static intuitive.audit.AgentSupport.*;

import intuitive.filter.Filter;
import intuitive.msg.FilterUpdateRequest;
import intuitive.msg.HiThereAnswer;
import intuitive.msg.Message;
import intuitive.optit.Native;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The thread debugger agent run as the GUI runs it (-Xruntdi, intuitive.audit.ThreadD) on a
 * program that prints a line every 50 ms, driven by a client on a free loopback port.
 */
public class ThreadDAgentTest {
    /**
     * Compiled once for the class; each test starts its own agent process.
     */
    static Path programDir;
    Process agent;
    Socket socket;
    /**
     * Incremented by the reader thread and read by the test thread, hence atomic.
     */
    final AtomicInteger ticks = new AtomicInteger();

    @BeforeClass public static void compileProgram() throws Exception {
        programDir = compile("Ticker", "public class Ticker { public static void main(String[] a) throws Exception {"
            + " for (int i = 0; ; i++) { System.out.println(\"tick \" + i); Thread.sleep(50); } } }");
    }

    /** Starts the agent with an option on a free port, counts the program's lines, connects. */
    void start(String option) throws Exception {
        int port = freePort();
        // Output and error are merged so a single reader sees every line. Draining it also keeps
        // the program from blocking on a full pipe.
        agent = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Xruntdi", "-cp",
            "target/optit/lib/optit.jar" + File.pathSeparator + programDir, "intuitive.audit.ThreadD", "-port", "" + port,
            option, "Ticker").redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(agent.getInputStream()));
        new Thread(() -> {
            try {
                // Ends when the process exits and the stream closes; read errors are dropped since
                // only the counter matters.
                for (String line; (line = output.readLine()) != null; )
                    if (line.startsWith("tick"))
                        ticks.incrementAndGet();
            } catch (Exception e) {
            }
        }).start();
        socket = connect(port);
    }

    void send(Message message) throws Exception {
        message.writeToStream(socket.getOutputStream());
        // Flushed after each message so the agent gets it at once.
        socket.getOutputStream().flush();
    }

    HiThereAnswer hello() throws Exception {
        send(new Message(19));
        // Casts whatever message arrives next on the socket, so any other message arriving first
        // would fail the cast.
        return (HiThereAnswer) Message.messageFromStream(socket.getInputStream());
    }

    void waitForTicksAbove(int count) throws InterruptedException {
        // Polls up to 100 times at 100 ms, about 10 seconds, then fails unless ticks has passed
        // count.
        for (int i = 0; i < 100 && ticks.get() <= count; i++)
            Thread.sleep(100);
        assertTrue(ticks.get() > count);
    }

    @After public void end() {
        agent.destroyForcibly();
    }

    @Test public void pauseAndResumeStopAndRestartTheProgram() throws Exception {
        start("-pause");
        HiThereAnswer hello = hello();
        assertTrue(hello.isPaused());
        assertTrue(hello.mainClassFound());
        assertEquals(Native.machineID(), hello.machineID());
        Thread.sleep(500);
        // With -pause, half a second after hello must pass without one printed line.
        assertEquals(0, ticks.get());

        send(new Message(18));
        waitForTicksAbove(0);
        send(new Message(17));
        // The 300 ms wait lets lines already in flight be counted before the baseline is taken.
        Thread.sleep(300);
        int pausedAt = ticks.get();
        Thread.sleep(700);
        // No new line in 700 ms, where a running program would print about 14.
        assertEquals(pausedAt, ticks.get());
        send(new Message(18));
        waitForTicksAbove(pausedAt);

        send(new Message(17));
        send(new Message(16));
        // The process must end within 10 seconds of the last two messages.
        assertTrue(agent.waitFor(10, TimeUnit.SECONDS));
    }

    @Test public void waitEndsWithTheFilterAndTheProgramEndsWithTheConnection() throws Exception {
        start("-wait");
        assertFalse(hello().isPaused());
        Thread.sleep(500);
        // With -wait, hello reports not paused, yet no line may appear until the filter update is
        // sent.
        assertEquals(0, ticks.get());
        send(new FilterUpdateRequest(new Filter()));
        waitForTicksAbove(0);
        send(new Message(3));
        // The process must exit within 10 seconds once message 3 is sent and the connection is
        // closed.
        socket.close();
        assertTrue(agent.waitFor(10, TimeUnit.SECONDS));
    }
}
