/*
 * Carries one step of a remote file write, chosen by the OPEN, WRITE and CLOSE action codes, along
 * with an optional file name, a chunk of bytes and a progress value. The keys declared in
 * describeClassInfo are the same ones encode writes and decode reads.
 */
package intuitive.msg;

import netscape.util.ClassInfo;
import netscape.util.CodingException;
import netscape.util.Decoder;
import netscape.util.Encoder;

public class RemoteWriterRequest extends Message {
    public static final int OPEN = 0;
    public static final int WRITE = 1;
    public static final int CLOSE = 2;

    int action;
    String filename;
    int progress;
    byte data[];
    int dataLength;

    public RemoteWriterRequest() {
        super(32);
    }

    public RemoteWriterRequest(int action) {
        super(32);
        this.action = action;
    }

    public int action() {
        return action;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int progress() {
        return progress;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String filename() {
        return filename;
    }

    /**
     * The array is stored by reference, not copied, and dataLength marks how many leading bytes
     * encode will send; for example, a 4096-byte buffer with dataLength 100 sends only 100 bytes.
     */
    public void setData(byte data[], int dataLength) {
        this.data = data;
        this.dataLength = dataLength;
    }

    public byte[] data() {
        return data;
    }

    public void describeClassInfo(ClassInfo info) {
        super.describeClassInfo(info);
        info.addClass("intuitive.msg.RemoteWriterRequest", 1);
        info.addField("a", (byte) 8);
        info.addField("f", (byte) 16);
        info.addField("d", (byte) 5);
        info.addField("p", (byte) 8);
    }

    public void encode(Encoder encoder) throws CodingException {
        super.encode(encoder);
        encoder.encodeInt("a", action);
        // Filename and data are optional fields, while action and progress are always written.
        if (filename != null)
            encoder.encodeString("f", filename);
        if (data != null)
            encoder.encodeByteArray("d", data, 0, dataLength);
        encoder.encodeInt("p", progress);
    }

    public void decode(Decoder decoder) throws CodingException {
        super.decode(decoder);
        action = decoder.decodeInt("a");
        filename = decoder.decodeString("f");
        data = decoder.decodeByteArray("d");
        progress = decoder.decodeInt("p");
    }
}
