/*
 * Shows a borderless blue title that acts as a hyperlink: clicking it sends "openDocument" to
 * itself, which passes the URL to the native opener when a native implementation exists; otherwise
 * the click does nothing.
 */
package intuitive.optit;

import netscape.application.Button;
import netscape.application.Color;
import netscape.application.Target;

public class HTMLLink extends Button implements Target {
    String url;

    public HTMLLink(String theTitle, String theURL) {
        super(0, 0, 0, 0);
        setBordered(false);
        setTitle(theTitle);
        setTitleColor(Color.blue);
        setTransparent(true);
        setCommand("openDocument");
        setTarget(this);
        url = theURL;
    }

    public void performCommand(String command, Object obj) {
        if (command.equals("openDocument")) {
            String URL = url;
            if (Native.hasNativeImplementation) {
                Native.openDocument0(URL);
            }

        }
    }

    public int cursorForPoint(int x, int y) {
        return 12;
    }
}
