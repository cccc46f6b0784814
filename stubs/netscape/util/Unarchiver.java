// Stand-in for Netscape IFC's netscape.util.Unarchiver, which reads back what the Archiver wrote.
package netscape.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Reads one archive (the format is described in Archive). Every object is first instantiated:
 * a Codable through its class's no-arg constructor (which need not be public), the class being
 * the last one its describeClassInfo named. The objects are then filled and decoded in the
 * reverse of the order the Archiver met them, so what an object refers to is mostly decoded
 * before it (not through a cycle or a shared object met earlier: decode must only keep the
 * objects it receives). Last, finishDecoding is called on every Codable in the same order.
 */
public class Unarchiver {
    byte[] data;
    int pos;
    String[] classNames;
    int[] classVersions;
    Constructor<?>[] constructors;
    byte[] kinds;
    Object[] instances;
    Object[] contents;

    Unarchiver() {
    }

    /**
     * Reads exactly one archive from the stream, nothing past its end, and returns its root
     * object. At the end of the stream it throws EOFException.
     */
    public static Object readObject(InputStream inputStream) throws IOException, CodingException {
        DataInputStream in = new DataInputStream(inputStream);
        int magic = in.readInt();
        if (magic != Archive.MAGIC) {
            throw new CodingException("not an archive (starts with 0x"
                                      + Integer.toHexString(magic) + ")");
        }
        int length = in.readInt();
        if (length < 0) {
            throw new CodingException("bad archive length " + length);
        }
        Unarchiver unarchiver = new Unarchiver();
        unarchiver.data = new byte[length];
        in.readFully(unarchiver.data);
        return unarchiver.readRoot();
    }

    Object readRoot() throws CodingException {
        int classCount = readCount(8);
        classNames = new String[classCount];
        classVersions = new int[classCount];
        constructors = new Constructor<?>[classCount];
        for (int i = 0; i < classCount; i++) {
            classNames[i] = readString();
            classVersions[i] = readInt();
        }
        int count = readCount(1);
        kinds = new byte[count];
        instances = new Object[count];
        contents = new Object[count];
        for (int i = 0; i < count; i++) {
            readRecord(i);
        }
        int[] roots = readInts();
        if (pos != data.length) {
            throw new CodingException("archive has " + (data.length - pos) + " bytes too many");
        }
        for (int i = count - 1; i >= 0; i--) {
            decode(i);
        }
        for (int i = count - 1; i >= 0; i--) {
            if (kinds[i] == Archive.CODABLE) {
                ((Codable) instances[i]).finishDecoding();
            }
        }
        return roots == null || roots.length == 0 ? null : object(roots[0]);
    }

    void readRecord(int id) throws CodingException {
        byte kind = readByte();
        kinds[id] = kind;
        switch (kind) {
        case Archive.CODABLE:
            int[] chain = readInts();
            if (chain == null || chain.length == 0) {
                throw new CodingException("object " + id + " has no class");
            }
            for (int index : chain) {
                if (index < 0 || index >= classNames.length) {
                    throw new CodingException("bad class index " + index);
                }
            }
            int fieldCount = readCount(6);
            HashMap<String, Field> fields = new HashMap<String, Field>();
            for (int i = 0; i < fieldCount; i++) {
                String key = readString();
                byte type = readByte();
                fields.put(key, new Field(type, readValue(type)));
            }
            instances[id] = instantiate(chain[chain.length - 1]);
            contents[id] = new RecordDecoder(chain, fields);
            break;
        case Archive.STRING:
            instances[id] = readString();
            break;
        case Archive.INTEGER:
            instances[id] = Integer.valueOf(readInt());
            break;
        case Archive.LONG:
            instances[id] = Long.valueOf(readLong());
            break;
        case Archive.BOOLEAN:
            instances[id] = Boolean.valueOf(readByte() != 0);
            break;
        case Archive.SHORT:
            instances[id] = Short.valueOf((short) readInt());
            break;
        case Archive.BYTE:
            instances[id] = Byte.valueOf(readByte());
            break;
        case Archive.CHARACTER:
            instances[id] = Character.valueOf((char) readInt());
            break;
        case Archive.FLOAT:
            instances[id] = Float.valueOf(Float.intBitsToFloat(readInt()));
            break;
        case Archive.DOUBLE:
            instances[id] = Double.valueOf(Double.longBitsToDouble(readLong()));
            break;
        case Archive.VECTOR:
            int[] elements = readInts();
            instances[id] = new Vector(elements == null ? 0 : elements.length);
            contents[id] = elements;
            break;
        case Archive.HASHTABLE:
            int pairs = readCount(8);
            int[] keysAndValues = new int[pairs * 2];
            for (int i = 0; i < keysAndValues.length; i++) {
                keysAndValues[i] = readInt();
            }
            instances[id] = new Hashtable(pairs);
            contents[id] = keysAndValues;
            break;
        case Archive.ARRAY:
            byte type = readByte();
            if (type == 19) {
                Class<?> elementType = classNamed(readString());
                int[] ids = readInts();
                if (elementType == null || elementType.isPrimitive()) {
                    elementType = Object.class;
                }
                instances[id] = Array.newInstance(elementType, ids == null ? 0 : ids.length);
                contents[id] = ids;
            } else if (type == 1 || type == 5 || type == 9 || type == 11) {
                instances[id] = readValue(type);
            } else {
                throw new CodingException("bad array type " + type);
            }
            break;
        default:
            throw new CodingException("bad object kind " + kind);
        }
    }

