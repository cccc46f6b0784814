/*
 * Adds checks for whether the default action and two alternative actions may run.
 */
package intuitive.optit;

public interface ExtendedInstallerView extends InstallerView {
    boolean canPerformDefaultAction();
    boolean canPerformFirstAltAction();
    boolean canPerformSecondAltAction();

}
