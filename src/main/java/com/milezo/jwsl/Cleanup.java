package com.milezo.jwsl;

import com.milezo.jwsl.agent.Agent;
import com.milezo.jwsl.launcher.Launcher;
import com.milezo.jwsl.launcher.Listener;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Removes a directory once the link to a Listener ends. A second JVM runs this class's main: it
 * connects to the listener as an Agent does, and when the link ends (the listener was interrupted
 * or its JVM died, killed or not) it deletes the directory and everything in it.
 */
public class Cleanup {
    private static final Logger log = LogManager.getLogger(Cleanup.class);

    /**
     * Starts the JVM that deletes dir when the link to listener ends. Its output goes nowhere.
     */
    public static void deleteDirectoryOnExit(Listener listener, File dir) throws IOException {
        ProcessBuilder pb = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
                "-D" + Launcher.PORT_PROPERTY + "=" + listener.getPort(),
                "-D" + Launcher.TEMP_DIR_PROPERTY + "=" + dir.getAbsolutePath(), Cleanup.class.getName());
        pb.redirectOutput(Redirect.DISCARD).redirectError(Redirect.DISCARD);
        pb.start();
        log.debug("cleanup started for " + dir);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                delete(child);
        }
        if (!file.delete())
            log.warn("could not delete " + file);
    }

    public static void main(String[] args) {
        final File dir = new File(System.getProperty(Launcher.TEMP_DIR_PROPERTY));
        // Agent ends this JVM with System.exit when the link ends, which runs this hook.
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                delete(dir);
            }
        }));
        Agent.startAgent();
    }
}
