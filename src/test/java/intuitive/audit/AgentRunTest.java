package intuitive.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import intuitive.filter.Condition;
import intuitive.filter.Filter;
import intuitive.msg.ClassInfoAnswer;
import intuitive.msg.FilterUpdateRequest;
import intuitive.msg.HiThereAnswer;
import intuitive.msg.InstanceInfoAnswer;
import intuitive.msg.LogAnswer;
import intuitive.msg.Message;
import intuitive.msg.VMInfoAnswer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.tools.ToolProvider;

import org.junit.Test;

/**
 * The agent run from its main class on a program made here, with a client on a free loopback
 * port that speaks the protocol through the msg classes as the GUI does.
 */
public class AgentRunTest {

    static final String PROGRAM =
        "public class Prog {\n" +
        "  static class Thing {}\n" +
        "  static class Garbage {}\n" +
        "  static Object[] kept = new Object[1234];\n" +
        "  public static void main(String[] args) {\n" +
        "    for (int i = 0; i < kept.length; i++) kept[i] = new Thing();\n" +
        "    for (int i = 0; i < 500; i++) new Garbage().hashCode();\n" +
        "    System.out.println(\"allocated \" + args[0]);\n" +
        "    System.exit(3);\n" +
        "  }\n" +
        "}\n";

    InputStream in;
    OutputStream out;
    StringBuilder output = new StringBuilder();
    Map<Integer, String> classNames = new HashMap<>();
    Map<String, int[]> counts = new HashMap<>();  // live instances, frees

