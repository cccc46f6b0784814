// Stand-in for Netscape IFC's netscape.util.DeserializationException, a syntax error in ASCII text.
package netscape.util;

public class DeserializationException extends Exception {
    DeserializationException(String message) {
        super(message);
    }
}
