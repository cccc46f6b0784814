// Stand-in for Netscape IFC's netscape.util.Archiver, which writes object graphs into an Archive.
package netscape.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Each object reached gets one id, so an object reached twice (or through a cycle) is written
 * once. Strings, boxed primitives, Vector, Hashtable and arrays are written natively; any other
 * object must be Codable. Objects are written breadth first, without recursion.
 */
public class Archiver {
    Archive archive;
    IdentityHashMap<Object, Integer> ids = new IdentityHashMap<Object, Integer>();
    ArrayList<Object> pending = new ArrayList<Object>();
    int written;
    HashMap<Class<?>, int[]> classChains = new HashMap<Class<?>, int[]>();
    Archive.Buffer fields = new Archive.Buffer();
    int fieldCount;
    Encoder encoder = new FieldEncoder();

    public Archiver(Archive archive) {
        this.archive = archive;
    }

    /** Archives root and everything it reaches; returns root's id in the archive. */
    public int archiveRootObject(Object root) throws CodingException {
        int id = idFor(root);
        archive.roots.add(id);
        while (written < pending.size()) {
            Object next = pending.get(written);
            pending.set(written++, null);
            writeObjectRecord(next);
        }
        return id;
    }

    /** Writes root and the objects it reaches to the stream as one archive. */
    public static void writeObject(OutputStream outputStream, Object root)
        throws IOException, CodingException {
        Archive archive = new Archive();
        new Archiver(archive).archiveRootObject(root);
        archive.write(outputStream);
    }

    int idFor(Object object) {
        if (object == null) {
            return -1;
        }
        Integer id = ids.get(object);
        if (id == null) {
            id = archive.objectCount++;
            ids.put(object, id);
            pending.add(object);
        }
        return id;
    }

    void writeObjectRecord(Object object) throws CodingException {
        Archive.Buffer out = archive.objects;
        if (object instanceof Codable) {
            Codable codable = (Codable) object;
            int[] chain = classChain(codable);
            fields.reset();
            fieldCount = 0;
            codable.encode(encoder);
            out.writeByte(Archive.CODABLE);
            out.writeInt(chain.length);
            for (int index : chain) {
                out.writeInt(index);
            }
            out.writeInt(fieldCount);
            out.write(fields.buffer(), 0, fields.size());
        } else if (object instanceof String) {
            out.writeByte(Archive.STRING);
            out.writeString((String) object);
        } else if (object instanceof Integer) {
            out.writeByte(Archive.INTEGER);
            out.writeInt((Integer) object);
        } else if (object instanceof Long) {
            out.writeByte(Archive.LONG);
            out.writeLong((Long) object);
        } else if (object instanceof Boolean) {
            out.writeByte(Archive.BOOLEAN);
            out.writeByte((Boolean) object ? 1 : 0);
        } else if (object instanceof Short) {
            out.writeByte(Archive.SHORT);
            out.writeInt((Short) object);
        } else if (object instanceof Byte) {
            out.writeByte(Archive.BYTE);
            out.writeByte((Byte) object);
        } else if (object instanceof Character) {
            out.writeByte(Archive.CHARACTER);
            out.writeInt((Character) object);
        } else if (object instanceof Float) {
            out.writeByte(Archive.FLOAT);
            out.writeInt(Float.floatToIntBits((Float) object));
        } else if (object instanceof Double) {
            out.writeByte(Archive.DOUBLE);
            out.writeLong(Double.doubleToLongBits((Double) object));
        } else if (object instanceof Vector) {
            Vector vector = (Vector) object;
            out.writeByte(Archive.VECTOR);
            out.writeInt(vector.count);
            for (int i = 0; i < vector.count; i++) {
                out.writeInt(idFor(vector.array[i]));
            }
        } else if (object instanceof Hashtable) {
            Hashtable table = (Hashtable) object;
            out.writeByte(Archive.HASHTABLE);
            out.writeInt(table.map.size());
            for (Map.Entry<Object, Object> entry : table.map.entrySet()) {
                out.writeInt(idFor(entry.getKey()));
                out.writeInt(idFor(entry.getValue()));
            }
        } else if (object instanceof boolean[]) {
            out.writeByte(Archive.ARRAY);
            out.writeByte(1);
            writeBooleans(out, (boolean[]) object, 0, ((boolean[]) object).length);
        } else if (object instanceof byte[]) {
            out.writeByte(Archive.ARRAY);
            out.writeByte(5);
            writeBytes(out, (byte[]) object, 0, ((byte[]) object).length);
        } else if (object instanceof int[]) {
            out.writeByte(Archive.ARRAY);
            out.writeByte(9);
            writeInts(out, (int[]) object, 0, ((int[]) object).length);
        } else if (object instanceof long[]) {
            out.writeByte(Archive.ARRAY);
            out.writeByte(11);
            writeLongs(out, (long[]) object, 0, ((long[]) object).length);
        } else if (object instanceof Object[]) {
            Object[] array = (Object[]) object;
            out.writeByte(Archive.ARRAY);
            out.writeByte(19);
            out.writeString(array.getClass().getComponentType().getName());
            writeIds(out, array, 0, array.length);
        } else {
            throw new CodingException("cannot archive an instance of "
                                      + object.getClass().getName());
        }
    }

