/*
 * Drives the profiling agent against a small compiled program, Prog, which keeps 321 Thing objects
 * in a static list. Each test has the agent write a snapshot file, either on request or by offline
 * profiling, then reads it back in a separate SnapAudit process over the same message protocol the
 * live agent speaks. The usual order is: compile Prog into a fresh directory, start the agent on a
 * free port, and wait until the live counts show all 321 things. The agent is then killed before
 * the file is opened. SnapAudit processes are collected in servers and killed after every test, so
 * one started outside openSnapshot would outlive its test.
 */
package intuitive.audit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static intuitive.audit.AgentSupport.*;

import intuitive.msg.AllocGraphAnswer;
import intuitive.msg.AllocGraphRequest;
import intuitive.msg.HiThereAnswer;
import intuitive.msg.InstanceAnswer;
import intuitive.msg.InstanceDescriptionAnswer;
import intuitive.msg.InstanceDescriptionRequest;
import intuitive.msg.InstanceRequest;
import intuitive.msg.Message;
import intuitive.msg.ObjectNode;
import intuitive.msg.ObjectsRetainingAnswer;
import intuitive.msg.ObjectsRetainingRequest;
import intuitive.msg.PCSToStringAnswer;
import intuitive.msg.PCSToStringRequest;
import intuitive.msg.PNode;
import intuitive.msg.ProfileAnswer;
import intuitive.msg.ProfileRequest;
import intuitive.msg.ProfiledThreadsAnswer;
import intuitive.msg.RootReference;
import intuitive.msg.RootsAnswer;
import intuitive.msg.SnapshotRequest;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import netscape.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * Snapshots written by the agent (on request, and by -offlineprofiling) of a program made here,
 * read back through SnapAudit as the GUI reads them: the agent protocol on a free loopback port.
 */
public class SnapshotTest {

    /**
     * The program under test: main fills kept with exactly 321 Thing objects, which is why every
     * count check below expects 321. Given any argument, it first burns CPU in spin for about 1.5
     * seconds. It then sleeps 60 seconds so the agent stays reachable until the test kills it.
     * Thing overrides toString so an instance description can be matched by its text.
     */
    static final String PROGRAM =
        "public class Prog {\n" +
        "  static class Thing { public String toString() { return \"a thing\"; } }\n" +
        "  static java.util.List<Thing> kept = new java.util.ArrayList<>();\n" +
        "  static double spin(long until) { double x = 0; while (System.currentTimeMillis() < until) x += Math.sqrt(x + 1); return x; }\n" +
        "  public static void main(String[] args) throws Exception {\n" +
        "    for (int i = 0; i < 321; i++) kept.add(new Thing());\n" +
        "    if (args.length > 0) spin(System.currentTimeMillis() + 1500);\n" +
        "    Thread.sleep(60000);\n" +
        "  }\n" +
        "}\n";

    static Path compileProgram() throws Exception {
        return compileProgram(PROGRAM);
    }

    /** Compiles the class Prog of this source, with the agent's classes, in a new directory. */
    static Path compileProgram(String program) throws Exception {
        // LIB comes from AgentSupport's static import; the agent's jar is put on the compile class
        // path.
        return compile("Prog", program, "-cp", LIB + "/optit.jar");
    }

    /** Opens the snapshot with SnapAudit, as the GUI does, and reads the counts it serves. */
    static Client openSnapshot(Path dir, File snapshot, String comment) throws Exception {
        // SnapAudit serves the snapshot on its own free port, like a live agent, and is recorded
        // in servers so the @After method can kill it.
        int port = freePort();
        servers.add(java(dir, "intuitive.audit.SnapAudit", "-port", "" + port, snapshot.getPath()));
        Client client = new Client(port);
        // The hello answer must report a snapshot, a found main class and memory profiling left
        // on. The comment stored in the snapshot's signature must equal the one given when it was
        // written, which ties the file to its request.
        HiThereAnswer hello = (HiThereAnswer) client.ask(new Message(19), Message.HI_THERE_ANSWER);
        assertTrue(hello.isSnapshot() && hello.mainClassFound() && !hello.memoryProfilerDisabled());
        assertNull(hello.classNotFoundError());
        assertEquals(comment, hello.signature().get("comment"));
        // Kept on the client so tests can check further flags afterwards, such as
        // supportsHeapDump.
        client.hello = hello;
        // Per the method's own doc, this exchange reads the counts the snapshot serves, which the
        // tests then take from client.counts and client.classNames.
        client.ask(new Message(2), 1002);
        return client;
    }

    /**
     * Static because openSnapshot is static; cleared after each test.
     */
    static List<Process> servers = new ArrayList<>();

    /**
     * Kills every SnapAudit started during the test, even after a failed assertion, so its port
     * and files are released before the next test.
     */
    @After public void stopServers() {
        servers.forEach(Process::destroyForcibly);
        servers.clear();
    }

