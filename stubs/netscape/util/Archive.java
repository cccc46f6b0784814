// Stand-in for Netscape IFC's netscape.util.Archive, an object graph in a binary format of our own.
package netscape.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Filled by an Archiver, written with write and read back by Unarchiver.readObject. The bytes
 * (all numbers big-endian, as DataOutputStream writes them):
 * <pre>
 *   int MAGIC, int n, then n bytes of body (so a reader never reads past the archive):
 *   int classCount, per class: string name, int version
 *   int objectCount, per object (its id is its index): byte kind, then
 *     CODABLE:   int k, k class indexes (the object's own class last),
 *                int fieldCount, per field: string key, byte type, value (as below)
 *     STRING:    string;   BOOLEAN, BYTE: a byte;   SHORT, CHARACTER, INTEGER, FLOAT (its
 *                bits): an int;   LONG, DOUBLE (its bits): a long
 *     VECTOR:    int count, count ids;   HASHTABLE: int count, count (key id, value id) pairs
 *     ARRAY:     byte type (1, 5, 9, 11 or 19) and the value as a field of that type, except
 *                that 19 first names the element class
 *   int rootCount, root ids
 * </pre>
 * A string is an int byte count (-1 for null) and its UTF-8 bytes; an object is an int id (-1
 * for null); an array is an int length (-1 for null) and its elements. Field types are the codes
 * of ClassInfo.addField: 0 boolean (1 byte), 1 boolean[], 5 byte[], 8 int, 9 int[], 10 long,
 * 11 long[], 16 String, 17 String[], 18 Object (an id), 19 Object[] (ids).
 */
public class Archive {
    static final int MAGIC = 0x41524331;

    static final byte CODABLE = 0, STRING = 1, INTEGER = 2, LONG = 3, BOOLEAN = 4, SHORT = 5,
        BYTE = 6, CHARACTER = 7, FLOAT = 8, DOUBLE = 9, VECTOR = 10, HASHTABLE = 11, ARRAY = 12;

    ArrayList<String> classNames = new ArrayList<String>();
    ArrayList<Integer> classVersions = new ArrayList<Integer>();
    HashMap<String, Integer> classIndexes = new HashMap<String, Integer>();
    Buffer objects = new Buffer();
    int objectCount;
    ArrayList<Integer> roots = new ArrayList<Integer>();

    public Archive() {
    }

    /** The index of the class in the class table, added if new. */
    int classIndex(String name, int version) {
        Integer index = classIndexes.get(name);
        if (index == null) {
            index = classNames.size();
            classNames.add(name);
            classVersions.add(version);
            classIndexes.put(name, index);
        }
        return index;
    }

    /** Writes the whole archive in one write call; the stream is neither flushed nor closed. */
    public void write(OutputStream outputStream) throws IOException {
        Buffer body = new Buffer();
        body.writeInt(MAGIC);
        body.writeInt(0);
        body.writeInt(classNames.size());
        for (int i = 0; i < classNames.size(); i++) {
            body.writeString(classNames.get(i));
            body.writeInt(classVersions.get(i));
        }
        body.writeInt(objectCount);
        body.write(objects.buffer(), 0, objects.size());
        body.writeInt(roots.size());
        for (int root : roots) {
            body.writeInt(root);
        }
        byte[] archive = body.buffer();
        int length = body.size() - 8;
        archive[4] = (byte) (length >>> 24);
        archive[5] = (byte) (length >>> 16);
        archive[6] = (byte) (length >>> 8);
        archive[7] = (byte) length;
        outputStream.write(archive, 0, body.size());
    }

    /** Big-endian writes into memory, which cannot fail. */
    static class Buffer extends ByteArrayOutputStream {
        byte[] buffer() {
            return buf;
        }

        void writeByte(int b) {
            write(b);
        }

        void writeInt(int v) {
            write(v >>> 24);
            write(v >>> 16);
            write(v >>> 8);
            write(v);
        }

        void writeLong(long v) {
            writeInt((int) (v >>> 32));
            writeInt((int) v);
        }

        void writeString(String s) {
            if (s == null) {
                writeInt(-1);
            } else {
                byte[] utf8 = s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
                writeInt(utf8.length);
                write(utf8, 0, utf8.length);
            }
        }
    }
}