    /** The class table indexes of the names the object's describeClassInfo gives. */
    int[] classChain(Codable codable) throws CodingException {
        int[] chain = classChains.get(codable.getClass());
        if (chain == null) {
            ClassInfo info = new ClassInfo();
            codable.describeClassInfo(info);
            if (info.names.isEmpty()) {
                throw new CodingException(codable.getClass().getName() + " names no class");
            }
            chain = new int[info.names.size()];
            for (int i = 0; i < chain.length; i++) {
                chain[i] = archive.classIndex(info.names.get(i), info.versions.get(i));
            }
            classChains.put(codable.getClass(), chain);
        }
        return chain;
    }

    /** Writes the length, or -1 for null; returns false when there is nothing more to write. */
    static boolean writeLength(Archive.Buffer out, Object array, int arrayLength, int offset,
                               int length) throws CodingException {
        if (array == null) {
            out.writeInt(-1);
            return false;
        }
        if (offset < 0 || length < 0 || offset + length > arrayLength) {
            throw new CodingException("range " + offset + "+" + length
                                      + " outside an array of " + arrayLength);
        }
        out.writeInt(length);
        return true;
    }

    static void writeBooleans(Archive.Buffer out, boolean[] value, int offset, int length)
        throws CodingException {
        if (writeLength(out, value, value == null ? 0 : value.length, offset, length)) {
            for (int i = 0; i < length; i++) {
                out.writeByte(value[offset + i] ? 1 : 0);
            }
        }
    }

    static void writeBytes(Archive.Buffer out, byte[] value, int offset, int length)
        throws CodingException {
        if (writeLength(out, value, value == null ? 0 : value.length, offset, length)) {
            out.write(value, offset, length);
        }
    }

    static void writeInts(Archive.Buffer out, int[] value, int offset, int length)
        throws CodingException {
        if (writeLength(out, value, value == null ? 0 : value.length, offset, length)) {
            for (int i = 0; i < length; i++) {
                out.writeInt(value[offset + i]);
            }
        }
    }

    static void writeLongs(Archive.Buffer out, long[] value, int offset, int length)
        throws CodingException {
        if (writeLength(out, value, value == null ? 0 : value.length, offset, length)) {
            for (int i = 0; i < length; i++) {
                out.writeLong(value[offset + i]);
            }
        }
    }

    void writeIds(Archive.Buffer out, Object[] value, int offset, int length)
        throws CodingException {
        if (writeLength(out, value, value == null ? 0 : value.length, offset, length)) {
            for (int i = 0; i < length; i++) {
                out.writeInt(idFor(value[offset + i]));
            }
        }
    }

    /** Writes the fields of the Codable being archived into the fields buffer. */
    class FieldEncoder implements Encoder {
        void key(String key, int type) {
            fields.writeString(key);
            fields.writeByte(type);
            fieldCount++;
        }

        public void encodeBoolean(String key, boolean value) {
            key(key, 0);
            fields.writeByte(value ? 1 : 0);
        }

        public void encodeBooleanArray(String key, boolean[] value, int offset, int length)
            throws CodingException {
            key(key, 1);
            writeBooleans(fields, value, offset, length);
        }

        public void encodeByteArray(String key, byte[] value, int offset, int length)
            throws CodingException {
            key(key, 5);
            writeBytes(fields, value, offset, length);
        }

        public void encodeInt(String key, int value) {
            key(key, 8);
            fields.writeInt(value);
        }

        public void encodeIntArray(String key, int[] value, int offset, int length)
            throws CodingException {
            key(key, 9);
            writeInts(fields, value, offset, length);
        }

        public void encodeLong(String key, long value) {
            key(key, 10);
            fields.writeLong(value);
        }

        public void encodeLongArray(String key, long[] value, int offset, int length)
            throws CodingException {
            key(key, 11);
            writeLongs(fields, value, offset, length);
        }

        public void encodeString(String key, String value) {
            key(key, 16);
            fields.writeString(value);
        }

        public void encodeStringArray(String key, String[] value, int offset, int length)
            throws CodingException {
            key(key, 17);
            if (writeLength(fields, value, value == null ? 0 : value.length, offset, length)) {
                for (int i = 0; i < length; i++) {
                    fields.writeString(value[offset + i]);
                }
            }
        }

        public void encodeObject(String key, Object value) {
            key(key, 18);
            fields.writeInt(idFor(value));
        }

        public void encodeObjectArray(String key, Object[] value, int offset, int length)
            throws CodingException {
            key(key, 19);
            writeIds(fields, value, offset, length);
        }
    }
}
