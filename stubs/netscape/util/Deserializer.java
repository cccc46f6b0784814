// Stand-in for Netscape IFC's netscape.util.Deserializer, which reads the Serializer's ASCII text.
package netscape.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads {key = value; ...} as a Hashtable (',' may stand for ';', the last separator may be left
 * out and spaces are optional, so {operation=or,CPU=true} reads too), (a, b, c) as a Vector and
 * anything else as a String: double-quoted with backslash escapes, or a bare word running to the
 * next space or one of {}()=;,". Numbers and booleans come back as Strings. Comments (slash-star
 * and //) count as spaces. Bytes are read as ISO-8859-1 characters.
 */
public class Deserializer extends FilterInputStream {
    String text;
    int textPos;
    int[] pushed = new int[2];
    int pushedCount;
    int line = 1;

    public Deserializer(InputStream inputStream) {
        super(inputStream);
    }

    /** The next object, or null when only spaces and comments are left. */
    public Object readObject() throws IOException, DeserializationException {
        skipSpace();
        if (peek() == -1) {
            return null;
        }
        return parseObject();
    }

    /** The one object the stream holds, or null if the text is not exactly one object. */
    public static Object readObject(InputStream inputStream) {
        return readWhole(new Deserializer(inputStream));
    }

    /** The one object the string holds, or null if it is not exactly one object. */
    public static Object deserializeObject(String serialization) {
        if (serialization == null) {
            return null;
        }
        Deserializer deserializer = new Deserializer(null);
        deserializer.text = serialization;
        return readWhole(deserializer);
    }

    static Object readWhole(Deserializer deserializer) {
        try {
            Object result = deserializer.readObject();
            deserializer.skipSpace();
            return deserializer.peek() == -1 ? result : null;
        } catch (IOException e) {
            return null;
        } catch (DeserializationException e) {
            return null;
        }
    }

    int next() throws IOException {
        int c;
        if (pushedCount > 0) {
            c = pushed[--pushedCount];
        } else if (text != null) {
            c = textPos < text.length() ? text.charAt(textPos++) : -1;
        } else {
            c = in.read();
        }
        if (c == '\n') {
            line++;
        }
        return c;
    }

    void unread(int c) {
        if (c != -1) {
            if (c == '\n') {
                line--;
            }
            pushed[pushedCount++] = c;
        }
    }

    int peek() throws IOException {
        int c = next();
        unread(c);
        return c;
    }

    DeserializationException error(String message) {
        return new DeserializationException(message + " at line " + line);
    }

    void skipSpace() throws IOException, DeserializationException {
        while (true) {
            int c = next();
            if (c == '/') {
                int c2 = next();
                if (c2 == '*') {
                    int previous = 0;
                    while ((c = next()) != '/' || previous != '*') {
                        if (c == -1) {
                            throw error("unterminated comment");
                        }
                        previous = c;
                    }
                    continue;
                } else if (c2 == '/') {
                    while ((c = next()) != '\n' && c != -1) {
                    }
                    continue;
                }
                unread(c2);
                unread(c);
                return;
            }
            if (c == -1 || !Character.isWhitespace(c)) {
                unread(c);
                return;
            }
        }
    }

    static boolean isWordChar(int c) {
        return c > ' ' && c != 127 && "{}()=;,\"".indexOf(c) < 0;
    }

    Object parseObject() throws IOException, DeserializationException {
        skipSpace();
        int c = next();
        if (c == '{') {
            Hashtable table = new Hashtable();
            while (true) {
                skipSpace();
                if (peek() == '}') {
                    next();
                    return table;
                }
                String key = parseString();
                skipSpace();
                if (next() != '=') {
                    throw error("'=' expected after " + key);
                }
                table.put(key, parseObject());
                skipSpace();
                c = next();
                if (c == '}') {
                    return table;
                } else if (c != ';' && c != ',') {
                    throw error("';' or '}' expected");
                }
            }
        } else if (c == '(') {
            Vector vector = new Vector();
            while (true) {
                skipSpace();
                if (peek() == ')') {
                    next();
                    return vector;
                }
                vector.addElement(parseObject());
                skipSpace();
                c = next();
                if (c == ')') {
                    return vector;
                } else if (c != ',') {
                    throw error("',' or ')' expected");
                }
            }
        }
        unread(c);
        return parseString();
    }

    String parseString() throws IOException, DeserializationException {
        skipSpace();
        StringBuilder s = new StringBuilder();
        int c = next();
        if (c == '"') {
            while ((c = next()) != '"') {
                if (c == -1) {
                    throw error("unterminated string");
                }
                if (c == '\\') {
                    c = next();
                    switch (c) {
                    case 'n':
                        c = '\n';
                        break;
                    case 't':
                        c = '\t';
                        break;
                    case 'r':
                        c = '\r';
                        break;
                    case 'b':
                        c = '\b';
                        break;
                    case 'f':
                        c = '\f';
                        break;
                    case 'u':
                        c = 0;
                        for (int i = 0; i < 4; i++) {
                            int digit = Character.digit(next(), 16);
                            if (digit < 0) {
                                throw error("bad \\u escape");
                            }
                            c = c * 16 + digit;
                        }
                        break;
                    case -1:
                        throw error("unterminated string");
                    default:
                        break;
                    }
                }
                s.append((char) c);
            }
            return s.toString();
        }
        while (isWordChar(c)) {
            s.append((char) c);
            c = next();
        }
        unread(c);
        if (s.length() == 0) {
            throw error(c == -1 ? "unexpected end" : "unexpected '" + (char) c + "'");
        }
        return s.toString();
    }
}
