/*
 * Writes throwaway jars with and without a Main-Class attribute. It checks that the
 * implementation, loaded by class name and cast to JarUtil, returns that attribute, or null when
 * the attribute is absent or the file does not exist.
 */
package intuitive.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JarUtilImplementationTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes an empty jar into the rule's folder, which the rule deletes after the test.
     * Main-Class goes into the manifest only when mainClass is non-null.
     */
    private String jar(String mainClass) throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (mainClass != null)
            manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, mainClass);
        File file = folder.newFile();
        new JarOutputStream(new FileOutputStream(file), manifest).close();
        return file.getPath();
    }

    @Test public void readsTheMainClassOfTheManifest() throws Exception {
        // Loaded by name, as Audit and ThreadD do.
        JarUtil jarUtil = (JarUtil)Class.forName("intuitive.audit.JarUtilImplementation").newInstance();
        assertEquals("demo.Hello", jarUtil.getMainClassForJarFileNamed(jar("demo.Hello")));
        assertNull(jarUtil.getMainClassForJarFileNamed(jar(null)));
        // A path that names no file gives null rather than an exception.
        assertNull(jarUtil.getMainClassForJarFileNamed(folder.getRoot() + "/missing.jar"));
    }
}
