/*
 * Checks that ReaderInputStream yields a Reader's characters as bytes in the given encoding. It
 * also checks that an IOException from the Reader reaches the caller of read, and that closing
 * before the end raises nothing. The sleeps let the reading side block first, so the failure path
 * and the early-close path are reached while both sides are active.
 */
package com.milezo.util.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import org.junit.Test;

public class ReaderInputStreamTest {
    @Test
    public void readsTheCharactersAsEncodedBytes() throws Exception {
        // The 7-character piece mixes one-, two- and three-byte UTF-8 characters; 500 copies give
        // 5000 bytes in UTF-8 and 7000 in UTF-16BE.
        String text = "h\u00e9llo \u20ac".repeat(500);
        for (String encoding : new String[] { "UTF-8", "UTF-16BE" }) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ReaderInputStream in = new ReaderInputStream(new StringReader(text), encoding)) {
                IOUtil.write(in, out, false);
            }
            assertArrayEquals(text.getBytes(encoding), out.toByteArray());
        }
    }

    @Test
    public void reportsAFailingReaderInsteadOfAnEarlyEnd() throws Exception {
        Reader failing = new Reader() {
            @Override
            public int read(char[] buf, int off, int len) throws IOException {
                // the consumer is waiting on the pipe by now
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                throw new IOException("reader failed");
            }

            @Override
            public void close() {
            }
        };
        ReaderInputStream in = new ReaderInputStream(failing, "UTF-8");
        // read must throw the Reader's own exception rather than return -1 as if the stream had
        // ended.
        assertEquals("reader failed", assertThrows(IOException.class, in::read).getMessage());
    }

    @Test
    public void closesEarlyWithoutAnError() throws Exception {
        // Only one of the 100000 characters is consumed, so close happens while data is still
        // pending; the test passes if close returns without throwing.
        ReaderInputStream in = new ReaderInputStream(new StringReader("x".repeat(100000)), "UTF-8");
        assertEquals('x', in.read());
        Thread.sleep(300);
        in.close();
    }
}
