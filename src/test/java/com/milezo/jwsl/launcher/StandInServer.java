package com.milezo.jwsl.launcher;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.rules.ExternalResource;

/**
 * Runs stubs/MileZoServer.java on a free port for a test: as a class rule, or started by hand.
 */
public class StandInServer extends ExternalResource implements AutoCloseable {
    /**
     * Chooses between the --https form and the plain form of the command line.
     */
    private final boolean https;
    /**
     * Set by start; close destroys it.
     */
    private Process process;
    /** The MileZo URL, e.g. http://localhost:1234/milezo */
    public String base;

    public StandInServer(boolean https) {
        this.https = https;
    }

    @Override
    protected void before() throws Exception {
        start();
    }

    @Override
    protected void after() {
        close();
    }

    public StandInServer start() throws Exception {
        File log = File.createTempFile("milezo-stub", ".log");
        log.deleteOnExit();
        String source = new File(System.getProperty("basedir"), "stubs/MileZoServer.java").getPath();
        // Port 0 lets the server pick a free port, which it reports in its log line.
        ProcessBuilder pb = https ? new ProcessBuilder("java", source, "--https", "0")
                : new ProcessBuilder("java", source, "0");
        process = pb.redirectErrorStream(true).redirectOutput(log).start();
        Pattern started = Pattern.compile("MileZo stand-in: (\\S+)");
        // The whole log is reread every 100 ms, up to 300 times, about 30 s.
        for (int i = 0; i < 300; i++) {
            Matcher m = started.matcher(new String(Files.readAllBytes(log.toPath())));
            if (m.find()) {
                base = m.group(1);
                return this;
            }
            Thread.sleep(100);
        }
        // On timeout, the process is ended and the log text goes into the exception.
        process.destroy();
        throw new IllegalStateException("stand-in server did not start: " + new String(Files.readAllBytes(log.toPath())));
    }

    @Override
    public void close() {
        process.destroy();
    }
}
