// Stand-in for Netscape IFC's netscape.util.Codable, an object the Archiver can write and read.
package netscape.util;

public interface Codable {
    /** Names the classes (the object's own class last) and declares the keys encode writes. */
    public abstract void describeClassInfo(ClassInfo info);
    public abstract void encode(Encoder encoder) throws CodingException;
    /** Called on a new instance made with the no-arg constructor. */
    public abstract void decode(Decoder decoder) throws CodingException;
    /** Called on every decoded object once the whole archive has been decoded. */
    public abstract void finishDecoding() throws CodingException;
}