    /** Decodes a Codable, or fills a Vector, Hashtable or Object array. */
    void decode(int id) throws CodingException {
        if (contents[id] == null) {
            return;
        }
        Object instance = instances[id];
        switch (kinds[id]) {
        case Archive.CODABLE:
            ((Codable) instance).decode((Decoder) contents[id]);
            break;
        case Archive.VECTOR:
            for (int element : (int[]) contents[id]) {
                ((Vector) instance).addElement(object(element));
            }
            break;
        case Archive.HASHTABLE:
            int[] keysAndValues = (int[]) contents[id];
            for (int i = 0; i < keysAndValues.length; i += 2) {
                Object key = object(keysAndValues[i]);
                if (key == null) {
                    throw new CodingException("null key in table " + id);
                }
                ((Hashtable) instance).put(key, object(keysAndValues[i + 1]));
            }
            break;
        default:
            int[] ids = (int[]) contents[id];
            for (int i = 0; i < ids.length; i++) {
                Object element = object(ids[i]);
                try {
                    Array.set(instance, i, element);
                } catch (IllegalArgumentException e) {
                    throw new CodingException("cannot store " + element.getClass().getName()
                                              + " in " + instance.getClass().getName());
                }
            }
            break;
        }
        contents[id] = null;
    }

    Object object(int id) throws CodingException {
        if (id == -1) {
            return null;
        }
        if (id < 0 || id >= instances.length) {
            throw new CodingException("bad object id " + id);
        }
        return instances[id];
    }

    Object[] objects(int[] ids) throws CodingException {
        if (ids == null) {
            return null;
        }
        Object[] result = new Object[ids.length];
        for (int i = 0; i < ids.length; i++) {
            result[i] = object(ids[i]);
        }
        return result;
    }

