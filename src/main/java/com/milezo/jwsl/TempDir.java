/*
 * Creates a uniquely named temporary directory, starts a background Listener thread for it, and
 * passes both to Cleanup.deleteDirectoryOnExit. close interrupts that thread.
 */
package com.milezo.jwsl;

import com.milezo.jwsl.launcher.Listener;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TempDir implements Closeable {
    private static final Logger log = LogManager.getLogger(TempDir.class);

    private final File dir;
    private final Thread listenerThread;

    public TempDir(String prefix, String suffix) throws IOException {
        // create a temp directory

        dir = File.createTempFile(prefix, suffix);
        // createTempFile reserves a unique name by creating a file. Deleting that file frees the
        // name so mkdir can create a directory there.
        dir.delete();
        if (!dir.mkdir())
            throw new IOException("Error creating directory:" + dir);

        final Listener listener = new Listener(false);
        listenerThread = new Thread(listener, "JWSLCleanupListener-" + dir.getName());
        listenerThread.start();

        // Clean up the directory we leave behind when the JVM dies

        Cleanup.deleteDirectoryOnExit(listener, dir);
    }

    public File getDir() {
        return dir;
    }

    @Override
    public void close() {
        log.debug("close");
        // An interrupt during the Listener's one-second sleep ends its write loop. The Listener
        // was built with exit false, so this does not stop the JVM.
        listenerThread.interrupt();
    }
}
