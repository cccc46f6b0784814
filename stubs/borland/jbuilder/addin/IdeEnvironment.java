// Stand-in for JBuilder 2's add-in API (also hosting JDeveloper add-ins): a plain
// borland.jbuilder.addin.IdeEnvironment, with the members the add-ins call and those by which a
// host program plays the IDE (telling the add-ins of its events).
package borland.jbuilder.addin;

import java.awt.Frame;
import java.util.Properties;
import java.util.Vector;

public class IdeEnvironment {
    static IdeEnvironment current;
    Frame frame;
    String programName;
    String rootDir;
    Properties properties;
    MenuManager menuManager;
    Vector<IdeListener> listeners = new Vector<IdeListener>();

    /** The IDE's main window, name, installation directory and saved properties. */
    public IdeEnvironment(Frame frame, String programName, String rootDir, Properties properties) {
        this.frame = frame;
        this.programName = programName;
        this.rootDir = rootDir;
        this.properties = properties;
        menuManager = new MenuManager(frame);
        current = this;
    }

    public void addIdeListener(IdeListener listener) {
        listeners.addElement(listener);
    }

    public MenuManager getMenuManager() {
        return menuManager;
    }

    /** The IDE's properties, saved when the IDE ends. */
    public Properties getProperties() {
        return properties;
    }

    public Frame getIdeFrame() {
        return frame;
    }

    public String getProgramName() {
        return programName;
    }

    public String getIdeRootDir() {
        return rootDir;
    }

    public Node getNode(Context context) {
        return context.getNode();
    }

    /** Host: a browser (project window) opened. */
    public void newBrowser(Browser browser) {
        for (IdeListener l : new Vector<IdeListener>(listeners))
            l.ideNewBrowser(new IdeEvent(browser, true));
    }

    /** Host: a compile starts (ended false) or ends with its status. */
    void compile(boolean ended, boolean status) {
        for (IdeListener l : new Vector<IdeListener>(listeners))
            if (ended)
                l.ideCompileEnd(new IdeEvent(null, status));
            else
                l.ideCompileStart(new IdeEvent(null, status));
    }

    /** Host: the IDE is closing. */
    public void shuttingDown() {
        for (IdeListener l : new Vector<IdeListener>(listeners))
            l.ideShuttingDown(new IdeEvent(null, true));
    }
}
