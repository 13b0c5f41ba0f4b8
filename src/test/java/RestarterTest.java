/*
 * Tests Restarter by running its main class in a separate JVM whose working directory is a fresh
 * temporary folder, then checking the files it leaves behind. Executable shell scripts named
 * stop.bat and run.bat write marker files, so each test can tell whether and when they ran.
 * Helpers create files, create scripts and read file contents as UTF-8.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RestarterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writeToFileWritesBytesOrAnswersFalse() throws Exception {
        File file = new File(tmp.getRoot(), "out.bin");
        byte [] bytes = { 1, 2, 3 };
        assertTrue(Restarter.writeToFile(file.getPath(), bytes));
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        // The parent directory does not exist, so the write is expected to report false.
        assertFalse(Restarter.writeToFile(new File(tmp.getRoot(), "missing/out.bin").getPath(), bytes));
    }

    @Test
    public void restartAppliesUpdateDeletesListedFilesAndStartsApplication() throws Exception {
        File dir = tmp.getRoot();
        write(dir, "app.txt", "old");
        write(dir, "temp/app.txt", "new");
        write(dir, "temp/LICENSE", "licence");
        write(dir, "obsolete.txt", "x");
        write(dir, "to_be_deleted.txt", "obsolete.txt\n");
        // The one-second sleep means stopped holds "old" only if the update waits for this script
        // to finish before copying.
        script(dir, "stop.bat", "sleep 1; cat app.txt > stopped");
        script(dir, "run.bat", "touch started");
        assertEquals(0, restart(dir));
        assertEquals("new", read(dir, "app.txt"));
        assertEquals("licence", read(dir, "LICENSE"));
        // Every file under temp is expected to be moved out, leaving temp present but empty.
        assertEquals(0, new File(dir, "temp").list().length);
        assertFalse(new File(dir, "obsolete.txt").exists());
        assertFalse(new File(dir, "to_be_deleted.txt").exists());
        assertEquals("old", read(dir, "stopped"));
        assertTrue(new File(dir, "started").exists());
    }

    @Test
    public void restartWithoutStopScriptOrDeletionListKeepsUpdateWhenCopyFails() throws Exception {
        File dir = tmp.getRoot();
        // A directory named app.txt makes copying over it fail, so the new file must stay in temp
        // while run.bat still runs.
        new File(dir, "app.txt").mkdir();
        write(dir, "temp/app.txt", "new");
        script(dir, "run.bat", "touch started");
        assertEquals(0, restart(dir));
        assertEquals("new", read(dir, "temp/app.txt"));
        assertTrue(new File(dir, "started").exists());
    }

    private static int restart(File dir) throws Exception {
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        ProcessBuilder pb = new ProcessBuilder(java, "-cp", new File("target/classes").getAbsolutePath(), "Restarter");
        // The stubs directory and the working directory come first on PATH, so the scripts are
        // found by name; the colon separator assumes a Unix-style system.
        pb.environment().put("PATH", new File("stubs").getAbsolutePath() + ":.:" + System.getenv("PATH"));
        // The child's exit code is the return value; inheriting IO shows its output in the test
        // log.
        return pb.directory(dir).inheritIO().start().waitFor();
    }

    private static void write(File dir, String name, String text) throws Exception {
        File file = new File(dir, name);
        // Creates parent directories for nested names such as temp/app.txt.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static void script(File dir, String name, String body) throws Exception {
        // The shebang makes the .bat files run under /bin/sh.
        write(dir, name, "#!/bin/sh\n" + body);
        new File(dir, name).setExecutable(true);
    }

    private static String read(File dir, String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }
}
