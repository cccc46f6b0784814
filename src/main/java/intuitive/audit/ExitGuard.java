package intuitive.audit;

import java.security.Permission;

/**
 * The security manager that the native Main.start installs for -noexit: System.exit is reported
 * through Main.exitCalled and refused, until Main.exitNow lets it through.
 */
class ExitGuard extends SecurityManager {
    static boolean exitAllowed;

    public void checkExit(int status) {
        if (!exitAllowed) {
            Main.exitCalled(status);
            throw new SecurityException("System.exit(" + status + ") ignored");
        }
    }

    public void checkPermission(Permission permission) {
    }

    public void checkPermission(Permission permission, Object context) {
    }
}
