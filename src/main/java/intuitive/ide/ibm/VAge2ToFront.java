package intuitive.ide.ibm;

/**
 * To front, VisualAge 2.0 plugin
 */
public class VAge2ToFront {

    /**
     * Starts the application.
     * @param args an array of command-line arguments
     */
    public static void main(java.lang.String[] args) {
        // Checks the plugin can run, then sends TO_FRONT to the daemon.
        VAge2Plugin.exitIfcantRunPlugin();
        VAge2Daemon.sendMessage(VAge2Daemon.TO_FRONT, null);
    }
}
