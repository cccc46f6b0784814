/*
 * Tests the Native methods against the loaded liboinative: launching processes in a working
 * directory and capturing their standard error, preferences and installation values kept under the
 * home, directory queries, and the demo licence calls. Before each test user.home is pointed at
 * the rule's temporary folder, and after it the saved value is put back. Since the library reads
 * user.home first, every test works in a fresh, empty home.
 */
package intuitive.optit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Linux oinative library as the program reaches it through Native. liboinative reads the
 * user.home system property before HOME, so each test keeps its preferences in a temporary home.
 */
public class NativeLinuxTest
{
    /**
     * TemporaryFolder makes a new root for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    String savedHome;

    @Before
    public void useTemporaryHome()
    {
        // If the library did not load, every test fails here with this hint.
        assertTrue("liboinative.so did not load (java.library.path, and a display for OptIt)",
                   Native.hasNativeImplementation);
        // Saved so that restoreHome can put it back after each test.
        savedHome = System.getProperty("user.home");
        System.setProperty("user.home", folder.getRoot().getPath());
    }

    @After
    public void restoreHome()
    {
        System.setProperty("user.home", savedHome);
    }

    @Test
    public void commandLineRunsInWorkingDirectoryAndReturnsErrorOutput() throws Exception
    {
        // Quotes group words ($0 is one word, $# counts the rest); the program starts in the
        // working directory and is not waited for.
        File directory = folder.newFolder("work dir");
        File out = new File(directory, "out.txt");
        // sh takes "two words" as $0 and three as the single remaining argument, so the expected
        // line is "1 two words". The output is written to out.tmp and then renamed, so out.txt
        // only appears complete.
        String line = "sh -c \"pwd > out.tmp; echo $# $0 >> out.tmp; mv out.tmp out.txt\""
                      + " \"two words\" three";
        assertTrue(Native.executeProcess(line, 0, directory.getPath()));
        // The program is not waited for, so the test polls for out.txt for up to 200 times 50 ms,
        // that is 10 seconds.
        for (int i = 0; i < 200 && !out.exists(); i++)
            Thread.sleep(50);
        // The directory name has a space in it, and pwd's output must equal its canonical path.
        assertEquals(directory.getCanonicalPath() + "\n1 two words\n",
                     new String(Files.readAllBytes(out.toPath())));
        // A program that does not exist gives false, and so does a working directory that does not
        // exist.
        assertFalse(Native.executeProcess("/no/such/program", 1, directory.getPath()));
        assertFalse(Native.executeProcess("sh -c true", 0, directory.getPath() + "/missing"));

        // Standard error only, once the program has ended; null when it cannot start.
        assertEquals("err\n", Native.executeProcessAndReturnErrorOutput("sh -c \"echo out; echo err >&2\""));
        // A program that writes nothing to standard error gives an empty string, not null.
        assertEquals("", Native.executeProcessAndReturnErrorOutput("true"));
        assertNull(Native.executeProcessAndReturnErrorOutput("/no/such/program"));
        String java = System.getProperty("java.home") + "/bin/java";
        // java -version prints to standard error, so the captured text contains "version".
        assertTrue(Native.executeProcessAndReturnErrorOutput(java + " -version").indexOf("version") != -1);
        assertTrue(Native.executeProcessAndReturnErrorOutput(java + " -X").indexOf("-Xnoclassgc") != -1);
    }

    @Test
    public void preferencesAndInstallationValuesAreReadBack()
    {
        assertNull(Native.readPreferences());
        // The blob holds a zero byte, 255, newline, carriage return and '=', so the file must hold
        // the bytes unchanged.
        byte[] blob = { 0, 1, 2, (byte) 255, '\n', '\r', '=', 'x' };
        assertTrue(Native.writePreferences(blob));
        assertArrayEquals(blob, Native.readPreferences());
        // The blob is stored in .optit/preferences under the temporary home.
        assertTrue(new File(folder.getRoot(), ".optit/preferences").isFile());

        assertNull(Native.getInstallationValue("UserName"));
        // A backslash, a newline and '=' inside values must all come back as they were written.
        assertTrue(Native.setInstallationValue("UserName", "Ann \\ B\nsecond"));
        assertTrue(Native.setInstallationValue("UserCompany", "Co=op"));
        assertEquals("Ann \\ B\nsecond", Native.getInstallationValue("UserName"));
        assertEquals("Co=op", Native.getInstallationValue("UserCompany"));
    }

    @Test
    public void directoryListing() throws Exception
    {
        File root = folder.newFolder("list");
        new File(root, "sub dir").mkdir();
        new File(root, "a.txt").createNewFile();
        String[] names = Native.listDirectory(root.getPath());
        // The listing order is not fixed, so the names are sorted; exactly two names means neither
        // "." nor ".." is listed.
        Arrays.sort(names);
        assertArrayEquals(new String[] { "a.txt", "sub dir" }, names);
        assertTrue(Native.pathIsDirectory(root + "/sub dir"));
        assertFalse(Native.pathIsDirectory(root + "/a.txt"));
        assertTrue(Native.pathExists(root + "/a.txt"));
        assertFalse(Native.pathExists(root + "/none"));
        // A directory that does not exist gives an empty array, not null.
        assertEquals(0, Native.listDirectory(root + "/none").length);
    }

    @Test
    public void licenceRefuses()
    {
        assertTrue(Native.isDemoVersion());
        assertNull(Native.getCDKey());
        assertEquals(0, Native.initDemoVersion());   // expired, not -1 (privileges)
        String key = "1234-5678-9012-3456";          // well formed for DemoKey.isValidKey
        Native.setDemoKey(key);
        // Setting a well-formed key changes nothing: each date part of it is -1, the CD key stays
        // null and initDemoVersion still returns 0.
        assertEquals(-1, Native.getDay(key));
        assertEquals(-1, Native.getMonth(key));
        assertEquals(-1, Native.getYear(key));
        assertNull(Native.getCDKey());
        assertEquals(0, Native.initDemoVersion());
    }
}
