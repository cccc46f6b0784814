package intuitive.optit;

/**
 * Implemented by views that need notice when the settings editor makes them visible.
 */
public interface SettingsEditorView {
  public void settingsEditorDidBecomeVisible();
}//end interface settings.