    @Test
    public void snapshotOfARunningProgramIsServedWithItsCounts() throws Exception {
        Path dir = compileProgram();
        int port = freePort();
        // Prog gets no program arguments here, so it skips spin.
        Process agent = audit(dir, port, "Prog");
        File file = dir.resolve("prog.snp").toFile();
        Client live;
        try {
            live = new Client(port);
            live.ask(new Message(19), Message.HI_THERE_ANSWER);
            // Polls up to 100 times at 100 ms, about 10 seconds, until the first slot of the live
            // count of Prog$Thing reaches 321.
            for (int i = 0; i < 100 && live.countsOf("Prog$Thing")[0] < 321; i++)
                Thread.sleep(100);
            // Read once more after the loop, so the live counts compared further down are taken
            // after all 321 things exist.
            live.countsOf("Prog$Thing");
            // No answer on success: the ping's answer comes once the snapshot is written.
            new SnapshotRequest(file.getPath(), true, false, true, false, "after the loop").writeToStream(live.out);
            live.ask(new Message(0), 1016);
        } finally {
            // Killed in finally, so a failed wait does not leave Prog sleeping out its 60 seconds.
            agent.destroyForcibly();
        }
        Client snap = openSnapshot(dir, file, "after the loop");
        // All things are still held by kept when the snapshot is taken, so the snapshot must give
        // the same 321 and 0 pair.
        assertArrayEquals(new int[] {321, 0}, snap.counts.get("Prog$Thing"));
        assertFalse(snap.hello.supportsHeapDump());  // no reference graph asked for
        // The snapshot must know every class the live client saw. Each class the live client
        // counted must also have identical counts in the snapshot.
        assertTrue(snap.classNames.values().containsAll(live.classNames.values()));
        for (String name : live.counts.keySet())
            assertArrayEquals(name, live.counts.get(name), snap.counts.get(name));
        // The allocation sites: the things were made in Prog.main.
        AllocGraphAnswer sites = (AllocGraphAnswer) snap.ask(new AllocGraphRequest("Prog$Thing", false, true), 1005);
        // The first allocation root's program counter is turned back into text, which must name
        // main, where the loop made the things.
        PCSToStringRequest where = new PCSToStringRequest();
        where.addPC(sites.roots()[0].pc());
        PCSToStringAnswer text = (PCSToStringAnswer) snap.ask(where, 1006);
        assertTrue(text.stringRepresentationAtIndex(0), text.stringRepresentationAtIndex(0).contains("main"));
    }

    @Test
    public void snapshotWithTheReferenceGraphServesInstancesReferencesAndRoots() throws Exception {
        Path dir = compileProgram();
        int port = freePort();
        Process agent = audit(dir, port, "Prog");
        File file = dir.resolve("refs.snp").toFile();
        try {
            Client live = new Client(port);
            live.ask(new Message(19), Message.HI_THERE_ANSWER);
            for (int i = 0; i < 100 && live.countsOf("Prog$Thing")[0] < 321; i++)
                Thread.sleep(100);
            // This request differs from the first test's only in its last flag and comment. With
            // that flag set, the snapshot reports supportsHeapDump, unlike the earlier case marked
            // as having no reference graph.
            new SnapshotRequest(file.getPath(), true, false, true, true, "refs").writeToStream(live.out);
            live.ask(new Message(0), 1016);
        } finally {
            agent.destroyForcibly();
        }
        Client snap = openSnapshot(dir, file, "refs");
        assertTrue(snap.hello.supportsHeapDump());
        // Asks for the instances of Thing. All 321 must be in the snapshot, and the first id is
        // then followed through its description and its references.
        InstanceAnswer things = (InstanceAnswer) snap.ask(new InstanceRequest("Prog$Thing", false), 1008);
        assertEquals(321, things.instanceCount());
        int thing = things.instanceIdAtIndex(0);
        InstanceDescriptionAnswer description = (InstanceDescriptionAnswer)
            snap.ask(new InstanceDescriptionRequest(new int[] {thing}), 1009);
        // The description ends with the string Thing.toString returns.
        assertTrue(description.descriptionForInstanceAtIndex(0).endsWith("a thing"));
        // Held by the list's array, which the list holds, which Prog.kept holds.
        ObjectNode held = (ObjectNode) ((ObjectsRetainingAnswer)
            snap.ask(new ObjectsRetainingRequest(new int[] {thing}, false), 1015)).references()[0];
        // With the second flag false, the first answer reference must have a node under the label
        // "[".
        assertNotNull(MemoryGraphTest.reference(held, "["));
        ObjectNode path = (ObjectNode) ((ObjectsRetainingAnswer)
            snap.ask(new ObjectsRetainingRequest(new int[] {thing}, true), 1015)).references()[0];
        // With the flag true, the answer is walked from the thing through "[" and then
        // elementData, the ArrayList's backing array field. That reaches the list, which must in
        // turn be referenced by the static variable Prog.kept.
        ObjectNode list = MemoryGraphTest.reference(MemoryGraphTest.reference(path, "["), "elementData");
        assertNotNull(MemoryGraphTest.reference(list, "Prog.kept static variable"));
        // The roots tree must lead through Static variables, Prog and kept to the very node found
        // along the retaining path, so both views use the same node ids.
        RootReference roots = ((RootsAnswer) snap.ask(new Message(23), 1017)).rootReference();
        assertEquals(list.id(), MemoryGraphTest.reference(MemoryGraphTest.reference(
            MemoryGraphTest.reference(roots, "Static variables"), "Prog"), "kept").id());
    }

