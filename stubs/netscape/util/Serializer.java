// Stand-in for Netscape IFC's netscape.util.Serializer, which writes objects as ASCII text.
package netscape.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.Map;

/**
 * The syntax, read back by Deserializer: a Hashtable is {key = value; key2 = value2;}, a Vector
 * or an array is (a, b, c), and anything else is written as its string, bare when it holds only
 * letters, digits and _ . $ - : / (and does not start with //), else double-quoted with
 * backslash escapes (\" \\ \n \t \r \b \f, and \\uXXXX for anything not printable ASCII). A
 * null is written as "".
 */
public class Serializer extends FilterOutputStream {
    public Serializer(OutputStream outputStream) {
        super(outputStream);
    }

    /** The text of the object on one line, or null for null. */
    public static String serializeObject(Object anObject) {
        if (anObject == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        append(text, anObject, -1);
        return text.toString();
    }

    /** Writes the characters (all below 256) as bytes. */
    void writeText(String text) throws IOException {
        byte[] bytes = new byte[text.length()];
        for (int i = 0; i < bytes.length; i++) {
            char c = text.charAt(i);
            bytes[i] = (byte) (c < 256 ? c : '?');
        }
        out.write(bytes);
    }

    static boolean isContainer(Object o) {
        return o instanceof Hashtable || o instanceof Vector || (o != null && o.getClass().isArray());
    }

    /**
     * Appends the text of o. With indent -1 everything goes on one line; otherwise tables and
     * vectors holding tables or vectors are spread over several lines, each nested level
     * indented 4 more spaces than indent.
     */
    static void append(StringBuilder text, Object o, int indent) {
        if (o instanceof Hashtable) {
            Hashtable table = (Hashtable) o;
            if (table.count() == 0) {
                text.append("{}");
                return;
            }
            text.append('{');
            boolean first = true;
            for (Map.Entry<Object, Object> entry : table.map.entrySet()) {
                if (indent >= 0) {
                    newLine(text, indent + 4);
                } else if (!first) {
                    text.append(' ');
                }
                first = false;
                append(text, entry.getKey(), -1);
                text.append(" = ");
                append(text, entry.getValue(), indent < 0 ? -1 : indent + 4);
                text.append(';');
            }
            if (indent >= 0) {
                newLine(text, indent);
            }
            text.append('}');
        } else if (o instanceof Vector || (o != null && o.getClass().isArray())) {
            Object[] elements;
            if (o instanceof Vector) {
                elements = new Object[((Vector) o).count()];
                ((Vector) o).copyInto(elements);
            } else {
                elements = new Object[Array.getLength(o)];
                for (int i = 0; i < elements.length; i++) {
                    elements[i] = Array.get(o, i);
                }
            }
            boolean spread = false;
            for (int i = 0; indent >= 0 && i < elements.length; i++) {
                spread |= isContainer(elements[i]);
            }
            text.append('(');
            for (int i = 0; i < elements.length; i++) {
                if (spread) {
                    newLine(text, indent + 4);
                }
                append(text, elements[i], spread ? indent + 4 : -1);
                if (i < elements.length - 1) {
                    text.append(spread ? "," : ", ");
                }
            }
            if (spread) {
                newLine(text, indent);
            }
            text.append(')');
        } else {
            appendString(text, o == null ? "" : o.toString());
        }
    }

    static void newLine(StringBuilder text, int indent) {
        text.append('\n');
        for (int i = 0; i < indent; i++) {
            text.append(' ');
        }
    }

    static boolean isBare(String s) {
        if (s.length() == 0 || s.startsWith("//")) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9'
                  || "_.$-:/".indexOf(c) >= 0)) {
                return false;
            }
        }
        return true;
    }

    static void appendString(StringBuilder text, String s) {
        if (isBare(s)) {
            text.append(s);
            return;
        }
        text.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '"':
                text.append("\\\"");
                break;
            case '\\':
                text.append("\\\\");
                break;
            case '\n':
                text.append("\\n");
                break;
            case '\t':
                text.append("\\t");
                break;
            case '\r':
                text.append("\\r");
                break;
            case '\b':
                text.append("\\b");
                break;
            case '\f':
                text.append("\\f");
                break;
            default:
                if (c < 32 || c > 126) {
                    text.append(String.format("\\u%04x", (int) c));
                } else {
                    text.append(c);
                }
            }
        }
        text.append('"');
    }
}
