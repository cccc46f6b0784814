package intuitive.ide.oracle;

import intuitive.optit.Installer;
import intuitive.optit.InstallerView;
import intuitive.optit.Native;
import intuitive.optit.OptIt;

import java.io.File;
import java.io.IOException;

import netscape.application.Application;
import netscape.application.Target;
import netscape.application.View;
import netscape.constructor.Plan;
import netscape.util.Vector;

/**
 * Welcome page of the JDeveloper integration wizard.
 */


public class WizardWelcome extends View implements InstallerView, Target {

    Installer installer;
    
    /**
     * Builds the page from the "OracleWizardWelcome" plan. If loading fails, the page stays at
     * zero size.
     */
    public WizardWelcome() {
        super(0, 0, 0, 0); // Will be set from the unarchiver
        try {
            Plan plan = ((OptIt)Application.application()).loadInterface("OracleWizardWelcome", this);
            plan.unarchiveObjects(this);
            plan.addContentsToView(this);
            setBounds(0, 0, plan.size().width, plan.size().height);
        
        } catch (IOException e) {
            // Plan loading failures are ignored
        }
    }
    
    public void performCommand(String command, Object arg)
    {
    }

    public void setInstaller(Installer installer) {
        this.installer = installer;
    }

    public String title() {
        return "JDeveloper\nIntegration";
    }

    public String defaultButton() {
        return "Next";
    }

    public String alt1Button() {
        return "Cancel";
    }

    public String alt2Button() {
        return null;
    }
    
    /* on commit we search for the JDeveloper installation
     * and store it for the next view */
    public boolean commit() {
        // Always returns true, so the wizard moves on even when no installation was found.
        searchJBuilderApps();
        return true;
    }

    public void revert() {
    }

    public void performDefaultAction() {
        installer.selectNextView();
    }

    public void performFirstAltAction() {
        installer.hide(false);
    }

    public void performSecondAltAction() {
    }

    /**
     * Stores the detected JDeveloper directory, if any, as "jbList".
     */
    public void searchJBuilderApps()
    {
        Vector jbList = new Vector();
        String path = null;

        path = Native.getJDeveloperDirectory();
        if (path != null) {
            // Stores the parent of the reported directory by appending "..".
            jbList.addElement(path + File.separator + "..");
        }
        // A vector is always stored. It is empty when nothing was detected, so readers never get
        // null for "jbList".
        installer.setObjectValue("jbList", jbList);
    }
}
