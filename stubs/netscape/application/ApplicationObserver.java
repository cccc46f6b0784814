// Stand-in for Netscape IFC's netscape.application.ApplicationObserver, written on java.awt.
package netscape.application;

/** Told about the application's life, focus changes and the current document window. */
public interface ApplicationObserver {
    public abstract void applicationDidStart(Application application);
    public abstract void applicationDidStop(Application application);
    public abstract void applicationDidPause(Application application);
    public abstract void applicationDidResume(Application application);
    public abstract void focusDidChange(Application application, View focusedView);
    public abstract void currentDocumentDidChange(Application application, Window document);
}