    static Class<?> classNamed(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            try {
                return loader == null ? null : Class.forName(name, true, loader);
            } catch (ClassNotFoundException e2) {
                return null;
            }
        }
    }

    Object instantiate(int classIndex) throws CodingException {
        String name = classNames[classIndex];
        try {
            if (constructors[classIndex] == null) {
                Class<?> type = classNamed(name);
                if (type == null) {
                    throw new CodingException("class " + name + " not found");
                }
                if (!Codable.class.isAssignableFrom(type)) {
                    throw new CodingException("class " + name + " is not Codable");
                }
                Constructor<?> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                constructors[classIndex] = constructor;
            }
            return constructors[classIndex].newInstance();
        } catch (CodingException e) {
            throw e;
        } catch (Exception e) {
            throw new CodingException("cannot instantiate " + name + ": " + e);
        }
    }

    // Reading the body; running past its end means the archive is damaged.

    void need(int bytes) throws CodingException {
        if (bytes > data.length - pos) {
            throw new CodingException("archive ends too soon");
        }
    }

    byte readByte() throws CodingException {
        need(1);
        return data[pos++];
    }

    int readInt() throws CodingException {
        need(4);
        int v = ((data[pos] & 0xff) << 24) | ((data[pos + 1] & 0xff) << 16)
            | ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
        pos += 4;
        return v;
    }

    long readLong() throws CodingException {
        long high = readInt();
        return (high << 32) | (readInt() & 0xffffffffL);
    }

    /** A count of items of at least bytesEach bytes, checked against what is left. */
    int readCount(int bytesEach) throws CodingException {
        int count = readInt();
        if (count < 0 || count > (data.length - pos) / bytesEach) {
            throw new CodingException("bad count " + count);
        }
        return count;
    }

    /** A length (-1 for a null array), checked against what is left. */
    int readLength(int bytesEach) throws CodingException {
        int length = readInt();
        if (length == -1) {
            return -1;
        }
        if (length < 0 || length > (data.length - pos) / bytesEach) {
            throw new CodingException("bad length " + length);
        }
        return length;
    }

    String readString() throws CodingException {
        int length = readLength(1);
        if (length == -1) {
            return null;
        }
        String s = new String(data, pos, length, StandardCharsets.UTF_8);
        pos += length;
        return s;
    }

    int[] readInts() throws CodingException {
        int length = readLength(4);
        if (length == -1) {
            return null;
        }
        int[] value = new int[length];
        for (int i = 0; i < length; i++) {
            value[i] = readInt();
        }
        return value;
    }

    /** A field value of the given type; 18 and 19 give object ids (an Integer, an int[]). */
    Object readValue(byte type) throws CodingException {
        int length;
        switch (type) {
        case 0:
            return Boolean.valueOf(readByte() != 0);
        case 1:
            length = readLength(1);
            if (length == -1) {
                return null;
            }
            boolean[] booleans = new boolean[length];
            for (int i = 0; i < length; i++) {
                booleans[i] = data[pos++] != 0;
            }
            return booleans;
        case 5:
            length = readLength(1);
            if (length == -1) {
                return null;
            }
            byte[] bytes = new byte[length];
            System.arraycopy(data, pos, bytes, 0, length);
            pos += length;
            return bytes;
        case 8:
            return Integer.valueOf(readInt());
        case 9:
        case 19:
            return readInts();
        case 10:
            return Long.valueOf(readLong());
        case 11:
            length = readLength(8);
            if (length == -1) {
                return null;
            }
            long[] longs = new long[length];
            for (int i = 0; i < length; i++) {
                longs[i] = readLong();
            }
            return longs;
        case 16:
            return readString();
        case 17:
            length = readLength(4);
            if (length == -1) {
                return null;
            }
            String[] strings = new String[length];
            for (int i = 0; i < length; i++) {
                strings[i] = readString();
            }
            return strings;
        case 18:
            return Integer.valueOf(readInt());
        default:
            throw new CodingException("bad field type " + type);
        }
    }

    static class Field {
        byte type;
        Object value;

        Field(byte type, Object value) {
            this.type = type;
            this.value = value;
        }
    }

    /**
     * The Decoder of one Codable. A missing key reads as false, 0 or null. int, long and boolean
     * fields convert into one another; any other type mismatch throws CodingException.
     */
    class RecordDecoder implements Decoder {
        int[] chain;
        HashMap<String, Field> fields;

        RecordDecoder(int[] chain, HashMap<String, Field> fields) {
            this.chain = chain;
            this.fields = fields;
        }

        CodingException wrongType(String key, Field field, String wanted) {
            return new CodingException("field " + key + " of " + classNames[chain[chain.length - 1]]
                                       + " has type " + field.type + ", not " + wanted);
        }

        /** The value of a field of the given type, or null when the key was not written. */
        Object value(String key, int type, String wanted) throws CodingException {
            Field field = fields.get(key);
            if (field == null) {
                return null;
            }
            if (field.type != type) {
                throw wrongType(key, field, wanted);
            }
            return field.value;
        }

        long number(String key) throws CodingException {
            Field field = fields.get(key);
            if (field == null) {
                return 0;
            }
            switch (field.type) {
            case 0:
                return ((Boolean) field.value).booleanValue() ? 1 : 0;
            case 8:
            case 10:
                return ((Number) field.value).longValue();
            default:
                throw wrongType(key, field, "a number");
            }
        }

        public int versionForClassName(String className) throws CodingException {
            for (int index : chain) {
                if (classNames[index].equals(className)) {
                    return classVersions[index];
                }
            }
            for (int i = 0; i < classNames.length; i++) {
                if (classNames[i].equals(className)) {
                    return classVersions[i];
                }
            }
            throw new CodingException("class " + className + " is not in the archive");
        }

        public boolean decodeBoolean(String key) throws CodingException {
            return number(key) != 0;
        }

        public int decodeInt(String key) throws CodingException {
            return (int) number(key);
        }

        public long decodeLong(String key) throws CodingException {
            return number(key);
        }

        public boolean[] decodeBooleanArray(String key) throws CodingException {
            return (boolean[]) value(key, 1, "boolean[]");
        }

        public byte[] decodeByteArray(String key) throws CodingException {
            return (byte[]) value(key, 5, "byte[]");
        }

        public int[] decodeIntArray(String key) throws CodingException {
            return (int[]) value(key, 9, "int[]");
        }

        public long[] decodeLongArray(String key) throws CodingException {
            return (long[]) value(key, 11, "long[]");
        }

        public String decodeString(String key) throws CodingException {
            return (String) value(key, 16, "String");
        }

        public String[] decodeStringArray(String key) throws CodingException {
            return (String[]) value(key, 17, "String[]");
        }

        public Object decodeObject(String key) throws CodingException {
            Integer id = (Integer) value(key, 18, "Object");
            return id == null ? null : object(id);
        }

        public Object[] decodeObjectArray(String key) throws CodingException {
            return objects((int[]) value(key, 19, "Object[]"));
        }
    }
}
