/*
 * Runs DirCopier and JavaTester as separate headless java processes and calls ClassName and FindVM
 * directly in this VM, checking output, exit codes and the files they leave. run builds the
 * command from this JVM, the test classpath and the tool's class, captures stdout and stderr
 * together in a temporary file and asserts the exit code. ClassName's output is caught by swapping
 * System.out for the call, and FindVM is given a fresh temporary folder before it runs.
 */
package intuitive.optit.fileop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

import org.junit.Test;

/**
 * The command-line tools as the README starts them: DirCopier and JavaTester in a VM of their own
 * without a display (as from a terminal), ClassName and FindVM in this one.
 */
public class ToolsTest {
    static String run(int expectedExit, String... args) throws Exception {
        // Four fixed entries plus the arguments: args[0] becomes the class at index 4 and the rest
        // follow from index 5, so ("DirCopier", src, dest) gives an array of 7.
        String[] command = new String[args.length + 4];
        command[0] = System.getProperty("java.home") + "/bin/java";
        command[1] = "-Djava.awt.headless=true";
        command[2] = "-cp";
        command[3] = System.getProperty("java.class.path");
        command[4] = "intuitive.optit.fileop." + args[0];
        System.arraycopy(args, 1, command, 5, args.length - 1);
        // Output goes to a file, not a pipe, so the child can never block on a full pipe buffer
        // while waitFor waits.
        File log = File.createTempFile("tool", ".out");
        int exit = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start().waitFor();
        String out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // The captured output is the assertion message, so a wrong exit code shows what the tool
        // printed.
        assertEquals(out, expectedExit, exit);
        return out;
    }

    @Test public void dirCopierCopiesAFolderIntoAnother() throws Exception {
        Path src = Files.createTempDirectory("src"), dest = Files.createTempDirectory("dest");
        Files.createDirectories(src.resolve("a/b"));
        Files.write(src.resolve("a/b/f.txt"), "hello".getBytes());
        assertEquals("Main finished.\n", run(0, "DirCopier", src.toString(), dest.toString()));
        // The source folder is copied whole into dest under its own name, so the file sits at
        // dest/<src name>/a/b/f.txt.
        assertEquals("hello", new String(Files.readAllBytes(dest.resolve(src.getFileName() + "/a/b/f.txt"))));
    }

    @Test public void javaTesterTellsThisVmNeedsTheJniAuditSystem() throws Exception {
        // For this VM JavaTester prints JNI and exits with 3; a path that doesn't exist exits with
        // 255.
        assertEquals("JNI\n", run(3, "JavaTester", System.getProperty("java.home") + "/bin/java"));
        assertEquals("Virtual machine /nonexistent/java not found.\n", run(255, "JavaTester", "/nonexistent/java"));
    }

    @Test public void classNameReadsTheNameOfClassesCompiledHere() throws Exception {
        Path dir = Files.createTempDirectory("cn");
        Path source = Files.createDirectories(dir.resolve("p/q")).resolve("Hello.java");
        // One source with an inner class, a lambda and string concatenation, compiled to
        // Hello.class and Hello$Inner.class.
        Files.write(source, "package p.q; public class Hello { class Inner {} Runnable r = () -> {}; String s(int i) { return \"x\" + i; } }".getBytes());
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, source.toString()));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Autoflush makes every println reach bytes; the finally restores System.out even if main
        // throws.
        System.setOut(new PrintStream(bytes, true));
        try {
            intuitive.optit.ClassName.main(new String[] {dir + "/p/q/Hello.class", dir + "/p/q/Hello$Inner.class"});
        } finally {
            System.setOut(out);
        }
        assertEquals("Full class name of " + dir + "/p/q/Hello.class is p.q.Hello\n"
                     + "Full class name of " + dir + "/p/q/Hello$Inner.class is p.q.Hello$Inner\n", bytes.toString());
    }

    @Test public void findVmRecordsThisVmsHome() throws Exception {
        // A fresh folder means the file check below can only pass if this run of FindVM wrote it.
        System.setProperty("java.io.tmpdir", Files.createTempDirectory("tmp").toString());
        FindVM.main(new String[0]);
        assertEquals(System.getProperty("java.home"), FindVM.vmPath());
        assertTrue(new File(System.getProperty("java.io.tmpdir"), FindVM.fileName).exists());
    }
}
