/*
 * Callbacks that Browser issues before hiding a page, after showing one, and when a page reports
 * that its contents changed.
 */
package intuitive.optit;

public interface BrowserObserver {

public void browserWillHideCurrentView(Browser b, BrowserView v);
public void browserDidShowCurrentView(Browser b, BrowserView v);
public void browserContentsDidChange(Browser b, BrowserView v);

}
