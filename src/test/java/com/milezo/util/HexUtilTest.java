/*
 * Checks HexUtil's conversions both ways, for arrays, char arrays and streams. It also checks how
 * odd-length input is refused.
 */
package com.milezo.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

public class HexUtilTest {
    /**
     * The values cover zero, a single digit, 127, and the negative bytes -128 and -1, which must
     * come out as 80 and ff.
     */
    private static final byte[] BYTES = { 0, 10, 31, 127, -128, -1 };

    @Test
    public void convertsBothWaysForStringsCharsAndStreams() throws IOException {
        // Output is lower case, and the upper-case input below is accepted too.
        assertEquals("000a1f7f80ff", HexUtil.binToHex(BYTES));
        assertArrayEquals(BYTES, HexUtil.hexToBin("000a1f7f80ff"));
        assertArrayEquals(BYTES, HexUtil.hexToBin("000A1F7F80FF".toCharArray()));

        StringWriter hex = new StringWriter();
        // The stream form reads bytes and writes hex characters to the Writer.
        HexUtil.binToHex(new ByteArrayInputStream(BYTES), hex);
        assertEquals("000a1f7f80ff", hex.toString());
        ByteArrayOutputStream bin = new ByteArrayOutputStream();
        HexUtil.hexToBin(new StringReader(hex.toString()), bin);
        assertArrayEquals(BYTES, bin.toByteArray());
    }

    @Test
    public void rejectsOddInput() throws IOException {
        try {
            // Three digits cannot form whole bytes, so the array form throws
            // IllegalArgumentException.
            HexUtil.hexToBin("abc");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        ByteArrayOutputStream bin = new ByteArrayOutputStream();
        try {
            // The stream form throws IOException, but only after it has already written 0xab from
            // the complete pair "ab".
            HexUtil.hexToBin(new StringReader("abc"), bin);
            fail();
        } catch (IOException expected) {
            assertArrayEquals(new byte[] { (byte) 0xab }, bin.toByteArray());
        }
    }
}
