/*
 * Tests the bootstrap end to end by launching stubs/run.sh as a child process with a chosen home
 * folder, launcher exit status and Java options, then checking its captured output, the exit code,
 * the installed launcher.jar and the windows it opens. The run helper is the single entry point:
 * it blocks until the expected windows appear, or until the launcher has printed its line, then
 * kills the process tree and records the exit code in a field that tests read right after.
 */
package fr.privevia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the bootstrap as the README's start command does (stubs/run.sh: a child JVM on the module path,
 * against the stand-ins), under the display that .ci/run gives.
 */
class MainTest {

    /**
     * Printed by the launcher the bootstrap starts, so its presence in the output shows the
     * launcher ran.
     */
    private static final String LINE = "Launcher stand-in started";
    /**
     * Expected bytes of the downloaded launcher, compared with the installed copy.
     */
    private static final Path SERVED = Path.of("target/stubs/launcher.jar");
    /**
     * Server option that the failure tests use to make the connection fail.
     */
    private static final String SERVER_DOWN = "-Dbootstrap.server=https://localhost:9";

    @TempDir
    Path home;

    /**
     * Written by run after the child ends, so it is only meaningful right after a run call.
     */
    private int exitCode;

    private static Path installed(Path home) {
        return home.resolve(".tytalia/Launcher/launcher.jar");
    }

    /** Puts a launcher.jar that differs from the served one in the app folder under home. */
    private static Path installOld(Path home) throws Exception {
        // Subfolders such as present or jarForVersion do not exist yet, so the whole path is
        // created.
        Files.createDirectories(installed(home).getParent());
        return Files.writeString(installed(home), "old");
    }

    /**
     * Runs the start command and waits for each window title (a regex), or else for its end, or else for
     * the launcher's line and 5 seconds more; then ends it, also when a window is missing.
     * @return its output
     */
    private String run(Path home, String launcherExit, List<String> windows, String... javaOptions) throws Exception {
        List<String> command = new ArrayList<>(List.of("bash", "stubs/run.sh", home.toString()));
        command.addAll(List.of(javaOptions));
        Path output = home.resolve("output");
        // Needed when home is a subfolder not yet created, such as missing, because the output
        // file is written there.
        Files.createDirectories(home);
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output.toFile());
        builder.environment().put("LAUNCHER_EXIT", launcherExit);
        Process child = builder.start();
        try {
            for (String window : windows) {
                // xdotool waits for a window whose title matches; timeout caps each wait at 60
                // seconds, and a non-zero status fails the test.
                Process search = new ProcessBuilder("timeout", "60", "xdotool", "search", "--sync", "--name", window).start();
                assertEquals(0, search.waitFor(), "no window " + window);
            }
            if (windows.isEmpty()) {
                long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(120);
                // Output is re-read every 200 ms, for at most 120 seconds.
                while (child.isAlive() && System.nanoTime() < deadline && !new String(Files.readAllBytes(output)).contains(LINE)) {
                    Thread.sleep(200);
                }
                child.waitFor(5, TimeUnit.SECONDS);
            }
        } finally {
            // Descendants are killed and awaited in the finally block so that no window or
            // launcher outlives a failed assertion.
            child.descendants().forEach(process -> {
                process.destroyForcibly();
                process.onExit().join();
            });
        }
        exitCode = child.waitFor();
        return new String(Files.readAllBytes(output));
    }

    @Test
    void crc32IsLowerCaseHex() throws Exception {
        Path file = Files.writeString(home.resolve("file"), "123456789");
        // 123456789 is the usual CRC-32 check input, whose value cbf43926 shows lower-case hex
        // with no 0x prefix.
        assertEquals("cbf43926", Main.getCRC32(file));
    }

    @Test
    void firstInstallDownloadsAndRunsTheLauncher() throws Exception {
        String output = run(home, "0", List.of());
        assertTrue(output.contains(LINE), output);
        assertEquals(0, exitCode);
        assertArrayEquals(Files.readAllBytes(SERVED), Files.readAllBytes(installed(home)));
    }

    @Test
    void updateReplacesADifferentLauncherOnly() throws Exception {
        Path jar = installOld(home);
        assertTrue(run(home, "0", List.of()).contains(LINE));
        assertArrayEquals(Files.readAllBytes(SERVED), Files.readAllBytes(jar));

        // With the mtime set to the epoch, an unchanged mtime after the second run shows that a
        // matching CRC leaves the jar unwritten.
        FileTime past = FileTime.fromMillis(0);
        Files.setLastModifiedTime(jar, past);
        assertTrue(run(home, "0", List.of()).contains(LINE));
        assertEquals(past, Files.getLastModifiedTime(jar));
    }

    @Test
    void nonZeroExitShowsTheProcessError() throws Exception {
        assertTrue(run(home, "3", List.of("^Erreur de processus$")).contains(LINE));
    }

    @Test
    void failuresShowTheirDialogBehindTheSplash() throws Exception {
        Path present = home.resolve("present");
        installOld(present);
        String output = run(present, "0", List.of("^Tytalia$", "^Erreur de connexion \\(Err-0\\)$"), SERVER_DOWN);
        assertFalse(output.contains(LINE), output);

        Path jarForVersion = home.resolve("jarForVersion");
        installOld(jarForVersion);
        // the version is asked where the jar is served, so its first line is no JSON
        run(jarForVersion, "0", List.of("\\(Err-0\\)$"), "-Dbootstrap.server=https://localhost:8443/bootstrap?download#");

        // With no installed jar and no server, the expected error code is 1, and nothing may be
        // created.
        Path missing = home.resolve("missing");
        run(missing, "0", List.of("\\(Err-1\\)$"), SERVER_DOWN);
        assertFalse(Files.exists(installed(missing)));
    }

    @Test
    void macOsAppFolder() throws Exception {
        // Overriding os.name switches the app folder to Library/Application Support under home.
        assertTrue(run(home, "0", List.of(), "-Dos.name=Mac OS X").contains(LINE));
        assertTrue(Files.exists(home.resolve("Library/Application Support/.tytalia/Launcher/launcher.jar")));
    }
}
