package intuitive.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import intuitive.msg.ClassInfoAnswer;
import intuitive.msg.HiThereAnswer;
import intuitive.msg.InstanceInfoAnswer;
import intuitive.msg.LogAnswer;
import intuitive.msg.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

/**
 * What the tests that run the agent share: a program made here, a free loopback port, a VM with
 * the installation's classes and libraries, and a client of the agent protocol.
 */
public class AgentSupport {
    public static final String LIB = new File("target/optit/lib").getAbsolutePath();

    /** Compiles the source of class name (with the options) in a new directory. */
    public static Path compile(String name, String source, String... options) throws Exception {
        Path dir = Files.createTempDirectory("prog");
        Path file = Files.write(dir.resolve(name + ".java"), source.getBytes());
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                join(options, "-d", dir.toString(), file.toString())));
        return dir;
    }

    public static int freePort() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    /** Runs java with the installation's jar and dir on the class path, in dir; its output goes to dir/run.log. */
    public static Process java(Path dir, String... args) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(join(new String[] {"java", "-cp",
                LIB + "/optit.jar" + File.pathSeparator + dir}, args)).directory(dir.toFile());
        builder.environment().put("LD_LIBRARY_PATH", LIB);
        builder.redirectErrorStream(true).redirectOutput(
                ProcessBuilder.Redirect.appendTo(dir.resolve("run.log").toFile()));
        return builder.start();
    }

    /** Runs the agent's main class on port with the arguments (options, program, its arguments). */
    public static Process audit(Path dir, int port, String... args) throws Exception {
        return java(dir, join(new String[] {"intuitive.audit.Audit", "-port", "" + port}, args));
    }

    public static String[] join(String[] head, String... tail) {
        return Stream.concat(Arrays.stream(head), Arrays.stream(tail)).toArray(String[]::new);
    }

    /** Connects to the port, waiting up to 10 s for it to listen. */
    public static Socket connect(int port) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return new Socket("localhost", port);
            } catch (java.net.ConnectException e) {
                assertTrue(i < 100);
                Thread.sleep(100);
            }
        }
    }

    /** A client of the agent protocol, keeping the output, class names and counts that come along. */
    public static class Client {
        public final Socket socket;
        public final InputStream in;
        public final OutputStream out;
        public final StringBuilder output = new StringBuilder();
        public final Map<Integer, String> classNames = new HashMap<>();
        public final Map<String, int[]> counts = new HashMap<>();  // allocations, frees
        public HiThereAnswer hello;

        public Client(int port) throws Exception {
            socket = connect(port);
            socket.setSoTimeout(60000);
            in = new BufferedInputStream(socket.getInputStream());
            out = new BufferedOutputStream(socket.getOutputStream());
        }

        /** Sends a request and reads until a message of the answer type. */
        public Message ask(Message request, int answer) throws Exception {
            send(request);
            for (;;) {
                Message m = Message.messageFromStream(in);
                if (m instanceof LogAnswer)
                    output.append(new String(((LogAnswer) m).body()));
                if (m instanceof ClassInfoAnswer) {
                    ClassInfoAnswer c = (ClassInfoAnswer) m;
                    for (int i = 0; i < c.classCount(); i++)
                        classNames.put(c.idForClassAtIndex(i), c.nameForClassAtIndex(i));
                }
                if (m instanceof InstanceInfoAnswer) {
                    InstanceInfoAnswer a = (InstanceInfoAnswer) m;
                    for (int i = 0; i < a.classCount(); i++) {
                        int[] c = counts.computeIfAbsent(classNames.get(a.idForClassAtIndex(i)), k -> new int[2]);
                        c[0] += a.allocCountForClassAtIndex(i);
                        c[1] += a.freeCountForClassAtIndex(i);
                    }
                }
                if (m.type() == answer)
                    return m;
            }
        }

        public void send(Message message) throws Exception {
            message.writeToStream(out);
            out.flush();
        }

        public int[] countsOf(String name) throws Exception {
            ask(new Message(2), 1002);
            return counts.getOrDefault(name, new int[2]);
        }
    }
}
