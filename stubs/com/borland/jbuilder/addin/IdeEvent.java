// Stand-in for JBuilder 3's add-in API: a plain
// com.borland.jbuilder.addin.IdeEvent.
package com.borland.jbuilder.addin;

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
