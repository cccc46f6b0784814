/*
 * Runs Hot under the agent's -Xrunoii library, connects a Client, and compares the hot spot of the
 * thread "worker" in two runs: first a sampling run started from the command line, then an
 * instrumentation run requested over the socket. profile drives one test's runs. hotSpotOfWorker
 * finds the worker's group path and name among the profiled threads, then fetches its profile and
 * the names of its methods. The client and ignored fields carry state between these two methods,
 * so profile must set client before hotSpotOfWorker runs.
 */
package intuitive.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static intuitive.audit.AgentSupport.*;

import intuitive.msg.HiThereAnswer;
import intuitive.msg.MethodAnswer;
import intuitive.msg.MethodRequest;
import intuitive.msg.Message;
import intuitive.msg.PNode;
import intuitive.msg.ProfileAnswer;
import intuitive.msg.ProfileRequest;
import intuitive.msg.ProfiledThreadsAnswer;
import intuitive.msg.StartProfilerRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import netscape.util.Hashtable;
import netscape.util.Vector;

import org.junit.Test;

/**
 * The agent's CPU profiler on a program made here whose thread "worker" spends its time in
 * Hot.spin: started from the agent's command line (sampler), then again through the protocol in
 * instrumentation mode (-Xrunoii), each time the profile of that thread names Hot.spin its hot spot;
 * with a filter ignoring Hot.spin for CPU, its caller Hot.work is the hot spot instead.
 */
public class CPUProfilerAgentTest {

    /**
     * spin does 200000 square roots per call, work calls it twice, and the daemon worker calls
     * work forever. So join never returns and the program runs until the test kills it. The line
     * numbers asserted later count lines of this text: 4 is the loop inside spin, and 6 is work's
     * only line.
     */
    static final String PROGRAM =
        "public class Hot {\n" +
        "  static double sink;\n" +
        "  static void spin() {\n" +
        "    for (int i = 0; i < 200000; i++) sink += Math.sqrt(i);\n" +
        "  }\n" +
        "  static void work() { spin(); spin(); }\n" +
        "  public static void main(String[] args) throws Exception {\n" +
        "    Thread t = new Thread(new ThreadGroup(\"workers\"), () -> { for (;;) work(); }, \"worker\");\n" +
        "    t.setDaemon(true);\n" +
        "    t.start();\n" +
        "    t.join();\n" +
        "  }\n" +
        "}\n";

    /**
     * Set by profile once the agent listens; ask and hotSpotOfWorker fail if called before that.
     */
    Client client;
    String ignored; // a method that no profile may name

    /**
     * Goes through the client so that log, class and count messages arriving before the answer are
     * still absorbed.
     */
    Message ask(Message request, int answer) throws Exception {
        return client.ask(request, answer);
    }

