// Stand-in for Netscape IFC's netscape.util.Encoder, the keyed writer handed to Codable.encode.
package netscape.util;

public interface Encoder {
    public abstract void encodeBoolean(String key, boolean value) throws CodingException;
    public abstract void encodeBooleanArray(String key, boolean[] value, int offset, int length) throws CodingException;
    public abstract void encodeByteArray(String key, byte[] value, int offset, int length) throws CodingException;
    public abstract void encodeInt(String key, int value) throws CodingException;
    public abstract void encodeIntArray(String key, int[] value, int offset, int length) throws CodingException;
    public abstract void encodeLong(String key, long value) throws CodingException;
    public abstract void encodeLongArray(String key, long[] value, int offset, int length) throws CodingException;
    public abstract void encodeString(String key, String value) throws CodingException;
    public abstract void encodeStringArray(String key, String[] value, int offset, int length) throws CodingException;
    public abstract void encodeObject(String key, Object value) throws CodingException;
    public abstract void encodeObjectArray(String key, Object[] value, int offset, int length) throws CodingException;
}
