/*
 * Contract for inspector panels, which Inspector creates by reflection, fills from a browser view,
 * stops editing on, and uses to title its window.
 */
package intuitive.optit;

public interface InspectorView {

    public void initWithBrowserView(BrowserView bv);
    public void abortEditing();
    public String title();

}
