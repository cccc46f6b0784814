package intuitive.audit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import intuitive.audit.AgentSupport.Client;
import intuitive.msg.Message;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;

/**
 * A program made here that uses the in-program API of intuitive.audit.Audit: the memory profiler
 * on and off for its thread and for a thread group, the GC, snapshots (one into a missing
 * directory, one in the default options). Run under the agent with -enableAPI, started by
 * Audit.start from plain java, and under -offlineprofiling; a client sees the counts, SnapAudit
 * reads the snapshot back.
 */
public class AuditAPITest {

    static final String PROGRAM =
        "import intuitive.audit.Audit;\n" +
        "public class Prog {\n" +
        "  static class Off {}\n" +
        "  static class On {}\n" +
        "  static class Grouped {}\n" +
        "  static Object[] kept = new Object[1000];\n" +
        "  public static void main(String[] args) throws Exception {\n" +
        "    if (args.length > 1) Audit.start(Integer.parseInt(args[1]), Audit.DEFAULT_OPTIONS);\n" +
        "    for (int i = 0; i < 100; i++) kept[i] = new Off();\n" +
        "    Audit.enableMemoryProfiler();\n" +
        "    for (int i = 0; i < 250; i++) kept[100 + i % 200] = new On();\n" +
        "    Audit.disableMemoryProfiler();\n" +
        "    for (int i = 0; i < 100; i++) kept[300 + i] = new Off();\n" +
        "    ThreadGroup workers = new ThreadGroup(\"workers\");\n" +
        "    Audit.enableMemoryProfiler(workers);\n" +
        "    Thread t = new Thread(workers, () -> { for (int i = 0; i < 300; i++) kept[400 + i] = new Grouped(); });\n" +
        "    t.start();\n" +
        "    t.join();\n" +
        "    for (int i = 0; i < 70; i++) kept[700 + i] = new Grouped();\n" +
        "    Audit.runGarbageCollector();\n" +
        "    Audit.generateSnapshot(args[0] + \"/missing\", \"none\", Audit.INCLUDE_MEMORY);\n" +
        "    Audit.generateSnapshot(args[0], \"api\", Audit.DEFAULT_SNAPSHOT_OPTIONS);\n" +
        "    Thread.sleep(60000);\n" +
        "  }\n" +
        "}\n";

    @After public void stopServers() {
        new SnapshotTest().stopServers();
    }

    /** Waits for the program's snapshot (no client is connected meanwhile), checks what a client
     *  sees when port is not 0, then what SnapAudit reads from the snapshot. */
    static void check(Path dir, Process agent, int port) throws Exception {
        Path log = dir.resolve("run.log");
        File[] snapshot = {};
        try {
            for (int i = 0; i < 200 && snapshot.length == 0; i++) {
                Thread.sleep(100);
                snapshot = dir.toFile().listFiles((d, name) -> name.startsWith("api_") && name.endsWith(".snp"));
            }
            assertEquals(1, snapshot.length);
            if (port != 0) {
                Client live = new Client(port);
                live.ask(new Message(19), Message.HI_THERE_ANSWER);
                live.ask(new Message(0), 1016);  // answered once the snapshot is written
                for (int i = 0; i < 100 && live.countsOf("Prog$On")[1] < 50; i++)
                    Thread.sleep(100);
                assertArrayEquals(new int[] {250, 50}, live.countsOf("Prog$On"));
                assertArrayEquals(new int[] {300, 0}, live.countsOf("Prog$Grouped"));
                assertArrayEquals(new int[] {0, 0}, live.countsOf("Prog$Off"));
            } else {
                for (int i = 0; i < 100 && !new String(Files.readAllBytes(log)).contains("Done."); i++)
                    Thread.sleep(100);
            }
        } finally {
            agent.destroyForcibly();
        }
        String output = new String(Files.readAllBytes(log));
        assertTrue(output, output.contains("Generation of snapshot " + dir + "/missing/none.snp failed.")
                   && !output.contains("Exception"));
        Client snap = SnapshotTest.openSnapshot(dir, snapshot[0], null);
        assertEquals(250, snap.counts.get("Prog$On")[0]);
        assertEquals(300, snap.counts.get("Prog$Grouped")[0]);
        assertEquals(0, snap.counts.getOrDefault("Prog$Off", new int[2])[0]);
    }

    @Test
    public void programUnderEnableAPIOrStartedByAuditStartSwitchesTheProfilerRunsGCAndSnapshots() throws Exception {
        Path dir = SnapshotTest.compileProgram(PROGRAM);
        int port = AgentSupport.freePort();
        check(dir, AgentSupport.audit(dir, port, "-enableAPI", "Prog", dir.toString()), port);
        dir = SnapshotTest.compileProgram(PROGRAM);
        port = AgentSupport.freePort();
        check(dir, AgentSupport.java(dir, "Prog", dir.toString(), "" + port), port);
    }

    @Test
    public void apiSnapshotInOfflineModeIsWrittenWhereTheProgramSays() throws Exception {
        Path dir = SnapshotTest.compileProgram(PROGRAM);
        check(dir, AgentSupport.audit(dir, AgentSupport.freePort(), "-enableAPI",
                "-offlineprofiling:initialDelay=1h,directory=" + dir + ",filename=off", "Prog", dir.toString()), 0);
    }
}
