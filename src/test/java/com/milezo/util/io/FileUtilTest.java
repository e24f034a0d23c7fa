/*
 * Exercises FileUtil's name helpers on plain strings, and its write, read, copy, move, list and
 * delete helpers on real files in a JUnit temporary folder. The expected names fix how
 * changeExtension treats inner dots and long names. The last test feeds a stream whose close
 * throws, proving that writing with false leaves the source open.
 */
package com.milezo.util.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {
    /**
     * JUnit creates a fresh folder before each test and deletes it afterwards, so the files below
     * never clash between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void namesAndExtensions() {
        // Dots inside the base name become underscores, so only one dot remains, before the new
        // extension.
        assertEquals("a_b.pdf", FileUtil.changeExtension("a.b.txt", "pdf"));
        // A null extension keeps the old one, but the inner dots are still replaced.
        assertEquals("a_b.txt", FileUtil.changeExtension("a.b.txt", null));
        assertEquals("readme.md", FileUtil.changeExtension("readme", "md"));
        // Sixty x characters plus .pdf would make 64 characters, but the result has 53 and ends in
        // x.pdf, so the base is cut to 49 characters before the extension is added.
        String longName = FileUtil.changeExtension("x".repeat(60) + ".txt", "pdf");
        assertEquals(53, longName.length());
        assertTrue(longName.endsWith("x.pdf"));
        // Only the text after the last dot counts as the extension.
        assertEquals("gz", FileUtil.getExtension("x.tar.gz"));
        // A trailing dot gives an empty extension, while a name with no dot gives null.
        assertEquals("", FileUtil.getExtension(new File("x.")));
        assertNull(FileUtil.getExtension("x"));
        // Takes the name of the second file, changes its extension and places the result in the
        // directory.
        assertEquals(new File("d", "a_b.pdf"), FileUtil.getFile(new File("d"), new File("a.b.txt"), "pdf"));
        assertEquals(new File("d", "n.e"), FileUtil.getFile(new File("d"), "n", "e"));
        // Each prefix of the path becomes its own File, from the top down.
        assertEquals(Arrays.asList(new File("a"), new File("a/b"), new File("a/b/c")),
                FileUtil.getPathComponents("a/b/c"));
    }

    @Test
    public void writesReadsCopiesMovesAndDeletes() throws Exception {
        File dir = tmp.newFolder("d");
        File a = new File(tmp.getRoot(), "a.txt");
        FileUtil.write(a, "hello");
        assertEquals("hello", FileUtil.getFileAsString(a));
        File b = new File(tmp.getRoot(), "b.bin");
        FileUtil.write(b, new byte[] { 1, 2, 3 });
        File c = new File(tmp.getRoot(), "c.bin");
        FileUtil.copy(b, c);
        assertArrayEquals(new byte[] { 1, 2, 3 }, FileUtil.getFileAsByteArray(c));
        // The earlier three bytes are replaced, not appended to.
        FileUtil.write(c, new StringReader("text"), true);
        assertEquals("text", FileUtil.getFileAsString(c));

        FileUtil.moveFileToDirectory(a, dir);
        assertFalse(a.exists());
        assertTrue(FileUtil.move(b, new File(dir, "b.bin")));
        // Both moves keep the file names inside the target directory.
        assertEquals(new HashSet<>(Arrays.asList("a.txt", "b.bin")), FileUtil.directoryListSet(dir));
        // Listing a plain file gives null rather than an empty set.
        assertNull(FileUtil.directoryListSet(c));
        FileUtil.delete(c);
        assertFalse(c.exists());
    }

    @Test
    public void writeWithoutCloseLeavesTheSourceOpen() throws Exception {
        InputStream in = new ByteArrayInputStream("abc".getBytes(StandardCharsets.US_ASCII)) {
            @Override
            public void close() {
                // Any close of the source fails the test.
                throw new AssertionError("closed");
            }
        };
        File f = tmp.newFile();
        FileUtil.write(f, in, false);
        assertEquals("abc", FileUtil.getFileAsString(f));
    }
}
