/*
 * Callback for objects told each time the source window is shown.
 */
package intuitive.optit;

public interface SourceWindowObserver
{
    public abstract void sourceWindowDidShow();
}
