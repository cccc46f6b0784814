/*
 * Defines the contract for a wizard page: the installer reads its title and button labels (null
 * hides a button), calls revert() on entry and commit() on exit, and forwards button presses.
 */
package intuitive.optit;

/**
 * Protocol for InstallerViews to implement.
 * @see Installer
 *
 */
public interface InstallerView {
    void setInstaller(Installer installer);
    String title();
    String defaultButton();
    String alt1Button();
    String alt2Button();
    boolean commit();
    void revert();
    void performDefaultAction();
    void performFirstAltAction();
    void performSecondAltAction();
}
