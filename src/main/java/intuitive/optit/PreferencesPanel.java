/*
 * Builds a modal, resizable preferences dialog from the "PreferencesPanel" interface plan, with a
 * popup that picks which PreferencesView page fills the content area. A subclass's
 * createNameToClass must fill nameToClass (popup title to class name) and popupOrder (popup titles
 * in order) before setupPopup runs in the constructor. Choosing an item creates that page class by
 * reflection once and caches it by class name, so switching back reuses the same view. OK commits
 * the page on display and hides the window, Cancel reverts it and hides, and show reverts so the
 * fields reflect stored settings.
 */
package intuitive.optit;

import java.io.IOException;

import netscape.application.Application;
import netscape.application.Button;
import netscape.application.ExternalWindow;
import netscape.application.InternalWindow;
import netscape.application.Popup;
import netscape.application.Size;
import netscape.application.Target;
import netscape.application.View;
import netscape.application.Window;
import netscape.constructor.Plan;
import netscape.util.Hashtable;
import netscape.util.Vector;

public class PreferencesPanel implements Target {
    protected Window window;
    protected Popup popup;
    protected Button ok, cancel;
    protected PrefContentView contentView;
    /**
     * Maps popup item titles to fully qualified PreferencesView class names; popupChanged looks up
     * the selected title here.
     */
    protected Hashtable nameToClass;
    protected Vector popupOrder;
    /**
     * Cache of created pages keyed by class name, created on the first lookup in
     * instantiatePreferencesView.
     */
    protected Hashtable classnameToInstance;

    public PreferencesPanel() {
        window = OptIt.createModalWindow();
        window.setTitle("Preferences");
        window.setResizable(true);
        Size size = window.windowSizeForContentSize(350, 270);
        window.setBounds(0, 0, size.width, size.height);
        window.center();
        window.setContainsDocument(true);
        try {
            Plan plan = ((OptIt) Application.application()).loadInterface("PreferencesPanel", this);
            plan.unarchiveObjects(this);

            View origContentView = plan.viewWithContents();
            origContentView.setAutoResizeSubviews(true);
            origContentView.setHorizResizeInstruction(2);
            origContentView.setVertResizeInstruction(16);
            origContentView.moveTo(0,0);
            window.addSubview(origContentView);
            popup = (Popup) plan.componentNamed("popup");

            // The plan's "contentView" is only a placeholder: its bounds size a PrefContentView
            // that replaces it, so pages can be swapped in at runtime.
            View view = (View) plan.componentNamed("contentView");
            contentView = new PrefContentView(view.bounds());
            contentView.setHorizResizeInstruction(2);
            contentView.setVertResizeInstruction(16);
            view.removeFromSuperview();
            origContentView.addSubview(contentView);

            ok = (Button) plan.componentNamed("OK");
            cancel = (Button) plan.componentNamed("cancelButton");
        }
        catch (IOException e) {
            throw new RuntimeException("Cannot load PreferencesPanel interface: " + e);
        }
        // Order matters: the popup items come from popupOrder, and popupChanged reads the selected
        // item, so the mapping must exist first and the popup needs at least one item.
        createNameToClass();
        setupPopup();
        popupChanged();
    }

    protected void createNameToClass() {
        // Build up the name->class mapping, override to add more
    }

    void setupPopup() {
        popup.removeAllItems();
        int c = popupOrder.count();
        for (int i=0; i < c; i++) {
            popup.addItem((String) popupOrder.elementAt(i), null);
        }
        popup.selectItemAt(0);
    }

    /**
     * Returns early if the page on display is already an instance of the mapped class. A failed
     * instantiation still replaces the page with null. A new page is reverted so its fields hold
     * current settings before it is drawn.
     */
    void popupChanged() {
        String name = popup.selectedItem().title();
        String className = (String) nameToClass.get(name);
        if (className != null &&
            contentView.prefView() != null &&
            contentView.prefView().getClass().getName().equals(className))
            return; // already there
        PreferencesView pv = instantiatePreferencesView(className);
        if (pv == null)
            System.err.println("Cannot instantiate class " + className);
        contentView.setPrefView(pv);
        if (pv != null)
            pv.revert();
        contentView.setDirty(true);
    }

    /**
     * Returns the cached page or creates one with the no-argument constructor. Reflection failures
     * are printed and yield null, and null is never cached, so a later call tries again.
     */
    PreferencesView instantiatePreferencesView(String className) {
        if (classnameToInstance == null)
            classnameToInstance = new Hashtable();
        PreferencesView instance = (PreferencesView) classnameToInstance.get(className);
        if (instance != null)
            return instance;

        try {
            Class theClass = Class.forName(className);
            if (theClass != null) {
                instance = (PreferencesView) theClass.newInstance();
            }
        }
        catch (ClassNotFoundException e) {
            System.err.println("class " + className + " not found");
        }
        catch (InstantiationException e) {
            System.err.println("class " + className + " instantiation exception");
        }
        catch (IllegalAccessException e) {
            System.err.println("class " + className + " illegalAccess");
        }
        if (instance != null) {
            instance.setAutoResizeSubviews(true);
            instance.setHorizResizeInstruction(2);
            instance.setVertResizeInstruction(16);
            classnameToInstance.put(className, instance);
        }

        return instance;
    }

    /**
     * Commands arrive from the plan's controls; any string other than "ok", "cancel" and
     * "popupChanged" is ignored.
     */
    public void performCommand(String command, Object arg) {
        if (command.equals("ok")) {
            ok();
        }
        else if (command.equals("cancel")) {
            cancel();
        }
        else if (command.equals("popupChanged")) {
            popupChanged();
        }
    }

    public void ok() {
        if (contentView.prefView() != null)
            contentView.prefView().commit();
        hide();
    }

    public void cancel() {
        revert();
        hide();
    }

    public void revert() {
        if (contentView.prefView() != null)
            contentView.prefView().revert();
    }

    /**
     * Hiding first when already visible makes a repeated show restart the window; internal windows
     * are recentred on each show.
     */
    public void show() {
        if (window.isVisible())
            window.hide();
        if (window instanceof InternalWindow)
            window.center();
        window.show();
        if (window instanceof ExternalWindow) {
            ExternalWindow externalWindow = (ExternalWindow) window;
        }
        revert();
    }

    public void show(String panelName) {
        if (window.isVisible())
            window.hide();
        if (window instanceof InternalWindow)
            window.center();
        window.show();
        if (window instanceof ExternalWindow) {
            ExternalWindow externalWindow = (ExternalWindow) window;
        }

        // Find panel corresponding to name
        int c = popupOrder.count();
        // Selects the first popup item whose title equals panelName; if none matches, the current
        // page stays.
        for (int i=0; i < c; i++)
            if (popupOrder.elementAt(i).equals(panelName)) {
                popup.selectItemAt(i);
                popupChanged();
                break;
            }
        revert();
    }

    public void hide() {
        if (window.isVisible())
            window.hide();
    }
}
