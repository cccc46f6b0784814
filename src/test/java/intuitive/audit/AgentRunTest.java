package intuitive.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static intuitive.audit.AgentSupport.*;

import intuitive.filter.Condition;
import intuitive.filter.Filter;
import intuitive.msg.FilterUpdateRequest;
import intuitive.msg.HiThereAnswer;
import intuitive.msg.Message;
import intuitive.msg.VMInfoAnswer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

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

    Client client;

    /** Live instances and frees of a class. */
    int[] countsOf(String name) throws Exception {
        int[] c = client.countsOf(name);
        return new int[] { c[0] - c[1], c[1] };
    }

    /** Compiles the program in a new directory and starts the agent on it; connects a client. */
    Process startAgent(String name, String program, String... options) throws Exception {
        int port = freePort();
        Process agent = audit(compile(name, program), port, options);
        client = new Client(port);
        return agent;
    }

    @Test
    public void pausedProgramRunsOnResumeAndItsInstancesAreCounted() throws Exception {
        Process agent = startAgent("Prog", PROGRAM, "-pause", "-nostdio", "-noexit", "Prog", "\"two words\"");
        try {
            HiThereAnswer hello = (HiThereAnswer) client.ask(new Message(19), Message.HI_THERE_ANSWER);
            assertTrue(hello.isPaused() && hello.mainClassFound());
            assertEquals(1, hello.CPUProfilerVersion());
            assertEquals(0, countsOf("Prog$Thing")[0]);

            client.send(new Message(18));
            for (int i = 0; i < 100 && countsOf("Prog$Thing")[0] < 1234; i++)
                Thread.sleep(100);
            assertEquals(1234, countsOf("Prog$Thing")[0]);
            client.send(new Message(3));  // GC: the garbage is freed, the kept things stay
            for (int i = 0; i < 100 && countsOf("Prog$Garbage")[1] < 500; i++)
                Thread.sleep(100);
            assertEquals(500, countsOf("Prog$Garbage")[1]);
            assertEquals(0, countsOf("Prog$Garbage")[0]);
            assertEquals(1234, countsOf("Prog$Thing")[0]);

            VMInfoAnswer info = (VMInfoAnswer) client.ask(new Message(28), 1022);
            assertTrue(info.classCount() > 400 && info.threadCount() > 0 && info.GCGeneration() > 0);
            // -noexit: the program's System.exit was refused, the VM waits for the GUI.
            assertTrue(client.output.toString(), client.output.indexOf("allocated two words") >= 0
                       && client.output.indexOf("System.exit(3) invoked. Ignored") >= 0);
            assertTrue(agent.isAlive());
            client.send(new Message(16));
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
            client.ask(new Message(19), Message.HI_THERE_ANSWER);
            client.send(new Message(18));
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
            client.send(new FilterUpdateRequest(filter));
            client.ask(new Message(0), 1016);
            Files.createFile(go);
            for (int i = 0; i < 100 && client.output.indexOf("done") < 0; i++) {
                Thread.sleep(100);
                countsOf("Left");
            }
            assertEquals(101, countsOf("Left")[0]);
            assertEquals(100, countsOf("Filt$Kept")[0]);
            client.send(new Message(16));
            assertTrue(agent.waitFor(20, TimeUnit.SECONDS));
        } finally {
            agent.destroyForcibly();
        }
    }

    /** With -nostdio each line reaches the client when it is written, the last ones before the VM ends too. */
    @Test
    public void programOutputReachesTheClientUpToItsLastLine() throws Exception {
        Process agent = startAgent("Lines", "public class Lines { public static void main(String[] a) {"
            + " for (int i = 0; i < 14; i++) System.out.println(\"line \" + i); System.out.println(\"done\"); } }",
            "-pause", "-nostdio", "Lines");
        try {
            client.ask(new Message(19), Message.HI_THERE_ANSWER);
            try {
                client.ask(new Message(18), -1);  // resume, then read until the VM ends
            } catch (Exception end) {
            }
            assertTrue(client.output.toString(), client.output.indexOf("line 13\ndone") >= 0);
            assertTrue(agent.waitFor(20, TimeUnit.SECONDS));
        } finally {
            agent.destroyForcibly();
        }
    }
}
