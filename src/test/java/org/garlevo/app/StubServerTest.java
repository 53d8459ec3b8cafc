package org.garlevo.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** Runs stubs/StubServer.java as its own process on port 443 for a test class, serving fresh release and forum folders. */
public abstract class StubServerTest {
    static final String RELEASE = "version=2.0\nversion_code=2\npackage_name=org.garlevo.app\nnotes=修复若干问题\n";
    static Path release;
    static Path forum;
    private static Process process;

    @BeforeClass
    public static void startStub() throws Exception {
        release = Files.createTempDirectory("release");
        forum = Files.createTempDirectory("forum");
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/StubServer.java", release.toString(), forum.toString()).redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (line == null || !line.startsWith("stub server ready")) {
            process.destroy();
            throw new IllegalStateException("stub server did not start: " + line);
        }
    }

    @AfterClass
    public static void stopStub() throws Exception {
        process.destroy();
        process.waitFor();
    }

    /** Offers the test APK (versionCode 2) with the given release.properties. */
    static void publish(String properties) throws Exception {
        Files.copy(Path.of("src/test/resources/app-2.apk"), release.resolve("app-2.apk"), StandardCopyOption.REPLACE_EXISTING);
        Files.writeString(release.resolve("release.properties"), properties);
    }

    /** Runs the main looper until done holds, so that background threads can report through runOnUiThread. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.nanoTime() + 20_000_000_000L; ; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.nanoTime() > end) throw new AssertionError("timed out");
        }
    }

    /** Waits until no automatic update check runs, and runs what it reported. */
    static void awaitAutomaticCheck() throws InterruptedException {
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("app-update-check")));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
