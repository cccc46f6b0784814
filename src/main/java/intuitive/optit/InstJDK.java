/*
 * An installer page loaded from the "InstJDK" interface plan and sized to that plan, offering
 * "Finish" and "Back" with no second alternative button. Finish hides the installer and Back
 * returns to its previous page, so setInstaller must be called before either action. commit always
 * succeeds and revert does nothing.
 */
package intuitive.optit;

import java.io.IOException;

import netscape.application.Application;
import netscape.application.Target;
import netscape.application.View;
import netscape.constructor.Plan;

public class InstJDK extends View implements InstallerView, Target {

    Installer installer;
    public InstJDK() {
        super(0, 0, 0, 0);
        try {
            OptIt application = (OptIt)Application.application();
            Plan plan = application.loadInterface("InstJDK", this);
            plan.unarchiveObjects(this);
            plan.addContentsToView(this);
            this.setBounds(0, 0, plan.size().width, plan.size().height);
        } catch (IOException e) {}
    }
    public void performCommand(String command, Object info) {}
    public void setInstaller(Installer anInstaller) {
        this.installer = anInstaller;
    }
    public String title() {
        return "JDK";
    }
    public String defaultButton() {
        return "Finish";
    }
    public String alt1Button() {
        return "Back";
    }
    public String alt2Button() {
        return null;
    }
    public boolean commit() {
        return true;
    }
    public void revert() {
    }
    public void performDefaultAction() {
        this.installer.hide(true);
    }
    public void performFirstAltAction() {
        this.installer.selectPreviousView();
    }
    public void performSecondAltAction() {
    }
}
