/*
 * Converts between raw bytes and hex text, both for whole arrays and for character and byte
 * streams. Encoding always writes two lowercase digits per byte. Decoding accepts either letter
 * case and relies on hexToInt, which maps a character purely by its code range.
 */
package com.milezo.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

public final class HexUtil {

    public static byte[] hexToBin(String input) {
        return hexToBin(input.toCharArray());
    }

    public final static byte[] hexToBin(char[] input) {
        if (input.length % 2 != 0)
            throw new IllegalArgumentException("input must have an even length.");

        byte[] out = new byte[input.length / 2];
        for (int i = 0; i < out.length; i++) {
            int c1 = hexToInt(input[i * 2]);
            int c2 = hexToInt(input[i * 2 + 1]);
            // The high digit comes first: "ff" gives 15 << 4 | 15 = 255, stored as the byte -1.
            out[i] = (byte) ((c1 << 4) | c2);
        }
        return out;
    }

    public final static int hexToInt(char hex) {
        int v;

        // Codes 96 and up are taken as lowercase letters, 65 to 95 as uppercase, anything lower as
        // digits: 'a' gives 97 - 87 = 10, 'F' gives 70 - 55 = 15, '7' gives 55 - 48 = 7.
        if (hex >= 96) {
            v = hex - 87;
        } else if (hex >= 65) {
            v = hex - 0x37;
        } else {
            v = hex - 48;
        }

        return v;
    }

    public final static void hexToBin(Reader in, OutputStream out) throws IOException {
        char[] c = new char[2];
        int i;
        // A reader may return a pair's first character alone; the second is then read by itself.
        while ((i = in.read(c, 0, 2)) == 2 || (i == 1 && in.read(c, 1, 1) == 1)) {
            int c1 = hexToInt(c[0]);
            int c2 = hexToInt(c[1]);
            out.write((c1 << 4) | c2);
        }
        // i is 1 here only when the lone second read found nothing, meaning the input ended after
        // half a pair; a clean end leaves i at -1.
        if (i == 1)
            throw new IOException("Odd number of characters.");
    }

    public static String binToHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            int b = data[i];
            // Masking turns the signed byte into 0 to 255, so -1 becomes 255; values below 16 get
            // a leading zero, so 10 becomes "0a" rather than "a".
            if ((b & 0xFF) < 16)
                sb.append("0");
            sb.append(Long.toString(b & 0xFF, 16));
        }
        return sb.toString();
    }

    public static void binToHex(InputStream in, Writer out) throws IOException {
        int b;
        while ((b = in.read()) != -1) {
            if ((b & 0xFF) < 16)
                out.write("0");
            out.write(Long.toString(b & 0xFF, 16));
        }
    }
}
