/*
 * Implements a wizard step configured from a Hashtable description. initFromDescription reads the
 * title, a helper class name and the button options, and the label methods then derive button text
 * from the installer's position in its sequence. setInstaller must run before any action method or
 * computed label, since they read installer. Each action first hands installer.values() to the
 * helper when it implements ActionHelper, then moves the installer forward or back, or hides it.
 * Subclasses reuse this state and override commit, revert and the labels.
 */
package intuitive.optit.wizard;

import intuitive.optit.Installer;

import netscape.application.Target;
import netscape.application.View;
import netscape.util.Hashtable;

public class DefaultWizardStep extends View implements WizardStep, Target {

    Installer installer;
    String title;
    Object helper; //object that gets called when performing actions and commit/revert
    String defaultButtonLabel;
    String alt1ButtonLabel;
    String alt2ButtonLabel;
    boolean isFinal = false;
    boolean isReversible = true;

    /**
     * Only the value "false" (any case) hides a button, by making its label method return null;
     * "maybe" or any other text leaves the label logic in charge.
     */
    String defaultButtonVisible = "maybe";
    String alt1ButtonVisible = "maybe";
    String alt2ButtonVisible = "maybe";

    public void initFromDescription(Hashtable o) {
        title = (String)o.get("title");
        if (title == null)
            title = "";
        String helperStr = (String)o.get("helper");
        if (helperStr != null){
            try{
                // The helper is built by reflection through a no-argument constructor; on any of
                // the three caught failures the error is printed and helper stays null, so the
                // step runs without one.
                helper = Class.forName(helperStr).newInstance();
            }catch (IllegalAccessException e) {
                System.out.println(String.valueOf(e));
            } catch (InstantiationException e) {
                System.out.println(String.valueOf(e));
            } catch (ClassNotFoundException e) {
                System.out.println(String.valueOf(e));
            }
        }

        String labelOption = (String)o.get("defaultButtonLabel");
        if (labelOption != null)
            defaultButtonLabel = labelOption;

        labelOption = (String)o.get("alt1ButtonLabel");
        if (labelOption != null)
            alt1ButtonLabel = labelOption;

        labelOption = (String)o.get("alt2ButtonLabel");
        if (labelOption != null)
            alt2ButtonLabel = labelOption;

        // final is set only by "true" and reversible cleared only by "false", ignoring case; any
        // other value keeps the field defaults.
        labelOption = (String)o.get("final");
        if (labelOption != null && labelOption.equalsIgnoreCase("true"))
            isFinal = true;

        labelOption = (String)o.get("reversible");
        if (labelOption != null && labelOption.equalsIgnoreCase("false"))
            isReversible = false;

        labelOption = (String)o.get("defaultButtonVisible");
        if (labelOption != null)
            defaultButtonVisible = labelOption;

		labelOption = (String)o.get("alt1ButtonVisible");
        if (labelOption != null)
            alt1ButtonVisible = labelOption;

		labelOption = (String)o.get("alt2ButtonVisible");
        if (labelOption != null)
            alt2ButtonVisible = labelOption;

    }

    public void setInstaller(Installer i){
        installer = i;
    }

    public String title(){
        return title;
    }
    /**
     * An explicit label wins over the computed one. Example: with sequenceLength 3, index 0 or 1
     * gives "Next" and index 2 gives "Finish".
     */
    public String defaultButton(){
    	if (defaultButtonVisible.equalsIgnoreCase("false"))
			return null;
        if (defaultButtonLabel != null)
            return defaultButtonLabel;

        Installer i = installer;
        if (i.currentSequenceIndex() < i.sequenceLength()-1)
            return "Next";
        else
            return "Finish";
    }
    /**
     * Shows "Back" only when not on the first step and Wizard allows going back; otherwise the
     * same button reads "Cancel".
     */
    public String alt1Button(){
    	if (alt1ButtonVisible.equalsIgnoreCase("false"))
			return null;
        if (alt1ButtonLabel != null)
            return alt1ButtonLabel;

        Installer i = installer;
        if (i.currentSequenceIndex() > 0 && Wizard.canGoBackToPreviousView(i))
            return "Back";
        else
            return "Cancel";
    }
    /**
     * Returns "Cancel" under the same condition that makes alt1 read "Back", so Cancel moves to
     * the second button; on the first step, or when going back is not allowed, it returns null.
     */
    public String alt2Button(){
		if (alt2ButtonVisible.equalsIgnoreCase("false"))
			return null;

        if (alt2ButtonLabel != null)
            return alt2ButtonLabel;
        Installer i = installer;
        if((i.currentSequenceIndex() > 0) && Wizard.canGoBackToPreviousView(i))
            return "Cancel";
        else
            return null;
    }

   // For commit/revert; return success
    public boolean commit(){
        // Base steps accept any state; subclasses return false to reject theirs.
        return true;
    }
    public void revert(){
    }

    /**
     * The helper runs before navigation, so it sees the values while this step is still current.
     * The branch mirrors defaultButton: advance where the label is "Next", hide(true) where it is
     * "Finish".
     */
    public void performDefaultAction(){
        if (helper != null && helper instanceof ActionHelper)
            ((ActionHelper)helper).performDefaultAction(installer.values());
        Installer i = installer;
        if(i.currentSequenceIndex() < i.sequenceLength()-1){
            i.selectNextView();
        }
        else{
            i.hide(true);
        }
    }
    /**
     * Goes back under the same test alt1Button uses for "Back", otherwise hides with false,
     * matching the "Cancel" label.
     */
    public void performFirstAltAction() {
        if (helper != null && helper instanceof ActionHelper)
            ((ActionHelper)helper).performFirstAltAction(installer.values());
        Installer i = installer;
        if(i.currentSequenceIndex() > 0 && Wizard.canGoBackToPreviousView(i))
            i.selectPreviousView();
        else
            i.hide(false);
    }
    /**
     * Hides with false only when past the first step; on the first step the helper still runs but
     * nothing else happens.
     */
    public void performSecondAltAction() {
        if (helper != null && helper instanceof ActionHelper)
            ((ActionHelper)helper).performSecondAltAction(installer.values());
        Installer i = installer;
        if(i.currentSequenceIndex() > 0 )
            i.hide(false);
    }
    public void performCommand(String command, Object arg) {
    }

    public boolean isFinal() {
        return this.isFinal;
    }
    public boolean isReversible(){
        return this.isReversible;
    }


}