    /** Sends a request and reads until a message of the answer type, keeping what comes along. */
    Message ask(int request, int answer) throws Exception {
        new Message(request).writeToStream(out);
        out.flush();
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
                    c[0] += a.allocCountForClassAtIndex(i) - a.freeCountForClassAtIndex(i);
                    c[1] += a.freeCountForClassAtIndex(i);
                }
            }
            if (m.type() == answer)
                return m;
        }
    }

    int[] countsOf(String name) throws Exception {
        ask(2, 1002);
        return counts.getOrDefault(name, new int[2]);
    }

    /** Compiles the program in a new directory and starts the agent on it; connects in and out. */
    Process startAgent(String name, String program, String... options) throws Exception {
        Path dir = Files.createTempDirectory("prog");
        Files.write(dir.resolve(name + ".java"), program.getBytes());
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-d", dir.toString(), dir.resolve(name + ".java").toString()));
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String lib = new File("target/optit/lib").getAbsolutePath();
        List<String> command = new ArrayList<>(Arrays.asList("java", "-cp",
                lib + "/optit.jar" + File.pathSeparator + dir, "intuitive.audit.Audit", "-port", "" + port));
        command.addAll(Arrays.asList(options));
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.environment().put("LD_LIBRARY_PATH", lib);
        builder.redirectErrorStream(true).redirectOutput(dir.resolve("agent.log").toFile());
        Process agent = builder.start();
        Socket socket = null;
        for (int i = 0; socket == null; i++) {
            try {
                socket = new Socket("localhost", port);
            } catch (java.net.ConnectException e) {
                assertTrue(i < 100);
                Thread.sleep(100);
            }
        }
        in = new BufferedInputStream(socket.getInputStream());
        out = new BufferedOutputStream(socket.getOutputStream());
        return agent;
    }

    @Test
    public void pausedProgramRunsOnResumeAndItsInstancesAreCounted() throws Exception {
        Process agent = startAgent("Prog", PROGRAM, "-pause", "-nostdio", "-noexit", "Prog", "\"two words\"");
        try {
            HiThereAnswer hello = (HiThereAnswer) ask(19, Message.HI_THERE_ANSWER);
            assertTrue(hello.isPaused() && hello.mainClassFound());
            assertEquals(1, hello.CPUProfilerVersion());
            assertEquals(0, countsOf("Prog$Thing")[0]);

            new Message(18).writeToStream(out);
            for (int i = 0; i < 100 && countsOf("Prog$Thing")[0] < 1234; i++)
                Thread.sleep(100);
            assertEquals(1234, countsOf("Prog$Thing")[0]);
            new Message(3).writeToStream(out);  // GC: the garbage is freed, the kept things stay
            for (int i = 0; i < 100 && countsOf("Prog$Garbage")[1] < 500; i++)
                Thread.sleep(100);
            assertEquals(500, countsOf("Prog$Garbage")[1]);
            assertEquals(0, countsOf("Prog$Garbage")[0]);
            assertEquals(1234, countsOf("Prog$Thing")[0]);

            VMInfoAnswer info = (VMInfoAnswer) ask(28, 1022);
            assertTrue(info.classCount() > 400 && info.threadCount() > 0 && info.GCGeneration() > 0);
            // -noexit: the program's System.exit was refused, the VM waits for the GUI.
            assertTrue(output.toString(), output.indexOf("allocated two words") >= 0
                       && output.indexOf("System.exit(3) invoked. Ignored") >= 0);
            assertTrue(agent.isAlive());
            new Message(16).writeToStream(out);
            out.flush();
            assertTrue(agent.waitFor(20, TimeUnit.SECONDS));
            assertEquals(0, agent.exitValue());
        } finally {
            agent.destroyForcibly();
        }
    }

    static final String FILTERED =
        "class Left {\n" +
        "  static Object make() { return new Left(); }\n" +
        "}\n" +
        "public class Filt {\n" +
        "  static class Kept {}\n" +
        "  static Object[] all = new Object[1000];\n" +
        "  public static void main(String[] args) throws Exception {\n" +
        "    int n = 0;\n" +
        "    for (int round = 0; round < 2; round++) {\n" +
        "      while (round == 1 && !new java.io.File(args[0]).exists()) Thread.sleep(20);\n" +
        "      for (int i = 0; i < 100; i++) { all[n++] = new Kept(); all[n++] = Left.make(); }\n" +
        "      all[n++] = new Left();\n" +
        "    }\n" +
        "    System.out.println(\"done\");\n" +
        "    Thread.sleep(60000);\n" +
        "  }\n" +
        "}\n";

    /** The memory profiler leaves out what the methods that a filter names allocate. */
    @Test
    public void filterFromCommandLineThenFromClientLeavesOutWhatMatchedMethodsAllocate() throws Exception {
        Path go = Files.createTempDirectory("go").resolve("go");
        Process agent = startAgent("Filt", FILTERED, "-pause", "-nostdio",
                "-filter:patternList=(Left,Nothing),operation=or,memory=t", "Filt", go.toString());
        try {
            ask(19, Message.HI_THERE_ANSWER);
            new Message(18).writeToStream(out);
            // Left.make() matches "Left.*": its Lefts are not counted, the one made in main is.
            for (int i = 0; i < 100 && countsOf("Filt$Kept")[0] < 100; i++)
                Thread.sleep(100);
            assertEquals(100, countsOf("Filt$Kept")[0]);
            assertEquals(1, countsOf("Left")[0]);

            // The client's filter replaces it: main() now matches both patterns, Left.make() not.
            Filter filter = new Filter();
            Condition main = new Condition("main", false, "Filt", Condition.AND_OPERATION);
            main.addPattern("*.main()");
            filter.addCondition(main, false, true, "");
            new FilterUpdateRequest(filter).writeToStream(out);
            ask(0, 1016);
            Files.createFile(go);
            for (int i = 0; i < 100 && output.indexOf("done") < 0; i++) {
                Thread.sleep(100);
                countsOf("Left");
            }
            assertEquals(101, countsOf("Left")[0]);
            assertEquals(100, countsOf("Filt$Kept")[0]);
            new Message(16).writeToStream(out);
            out.flush();
            assertTrue(agent.waitFor(20, TimeUnit.SECONDS));
        } finally {
            agent.destroyForcibly();
        }
    }
}
