package intuitive.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static intuitive.audit.AgentSupport.*;

import intuitive.msg.AllocBacktraceAnswer;
import intuitive.msg.AllocBacktraceRequest;
import intuitive.msg.AllocGraphAnswer;
import intuitive.msg.AllocGraphRequest;
import intuitive.msg.InstanceAnswer;
import intuitive.msg.InstanceDescriptionAnswer;
import intuitive.msg.InstanceDescriptionRequest;
import intuitive.msg.InstanceRequest;
import intuitive.msg.Message;
import intuitive.msg.ObjectNode;
import intuitive.msg.ObjectReference;
import intuitive.msg.ObjectsRetainingAnswer;
import intuitive.msg.ObjectsRetainingRequest;
import intuitive.msg.PCGraph;
import intuitive.msg.PCSToStringAnswer;
import intuitive.msg.PCSToStringRequest;
import intuitive.msg.ReferenceOptionRequest;
import intuitive.msg.RetainedInstanceAnswer;
import intuitive.msg.RetainedInstanceRequest;
import intuitive.msg.RootReference;
import intuitive.msg.RootsAnswer;


import netscape.util.Deserializer;
import netscape.util.Hashtable;

import org.junit.Test;

/**
 * The agent's answers about the heap of a program made here: a list held by a static variable,
 * with three instances of a class allocated in one method, the first one pointing to the second.
 */
public class MemoryGraphTest {

    public static final String PROGRAM =
        "import java.util.*;\n" +
        "public class Heap {\n" +
        "  static class Item { Item next; }\n" +
        "  static List<Item> kept = new ArrayList<>();\n" +
        "  static void fill() {\n" +
        "    for (int i = 0; i < 3; i++)\n" +
        "      kept.add(new Item());\n" +
        "    kept.get(0).next = kept.get(1);\n" +
        "  }\n" +
        "  public static void main(String[] args) {\n" +
        "    fill();\n" +
        "    System.out.println(\"filled\");\n" +
        "  }\n" +
        "}\n";

    Client client;

    Message ask(Message request, int answer) throws Exception {
        return client.ask(request, answer);
    }

    /** The node behind a labelled reference of a node, or null. */
    static ObjectNode reference(ObjectNode node, String label) {
        for (int i = 0; i < node.referencesCount(); i++) {
            Object r = node.referenceAtIndex(i);
            if (r instanceof ObjectReference && ((ObjectReference) r).label().equals(label))
                return ((ObjectReference) r).objectNode();
            if (r instanceof RootReference && ((RootReference) r).label().equals(label))
                return (RootReference) r;
        }
        return null;
    }

    /** Compiles the program and runs it under the agent on port with the options. */
    public static Process startHeapProgram(int port, String... options) throws Exception {
        return audit(compile("Heap", PROGRAM, "-g"), port, join(options, "Heap"));
    }

    @Test
    public void allocationSiteInstancesReferencesAndRootsOfAClass() throws Exception {
        int port = freePort();
        Process agent = startHeapProgram(port, "-pause", "-nostdio", "-noexit");
        try {
            client = new Client(port);
            ask(new Message(19), Message.HI_THERE_ANSWER);
            client.send(new Message(18));
            for (int i = 0; i < 100 && client.output.indexOf("filled") < 0; i++) {
                Thread.sleep(100);
                ask(new Message(0), 1016);
            }

            // Allocation backtraces: one path of 3 instances, from main down to the site in fill().
            AllocGraphAnswer graph = (AllocGraphAnswer) ask(new AllocGraphRequest("Heap$Item", false, false), 1005);
            assertEquals(1, graph.roots().length);
            PCGraph caller = null, node = graph.roots()[0];
            assertEquals(3, node.usedCount());
            while (!node.isLeaf())
                node = (caller = node).calleeAtIndex(0);
            assertTrue(node.isTerminator());
            PCSToStringRequest names = new PCSToStringRequest();
            names.addPC(caller.pc());
            names.addPC(node.pc());
            PCSToStringAnswer texts = (PCSToStringAnswer) ask(names, 1006);
            Hashtable main = (Hashtable) Deserializer.deserializeObject(texts.stringRepresentationAtIndex(0));
            Hashtable site = (Hashtable) Deserializer.deserializeObject(texts.stringRepresentationAtIndex(1));
            assertEquals("main 11", main.get("M") + " " + main.get("L"));
            assertEquals("Heap fill Heap.java 7 6 9", site.get("C") + " " + site.get("M") + " " + site.get("S")
                         + " " + site.get("L") + " " + site.get("FL") + " " + site.get("LL"));

            // The instances, their descriptions and the allocation site of one of them.
            InstanceAnswer instances = (InstanceAnswer) ask(new InstanceRequest("Heap$Item", false), 1008);
            assertEquals(3, instances.instanceCount());
            int[] ids = { instances.instanceIdAtIndex(0), instances.instanceIdAtIndex(1), instances.instanceIdAtIndex(2) };
            InstanceDescriptionAnswer descriptions = (InstanceDescriptionAnswer) ask(new InstanceDescriptionRequest(ids), 1009);
            assertTrue(descriptions.descriptionForInstanceAtIndex(2).startsWith("Heap$Item Heap$Item@"));
            AllocBacktraceAnswer backtrace = (AllocBacktraceAnswer) ask(new AllocBacktraceRequest(null, ids[2]), 1004);
            assertEquals(node.pc(), backtrace.frameAtIndex(0));

            // Who refers to the second instance: the first one's field, and the list's array.
            client.send(new ReferenceOptionRequest(0));
            ObjectNode held = (ObjectNode) ((ObjectsRetainingAnswer)
                ask(new ObjectsRetainingRequest(new int[] { ids[1] }, false), 1015)).references()[0];
            assertEquals(ids[0], reference(held, "next").id());
            int array = reference(held, "[").id();
            // What the array refers to: the three instances.
            ObjectNode elements = ((RetainedInstanceAnswer) ask(new RetainedInstanceRequest(new int[] { array }), 1014)).roots()[0];
            assertEquals(ids[2], reference(elements, "[2]").id());

            // The reduced graph of the third instance reaches the static variable.
            ObjectNode path = (ObjectNode) ((ObjectsRetainingAnswer) ask(new ObjectsRetainingRequest(new int[] { ids[2] }, true), 1015)).references()[0];
            ObjectNode list = reference(reference(path, "["), "elementData");
            assertNotNull(reference(list, "Heap.kept static variable"));

            // The roots: the list under the static variables of Heap.
            RootReference roots = ((RootsAnswer) ask(new Message(23), 1017)).rootReference();
            assertEquals(list.id(), reference(reference(reference(roots, "Static variables"), "Heap"), "kept").id());
        } finally {
            agent.destroyForcibly();
        }
    }
}
