// Stand-in for Netscape IFC's netscape.util.FormattingSerializer, the indented ASCII writer.
package netscape.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the Serializer syntax spread over indented lines, each object or comment ending with a
 * line break. Deserializer reads the output back, skipping the comments.
 */
public class FormattingSerializer extends Serializer {
    public FormattingSerializer(OutputStream outputStream) {
        super(outputStream);
    }

    /** Writes a slash-star comment, or with javaStyle false a // comment on each line. */
    public void writeComment(String comment, boolean javaStyle) throws IOException {
        if (javaStyle) {
            writeText("/* " + comment.replace("*/", "* /") + " */\n");
        } else {
            writeText("// " + comment.replace("\r\n", "\n").replace("\n", "\n// ") + "\n");
        }
    }

    public void writeObject(Object anObject) throws IOException {
        StringBuilder text = new StringBuilder();
        append(text, anObject, 0);
        text.append('\n');
        writeText(text.toString());
    }
}
