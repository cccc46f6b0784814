/*
 * Modal dialog for entering a demo license key. The constructor creates a fixed-size, centered
 * modal window and loads the DemoKey plan into it, with this object as the command target.
 * performCommand handles the plan's cancel and OK commands. OK first checks the key's shape with
 * isValidKey, then stores the key through Native, and shows an alert if it cannot be saved.
 */
package intuitive.optit;

import java.io.IOException;

import netscape.application.Application;
import netscape.application.Button;
import netscape.application.ExternalWindow;
import netscape.application.InternalWindow;
import netscape.application.Size;
import netscape.application.Target;
import netscape.application.TextField;
import netscape.application.View;
import netscape.application.Window;
import netscape.constructor.Plan;

public class DemoKey implements Target {

    Window window;
    View   content;
    TextField demoKey;
    Button okButton;

    public DemoKey() {

        window = OptIt.createModalWindow();
        window.setTitle("Enter a new demo license");
        window.setResizable(false);
        // The content area is a fixed 351 by 65. The window's outer size is derived from it, so
        // borders and title bar are added on top.
        Size resultSize = window.windowSizeForContentSize(351, 65);
        window.setBounds(0, 0, resultSize.width, resultSize.height);
        window.center();

        setupUI();
    }

    public void setupUI()
    {
        View myView;

        OptIt app = (OptIt)Application.application();

        // Internal windows hold content in contentView. External ones use their root view, which
        // is also set to buffered.
        if(window instanceof InternalWindow) {
            myView = ((InternalWindow) window).contentView();
        }
        else {
            myView = ((ExternalWindow) window).rootView();
            myView.setBuffered(true);
        }

        myView.localBounds();
        myView.setAutoResizeSubviews(false);

        try {
            Plan setupPlan = app.loadInterface("DemoKey", this);
            setupPlan.unarchiveObjects(this);
            content = setupPlan.viewWithContents();
            content.setAutoResizeSubviews(false);
            content.moveTo(0, 0);
            myView.addSubview(content);
            demoKey = (TextField)setupPlan.componentNamed("demoKey");
            okButton = (Button)setupPlan.componentNamed("OK");
        }
        catch(IOException e) {

        }
    }

    public void show() {
        // A window that is already visible is hidden before being shown again.
        if(window.isVisible()) {
            window.hide();
        }

        window.show();
    }

    public void showModally() {
        if(window.isVisible()) {
            window.hide();
        }

        // Only internal windows are recentered before each modal show.
        if(window instanceof InternalWindow) {
            window.center();
        }

        window.showModally();
    }

    public void hide() {
        window.hide();
    }

    public void performCommand(String command, Object argument) {
        if(command.equals("cancel")) {
            hide();
        } else if(command.equals("OK")) {
            if (isValidKey(demoKey.stringValue())) {
                String key = demoKey.stringValue();
                boolean demoOK;
                // With a native layer and no demo CD, the key is written as the DemoLicenseNumber
                // installation value, and a failed write shows an alert and returns. In every
                // other case, including no native layer, setDemoKey0 is called and counted as
                // success.
                if (Native.hasNativeImplementation && !Native.isDemoCDVersion0())
                {
                    demoOK = false;
                    if (Native.hasNativeImplementation)
                    {
                        demoOK = Native.setInstallationValue0("DemoLicenseNumber", key);
                    }
                    if (!demoOK)
                    {
                        ((OptIt)Application.application()).runAlert("Error", "Cannot save demo license.\nYou need to have Administrator privileges to enter a new demo key.\n"+
                        "Use User Manager to add the current user in the Administrators group\n"+
                        "or re-install OptimizeIt with the new demo key",
                        "OK", null, null);
						this.hide();
						return;
                    }

                }
                else {
                    Native.setDemoKey0(key);
                    demoOK = true;
                }
                if (!demoOK)
                {
                    ((OptIt)Application.application()).runAlert("Error", "Cannot save demo license.\nYou need to have Administrator privileges to enter a new demo key.\n"+
                    "Use User Manager to add the current user in the Administrators group\n"+
                    "or re-install OptimizeIt with the new demo key",
                    "OK", null, null);
                }
                // The dialog closes after the save attempt whatever its outcome. Only an invalid
                // key leaves it open.
                this.hide();
            } else {
                ((OptIt)Application.application()).runAlert("Error", "Invalid demo license.\n",
                                        "OK", null, null);
            }
        }
    }

    public boolean isValidKey(String key)
    {
        // A key needs exactly 16 characters with dashes at indexes 4, 8 and 12, as in
        // "AAAA-BBB-CCC-DDD". The other characters are not checked.
        if (key.length() != 16) {
            return false;
        }
        char[] buf = key.toCharArray();
        if ((buf[4]  == '-') &&
            (buf[8]  == '-') &&
            (buf[12] == '-')) {
            return true;
        }
        return false;
    }

}
