package intuitive.optit.profiler;

import intuitive.optit.SettingsEditor;

/**
 * Dialog showing the application settings for the CPU profiler.
 */
public class ProfilerSettingsEditor extends SettingsEditor {
}
