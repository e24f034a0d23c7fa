package com.milezo.util.io;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ReaderInputStreamTest {
    @Test
    public void readsTheCharactersAsEncodedBytes() throws Exception {
        String text = "h\u00e9llo \u20ac".repeat(500);
        for (String encoding : new String[] { "UTF-8", "UTF-16BE" }) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ReaderInputStream in = new ReaderInputStream(new StringReader(text), encoding)) {
                IOUtil.write(in, out, false);
            }
            assertArrayEquals(text.getBytes(encoding), out.toByteArray());
        }
    }
}
