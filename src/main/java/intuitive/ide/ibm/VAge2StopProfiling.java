package intuitive.ide.ibm;

/**
 * Stop profiling, VisualAge 2.0 plugin
 */
public class VAge2StopProfiling {

    /**
     * Starts the application.
     * @param args an array of command-line arguments
     */
    public static void main(java.lang.String[] args) {
        // Checks the plugin can run, then sends STOP_PROFILING to the daemon.
        VAge2Plugin.exitIfcantRunPlugin();
        VAge2Daemon.sendMessage(VAge2Daemon.STOP_PROFILING, null);
    }
}
