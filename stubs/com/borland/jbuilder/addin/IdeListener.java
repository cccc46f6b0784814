// Stand-in for JBuilder 3's add-in API: a plain
// com.borland.jbuilder.addin.IdeListener, with the members the plug-ins implement.
package com.borland.jbuilder.addin;

public interface IdeListener {
    void ideActivated(IdeEvent e);

    void ideCompileEnd(IdeEvent e);

    void ideCompileStart(IdeEvent e);

    void ideDeactivated(IdeEvent e);

    void ideNewBrowser(IdeEvent e);

    void ideShutdown(IdeEvent e);

    void ideShuttingDown(IdeEvent e);
}
