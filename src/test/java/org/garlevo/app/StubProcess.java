package org.garlevo.app;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;

/** Runs stubs/StubServer.java as its own process on port 443, serving fresh release and forum folders. */
final class StubProcess implements AutoCloseable {
    final Path release;
    final Path forum;
    private final Process process;

    StubProcess() throws Exception {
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

    @Override
    public void close() throws Exception {
        process.destroy();
        process.waitFor();
    }
}
