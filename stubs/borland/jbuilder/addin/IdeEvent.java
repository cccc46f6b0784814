// Stand-in for JBuilder 2's add-in API (also hosting JDeveloper add-ins): a plain
// borland.jbuilder.addin.IdeEvent.
package borland.jbuilder.addin;

public class IdeEvent {
    Browser browser;
    boolean compileStatus;

    public IdeEvent(Browser browser, boolean compileStatus) {
        this.browser = browser;
        this.compileStatus = compileStatus;
    }

    public Browser getBrowser() {
        return browser;
    }

    /** True when the compile that just ended succeeded. */
    public boolean compileStatus() {
        return compileStatus;
    }
}
