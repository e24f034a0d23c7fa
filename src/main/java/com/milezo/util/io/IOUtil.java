package com.milezo.util.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * Copies streams and readers to the end and flushes the output.
 */
public class IOUtil {
    private static final int BUFFER_SIZE = 8192;

    /**
     * Copies everything and closes both sides.
     */
    public static void write(InputStream in, OutputStream out) throws IOException {
        write(in, out, true);
    }

    /**
     * With close false, neither side is closed, so a caller can go on using them.
     */
    public static void write(InputStream in, OutputStream out, boolean close) throws IOException {
        try {
            in.transferTo(out);
            out.flush();
        } finally {
            if (close)
                close(in, out);
        }
    }

    public static void write(Reader in, Writer out, boolean close) throws IOException {
        try {
            in.transferTo(out);
            out.flush();
        } finally {
            if (close)
                close(in, out);
        }
    }

    private static void close(Closeable in, Closeable out) throws IOException {
        try {
            in.close();
        } finally {
            out.close();
        }
    }

    /**
     * Appends everything the reader holds, then closes it.
     */
    public static void write(Reader in, StringBuilder sb) throws IOException {
        try {
            char[] buffer = new char[BUFFER_SIZE];
            int n;
            while ((n = in.read(buffer)) != -1) {
                sb.append(buffer, 0, n);
            }
        } finally {
            in.close();
        }
    }
}
