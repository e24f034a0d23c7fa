package com.milezo.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * Exposes a Reader as an InputStream. A Copier thread encodes the characters into a pipe, and this
 * stream reads from the other end. Piped streams need a separate thread on each end, or a full
 * pipe would block forever.
 */
public class ReaderInputStream extends InputStream {
    private final Copier copier;
    private final PipedInputStream inPipe = new PipedInputStream();

    public ReaderInputStream(Reader reader) throws IOException {
        this(reader, null);
    }

    /**
     * A null encoding uses the platform default charset.
     */
    public ReaderInputStream(Reader reader, String encoding) throws IOException {
        // Plug the Reader to a Writer connected to an InputStream... the other side of
        // the pipe is wrapped as inPipe to be returned when we're asked for input.
        OutputStream outPipe = new PipedOutputStream(inPipe);
        Writer writer = encoding == null ?
                new OutputStreamWriter(outPipe) : new OutputStreamWriter(outPipe, encoding);
        copier = new Copier(reader, writer);
        copier.start();
    }

    @Override
    public int read() throws IOException {
        // Failures on the copier thread are seen only through error, so every read checks it
        // before using the pipe.
        if (copier.error != null) {
            throw copier.error;
        }
        int n = inPipe.read();
        // The copier records a failure before it closes the pipe, so an end of stream that a
        // failure caused is not taken for the end of the data.
        if (n == -1 && copier.error != null) {
            throw copier.error;
        }
        return n;
    }

    @Override
    public int read(byte[] b) throws IOException {
        if (copier.error != null) {
            throw copier.error;
        }
        int n = inPipe.read(b);
        if (n == -1 && copier.error != null) {
            throw copier.error;
        }
        return n;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (copier.error != null) {
            throw copier.error;
        }
        int n = inPipe.read(b, off, len);
        if (n == -1 && copier.error != null) {
            throw copier.error;
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        if (copier.error != null) {
            throw copier.error;
        }
        return inPipe.skip(n);
    }

    @Override
    public int available() throws IOException {
        if (copier.error != null) {
            throw copier.error;
        }
        return inPipe.available();
    }

    /**
     * Interrupts the copier and waits for it so no thread keeps writing into a closed pipe. Any
     * error it recorded is thrown after the pipe is closed, except the InterruptedIOException that
     * this interrupt gives a copier waiting on a full pipe when the stream is closed early.
     */
    @Override
    public void close() throws IOException {
        boolean early = copier.isAlive();
        if (early) {
            copier.interrupt();
            try {
                copier.join();
            } catch (InterruptedException e) {
                // Ignore
            }
        }
        inPipe.close();
        if (copier.error != null && !(early && copier.error instanceof InterruptedIOException)) {
            throw copier.error;
        }
    }

    /**
     * A Thread that reads from the reader and writes to the writer.
     */
    private static final class Copier extends Thread {
        private final Reader reader;
        private final Writer writer;
        /**
         * Volatile so a value set on the copier thread is visible to the reading thread.
         */
        private volatile IOException error;

        private Copier(Reader reader, Writer writer) {
            super("reader-input-stream-copier");
            this.reader = reader;
            this.writer = writer;
        }

        @Override
        public void run() {
            char[] buffer = new char[1024];
            try {
                int charsRead;
                // The interrupt flag is checked only between chunks of up to 1024 characters.
                while ((!isInterrupted()) && ((charsRead = reader.read(buffer)) != -1)) {
                    writer.write(buffer, 0, charsRead);
                }
                // Pushes out bytes still held by the encoder before the pipe is closed.
                writer.flush();
            } catch (IOException e) {
                error = e;
            } finally {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Closing the writer closes the pipe's output end, so reads on inPipe return -1
                // once the pipe is drained.
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