    /** Stops the profiler and returns the hot spot of the thread "worker" and its profile's top. */
    String[] hotSpotOfWorker() throws Exception {
        // No answer is awaited here; the next ask reads past anything this message produces until
        // a message of type 1010 arrives.
        client.send(new Message(13));
        ProfiledThreadsAnswer threads = (ProfiledThreadsAnswer) ask(new Message(14), 1010);
        Vector path = null;
        String name = null;
        // Each group's "P" entry is its path, and the path's string form is the key for
        // threadsForGroup. Thread names carry a suffix, hence the prefix match on "worker 0x".
        Vector groups = threads.threadGroups();
        for (int i = 0; i < groups.count(); i++) {
            Vector p = (Vector) ((Hashtable) groups.elementAt(i)).get("P");
            Vector list = threads.threadsForGroup(p.toString());
            for (int j = 0; j < list.count(); j++) {
                String n = (String) ((Hashtable) list.elementAt(j)).get("N");
                if (n.startsWith("worker 0x")) {
                    path = p;
                    name = n;
                    // The worker's "B" entry must parse as a positive decimal number.
                    assertTrue(Integer.parseInt((String) ((Hashtable) list.elementAt(j)).get("B")) > 0);
                }
            }
        }
        assertNotNull(threads.toString(), name);
        // The worker's group was created inside main's group, which sits under system, so the path
        // has three parts.
        assertEquals("(system, main, workers)", path.toString());
        ProfileRequest request = new ProfileRequest();
        request.setRequestedThreadGroupPath(path);
        request.setRequestedThread(name);
        request.setIncludesHotSpots(true);
        ProfileAnswer profile = (ProfileAnswer) ask(request, 1019);
        int[] ids = profile.getMethodIDS();
        // Picks the index with the largest inner time, starting from index 0. For example, inner
        // times {2, 40, 5} give hot = 1. That time must then exceed half the profile's duration.
        int hot = 0;
        for (int i = 1; i < ids.length; i++)
            if (profile.getInnerTimes()[i] > profile.getInnerTimes()[hot])
                hot = i;
        assertTrue(profile.getInnerTimes()[hot] > profile.profileDuration() / 2);
        // All ids are named in one request. The answer's indices follow ids, so hot indexes both
        // arrays.
        MethodAnswer method = (MethodAnswer) ask(new MethodRequest(ids), 1021);
        // When ignored is null, equals never matches and the check passes. When it is set, no
        // profiled method may have that name.
        for (int i = 0; i < ids.length; i++)
            assertTrue(!method.nameForMethodAtIndex(i).equals(ignored));
        // The first child of the tree is the top of the profile; for the sampler run it is
        // expected to be java.lang.Thread.run.
        PNode top = profile.tree().childAtIndex(0);
        // In order: the method name, class, source file, first line, profiler type and top label.
        // profile compares the first four with hotSpot.
        return new String[] { method.nameForMethodAtIndex(hot), method.classNameForMethodAtIndex(hot),
                              method.sourceNameForMethodAtIndex(hot), "" + method.firstLineNumberForMethodAtIndex(hot),
                              "" + profile.getProfilerType(), top.label() };
    }

    @Test
    public void theProfileOfAThreadNamesTheMethodItSpendsItsTimeIn() throws Exception {
        profile(Arrays.asList("Hot.spin()", "Hot", "Hot.java", "4"));
    }

    @Test
    public void aMethodIgnoredForCPUGivesItsTimeToItsCaller() throws Exception {
        ignored = "Hot.spin()";
        // With the filter naming Hot.spin() for CPU, the time goes to Hot.work, whose only line is
        // 6.
        profile(Arrays.asList("Hot.work()", "Hot", "Hot.java", "6"), "-filter:patternList=(\"Hot.spin()\"),CPU=t,memory=f");
    }

    /** Runs Hot under the agent (with the options given) and checks the hot spot of each mode. */
    void profile(List<String> hotSpot, String... options) throws Exception {
        int port = freePort();
        // java() sets LD_LIBRARY_PATH so that -Xrunoii finds the agent's native library.
        // -startCPUprofiler starts the sampler before Hot runs. Any filter options go between it
        // and the class name.
        Process agent = java(compile("Hot", PROGRAM), join(new String[] {"-Xrunoii", "intuitive.audit.Audit", "-port", "" + port,
                "-startCPUprofiler:type=sampler,samplingPeriod=5,onlyCPU=true"}, join(options, "Hot")));
        try {
            client = new Client(port);
            HiThereAnswer hello = (HiThereAnswer) ask(new Message(19), Message.HI_THERE_ANSWER);
            assertTrue(hello.isCPUProfilerStarted());
            // Gives each mode 1.5 s of profiling before the profile is read.
            Thread.sleep(1500);
            List<String> sampled = new ArrayList<>(hotSpot);
            // The sampler run adds profiler type 0 and Thread.run as the top label.
            sampled.addAll(Arrays.asList("0", "java.lang.Thread.run"));
            assertEquals(sampled, Arrays.asList(hotSpotOfWorker()));

            // This request with 1 as its first argument switches to instrumentation, which the
            // next profile reports as type 1.
            client.send(new StartProfilerRequest(1, true, false, 50, 0, false, 0));
            Thread.sleep(1500);
            List<String> instrumented = new ArrayList<>(Arrays.asList(hotSpotOfWorker()));
            // Only the first four items and the type are checked in this mode; the top label is
            // not.
            assertEquals(hotSpot, instrumented.subList(0, 4));
            assertEquals("1", instrumented.get(4));
            client.send(new Message(16));
        } finally {
            // Hot never exits on its own, because main joins a thread that loops forever, so the
            // process must be killed.
            agent.destroyForcibly();
        }
    }
}
