package intuitive.audit;

import java.io.IOException;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Reads the Main-Class of a jar's manifest. Loaded by name (Audit, ThreadD) so that the
 * audit classes don't link to java.util.jar on a VM without it.
 */
public class JarUtilImplementation implements JarUtil {

    public String getMainClassForJarFileNamed(String name) {
        try {
            JarFile jar = new JarFile(name);
            try {
                Manifest manifest = jar.getManifest();
                return manifest == null ? null : manifest.getMainAttributes().getValue("Main-Class");
            } finally {
                jar.close();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