    @Test
    public void offlineProfilingWritesSnapshotsAtItsIntervals() throws Exception {
        Path dir = compileProgram();
        // No client is needed: the first write comes after 1 second, then one every 3 seconds, for
        // counter=2 files named by filename with appendTime=false, each carrying the comment
        // offline.
        Process agent = audit(dir, freePort(),
                "-offlineprofiling:initialDelay=1s,delay=3s,counter=2,directory=" + dir
                + ",filename=prog,appendTime=false,comment=offline", "Prog");
        File[] files = {dir.resolve("prog_0.snp").toFile(), dir.resolve("prog_1.snp").toFile()};
        try {
            // Waits up to 200 times 100 ms, about 20 seconds, for the second file, which by the
            // given delays is due about 4 seconds after start.
            for (int i = 0; i < 200 && !files[1].exists(); i++)
                Thread.sleep(100);
        } finally {
            agent.destroyForcibly();
        }
        // The second file, written about 4 seconds in, must hold all 321 things.
        assertArrayEquals(new int[] {321, 0}, openSnapshot(dir, files[1], "offline").counts.get("Prog$Thing"));
    }

    @Test
    public void offlineProfilingWritesIntoALastDirectoryWithASpace() throws Exception {
        Path dir = compileProgram();
        // The target directory's name contains a space, and directory is the last option, so the
        // whole remaining text, space included, must be taken as the path.
        Path into = Files.createDirectory(dir.resolve("two words"));
        Process agent = audit(dir, freePort(),
                "-offlineprofiling:initialDelay=1s,counter=1,filename=prog,appendTime=false,directory=" + into, "Prog");
        File file = into.resolve("prog_0.snp").toFile();
        try {
            for (int i = 0; i < 100 && !file.exists(); i++)
                Thread.sleep(100);
        } finally {
            agent.destroyForcibly();
        }
        // Only the file's presence is checked; the loop gives up after about 10 seconds, and this
        // assertion fails if nothing was written.
        assertTrue(file.exists());
    }

    /**
     * Searches the profile tree depth first for a node whose label equals the given one, skipping
     * null children; a leaf with another label gives false.
     */
    static boolean holds(PNode node, String label) {
        if (label.equals(node.label()))
            return true;
        for (int i = 0; i < node.childrenCount(); i++)
            if (node.childAtIndex(i) != null && holds(node.childAtIndex(i), label))
                return true;
        return false;
    }

    @Test
    public void snapshotWithCPUDataServesTheProfile() throws Exception {
        Path dir = compileProgram();
        int port = freePort();
        // Starts the sampling CPU profiler with the program, and passes spin as Prog's argument so
        // it burns CPU in spin for 1.5 seconds before sleeping.
        Process agent = audit(dir, port,
                "-startCPUprofiler:type=sampler,samplingPeriod=10", "Prog", "spin");
        File file = dir.resolve("cpu.snp").toFile();
        try {
            Client live = new Client(port);
            live.ask(new Message(19), Message.HI_THERE_ANSWER);
            // 2.5 seconds outlast the 1.5 seconds of spin, so the samples taken before the
            // snapshot cover it.
            Thread.sleep(2500);
            new SnapshotRequest(file.getPath(), true, true, true, false, "cpu").writeToStream(live.out);
            live.ask(new Message(0), 1016);
        } finally {
            agent.destroyForcibly();
        }
        Client snap = openSnapshot(dir, file, "cpu");
        ProfiledThreadsAnswer threads = (ProfiledThreadsAnswer) snap.ask(new Message(14), 1010);
        // At least one sample must have been stored in the snapshot.
        assertTrue(threads.totalSampleCount() > 0);
        Vector path = null;
        String main = null;  // thread names are made unique: "main 0x1"
        // Scans every thread group for a thread whose name N starts with "main ", keeping the
        // group's path P and the full name. If several threads match, the last one found wins; if
        // none does, path and main stay null.
        for (int i = 0; i < threads.threadGroups().count(); i++) {
            netscape.util.Hashtable group = (netscape.util.Hashtable) threads.threadGroups().elementAt(i);
            Vector names = threads.threadsForGroup(group.get("P").toString());
            for (int j = 0; j < names.count(); j++)
                if (((String) ((netscape.util.Hashtable) names.elementAt(j)).get("N")).startsWith("main ")) {
                    path = (Vector) group.get("P");
                    main = (String) ((netscape.util.Hashtable) names.elementAt(j)).get("N");
                }
        }
        // Asks for the profile of that one thread, with hot spots included, and requires Prog.spin
        // somewhere in its call tree.
        ProfileRequest request = new ProfileRequest();
        request.setRequestedThreadGroupPath(path);
        request.setRequestedThread(main);
        request.setIncludesHotSpots(true);
        ProfileAnswer profile = (ProfileAnswer) snap.ask(request, 1019);
        assertTrue(holds(profile.tree(), "Prog.spin"));
    }
}
