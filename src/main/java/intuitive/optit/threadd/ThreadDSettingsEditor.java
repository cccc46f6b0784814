/*
 * Empty SettingsEditor subclass handed out by ThreadD; all behaviour is inherited.
 */
package intuitive.optit.threadd;

import intuitive.optit.SettingsEditor;

public class ThreadDSettingsEditor extends SettingsEditor {
}
