// Stand-in for Netscape IFC's netscape.util.CodingException, thrown when archiving fails.
package netscape.util;

public class CodingException extends Exception {
    CodingException(String message) {
        super(message);
    }
}
