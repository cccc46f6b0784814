/*
 * Checks that messages of the protocol come back intact after writeToStream and messageFromStream.
 * roundTrip writes one message into a byte array and decodes it again. The tests cover a hello
 * answer that carries nested options and a signature with a Vector inside a Hashtable, an object
 * graph with a shared node and a cycle, which must come back as the same objects, and two messages
 * written back to back into one stream, read one at a time until EOFException.
 */
package intuitive.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import intuitive.audit.CPUProfilerOptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import netscape.util.Hashtable;
import netscape.util.Vector;

import org.junit.Test;

/**
 * Messages of the GUI/agent protocol written with writeToStream and read with messageFromStream.
 */
public class MessageArchiveTest {

    /**
     * writeToStream must report true; the read uses a new stream over exactly those bytes, so the
     * result is the first decoded message.
     */
    static Message roundTrip(Message message) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(message.writeToStream(out));
        return Message.messageFromStream(new ByteArrayInputStream(out.toByteArray()));
    }

    @Test
    public void helloAnswerKeepsItsOptionsAndSignature() throws IOException {
        CPUProfilerOptions options = new CPUProfilerOptions();
        options.setSamplingPeriod(7);
        options.setFilterEnabled(true);
        // Among the constructor arguments, the checks below cover the paused flag, the memory
        // profiler flag, the null class-not-found error, the options and the machine id.
        HiThereAnswer hello = new HiThereAnswer(true, false, true, null, 1, true, false, true,
                                                options, "machine-1");
        Hashtable signature = new Hashtable();
        Vector path = new Vector();
        path.addElement("a.jar");
        path.addElement("b.jar");
        // The signature nests a Vector inside a Hashtable, so decoding must rebuild collections
        // inside collections and keep their order: element 1 comes back as "b.jar".
        signature.put("classpath", path);
        signature.put("version", "4.02");
        hello.setSignature(signature);

        HiThereAnswer back = (HiThereAnswer) roundTrip(hello);

        assertEquals(Message.HI_THERE_ANSWER, back.type());
        assertTrue(back.isPaused());
        assertFalse(back.memoryProfilerDisabled());
        assertNull(back.classNotFoundError());
        assertEquals("machine-1", back.machineID());
        assertEquals(7, back.CPUProfilerOptions().samplingPeriod());
        assertTrue(back.CPUProfilerOptions().filterEnabled());
        assertEquals("4.02", back.signature().get("version"));
        Vector backPath = (Vector) back.signature().get("classpath");
        assertEquals(2, backPath.count());
        assertEquals("b.jar", backPath.elementAt(1));
    }

    @Test
    public void sharedNodesAndCyclesComeBackAsOneObject() throws IOException {
        // Each node is told apart by its id, 1, 2 or 3, which is what the decoded side is checked
        // by.
        ObjectNode a = new ObjectNode(1), b = new ObjectNode(2), c = new ObjectNode(3);
        a.setReferences(new Object[] {b, c}, 2);
        b.setReferences(new Object[] {c, a}, 2);    // c is reached twice, a through a cycle
        // The global reference points at c as well, so c is reached from three places in one
        // message.
        ObjectReference global = new ObjectReference();
        global.setLabel("JNI global reference");
        global.setObject(c);
        ObjectsRetainingAnswer answer = new ObjectsRetainingAnswer();
        answer.setReferences(new Object[] {a, global});

        // The checks below compare identity, so decoding must give each node a single object; a
        // copy per occurrence would fail assertSame and could not close the cycle back to a.
        Object[] references = ((ObjectsRetainingAnswer) roundTrip(answer)).references();

        ObjectNode a2 = (ObjectNode) references[0];
        ObjectNode b2 = (ObjectNode) a2.referenceAtIndex(0);
        ObjectNode c2 = (ObjectNode) a2.referenceAtIndex(1);
        assertEquals(2, b2.id());
        assertEquals(3, c2.id());
        assertSame(c2, b2.referenceAtIndex(0));
        assertSame(a2, b2.referenceAtIndex(1));
        // The c2 reached through a's list is the same object reached through the second array
        // entry, so sharing holds across the whole message and not only within one node's
        // references.
        assertSame(c2, ((ObjectReference) references[1]).objectNode());
        assertEquals("JNI global reference", ((ObjectReference) references[1]).label());
    }

    @Test
    public void messagesInARowAreReadOneByOne() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Both messages go into one buffer with nothing between them, so each read must consume
        // exactly its own bytes for the next to start in the right place.
        new Message(Message.RUN_GC_REQ).writeToStream(out);
        // 6 is the byte length of "hello\n"; the last argument is the error flag that isError
        // returns below.
        new LogAnswer("hello\n".getBytes(), 6, true).writeToStream(out);
        InputStream in = new ByteArrayInputStream(out.toByteArray());

        assertEquals(Message.RUN_GC_REQ, Message.messageFromStream(in).type());
        LogAnswer log = (LogAnswer) Message.messageFromStream(in);
        assertEquals("hello\n", new String(log.body()));
        assertTrue(log.isError());
        // With both messages read the stream is empty, and the next read must throw EOFException;
        // any returned message fails the test.
        try {
            Message.messageFromStream(in);
            fail("read past the last message");
        } catch (EOFException expected) {
        }
    }
}
