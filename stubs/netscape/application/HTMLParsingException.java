// Stand-in for Netscape IFC's netscape.application.HTMLParsingException, written on java.awt.
package netscape.application;

/**
 * Thrown when imported HTML cannot be parsed.
 */
public class HTMLParsingException extends Exception {
    HTMLParsingException() {
    }

    HTMLParsingException(String message) {
        super(message);
    }
}
