package com.milezo.jwsl.launcher;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs stubs/MileZoServer.java on a free port for a test.
 */
public class StandInServer implements AutoCloseable {
    private final Process process;
    /** The MileZo URL, e.g. http://localhost:1234/milezo */
    public final String base;

    public StandInServer(boolean https) throws Exception {
        File log = File.createTempFile("milezo-stub", ".log");
        log.deleteOnExit();
        String source = new File(System.getProperty("basedir"), "stubs/MileZoServer.java").getPath();
        ProcessBuilder pb = https ? new ProcessBuilder("java", source, "--https", "0")
                : new ProcessBuilder("java", source, "0");
        process = pb.redirectErrorStream(true).redirectOutput(log).start();
        Pattern started = Pattern.compile("MileZo stand-in: (\\S+)");
        for (int i = 0; i < 300; i++) {
            Matcher m = started.matcher(new String(Files.readAllBytes(log.toPath())));
            if (m.find()) {
                base = m.group(1);
                return;
            }
            Thread.sleep(100);
        }
        process.destroy();
        throw new IllegalStateException("stand-in server did not start: " + new String(Files.readAllBytes(log.toPath())));
    }

    @Override
    public void close() {
        process.destroy();
    }
}
