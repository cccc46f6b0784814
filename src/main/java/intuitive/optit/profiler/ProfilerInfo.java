package intuitive.optit.profiler;

import intuitive.optit.Info;

/**
 * Info panel for the CPU profiler.
 */
public class ProfilerInfo extends Info {
}
