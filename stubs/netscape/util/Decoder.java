// Stand-in for Netscape IFC's netscape.util.Decoder, the keyed reader handed to Codable.decode.
package netscape.util;

/**
 * A key that was not written reads as false, 0 or null.
 */
public interface Decoder {
    /** The version the archive recorded for the class, as given to ClassInfo.addClass. */
    public abstract int versionForClassName(String className) throws CodingException;
    public abstract boolean decodeBoolean(String key) throws CodingException;
    public abstract boolean[] decodeBooleanArray(String key) throws CodingException;
    public abstract byte[] decodeByteArray(String key) throws CodingException;
    public abstract int decodeInt(String key) throws CodingException;
    public abstract int[] decodeIntArray(String key) throws CodingException;
    public abstract long decodeLong(String key) throws CodingException;
    public abstract long[] decodeLongArray(String key) throws CodingException;
    public abstract String decodeString(String key) throws CodingException;
    public abstract String[] decodeStringArray(String key) throws CodingException;
    public abstract Object decodeObject(String key) throws CodingException;
    public abstract Object[] decodeObjectArray(String key) throws CodingException;
}
