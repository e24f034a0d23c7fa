/*
 * Static helpers that build file paths inside a directory, rewrite file-name extensions, and read,
 * write, copy, move and delete files. The byte transfers are handed to IOUtil.write, and the
 * stream write method opens and closes the target file itself. copy and move open the source, pass
 * it to that write method, and close it themselves. No state is shared apart from the logger,
 * which records failures while closing or deleting.
 */
package com.milezo.util.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Deprecated
public class FileUtil {
    private static final Logger log = LogManager.getLogger(FileUtil.class);

    public static File getFile(File baseDirectory, File original, String extension) {
        return new File(baseDirectory.getPath() + File.separator + changeExtension(original.getName(), extension));
    }

    public static File getFile(File baseDirectory, String base) {
        return new File(baseDirectory.getPath() + File.separator + base);
    }

    public static File getFile(File baseDirectory, String base, String extension) {
        return getFile(baseDirectory, base + "." + extension);
    }

    /**
     * Example: "a.b.txt" with "csv" becomes "a.b.csv", and then its inner dot becomes an
     * underscore, giving "a_b.csv". With a null extension the name keeps its own extension and
     * only the extra dots are replaced.
     */
    public static String changeExtension(String original, String extension) {
        String name;
        if (extension == null) {
            name = original;
        } else {
            int i = original.lastIndexOf(".");
            // With no dot, the whole name is the base, so "readme" with "txt" becomes
            // "readme.txt".
            if (i < 0) {
                i = original.length();
            }
            name = original.substring(0, i) + "." + extension;
        }
        int last = name.lastIndexOf(".");
        int i = name.indexOf(".");
        // Each dot before the last one becomes an underscore, so only the final extension stays
        // dotted. Each swap keeps the length the same, so last stays a valid index throughout the
        // loop.
        while (i >= 0 && i < last && i < name.length()) {
            name = name.substring(0, i) + "_" + name.substring(i + 1);
            i = name.indexOf(".", i + 1);
        }
        // Cutting from the front keeps the extension and the end of the base, so the result is at
        // most 53 characters long.
        if (name.length() > 53) {
            name = name.substring(name.length() - 53);
        }
        return name;
    }

    public static String getExtension(File file) {
        return getExtension(file.getName());
    }

    /**
     * Takes the text after the last dot. So "x.tar.gz" gives "gz", "name." gives an empty string,
     * and a name with no dot gives null.
     */
    public static String getExtension(String fileName) {
        int i = fileName.lastIndexOf(".");
        if (i < 0) {
            return null;
        } else {
            return fileName.substring(i + 1);
        }
    }

    public static void moveFileToDirectory(File file, File directory) throws IOException {
        File newFile = new File(directory.getPath() + File.separator + file.getName());
        try (FileInputStream in = new FileInputStream(file)) {
            IOUtil.write(in, new FileOutputStream(newFile));
        }
        // The copy has already been written, so a failed delete leaves the file in both places and
        // throws.
        if (!file.delete()) {
            throw new IOException("Unable to delete file " + file.getPath() + " after copying to " + newFile.getPath());
        }
    }

    public static Set<String> directoryListSet(File directory) {
        // Returns null, not an empty set, when there is no directory or when list() gives null.
        if (directory == null) {
            return null;
        }
        String[] array = directory.list();
        if (array == null) {
            return null;
        }
        // The set gets a capacity equal to the entry count and a load factor of 1.0, so all the
        // names fit without resizing.
        Set<String> set = new HashSet<String>(array.length, 1.0f);
        set.addAll(Arrays.asList(array));
        return set;
    }

    public static void write(File file, byte[] data) throws IOException {
        write(file, new ByteArrayInputStream(data));
    }

    public static void write(File file, InputStream data) throws IOException {
        write(file, data, true);
    }

    public static void write(File file, InputStream data, boolean close) throws IOException {
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(file);
            IOUtil.write(data, os, close);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    log.warn("Error closing file outputstream - " + e.getMessage(), e);
                }
            }
        }
    }

    public static void write(File file, String string) throws IOException {
        IOUtil.write(new StringReader(string), new FileWriter(file), true);
    }

    public static void write(File file, Reader data, boolean close) throws IOException {
        IOUtil.write(data, new FileWriter(file), close);
    }

    public static void copy(File source, File dest) throws IOException {
        try (FileInputStream in = new FileInputStream(source)) {
            write(dest, in);
        }
    }

    public static void readFile(File file, OutputStream out) throws IOException {
        IOUtil.write(new FileInputStream(file), out);
    }

    public static void readFile(File file, StringBuilder sb) throws IOException {
        IOUtil.write(new FileReader(file), sb);
    }

    public static String getFileAsString(File file) throws IOException {
        StringBuilder sb = new StringBuilder();
        readFile(file, sb);
        return sb.toString();
    }

    public static byte[] getFileAsByteArray(File file) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        readFile(file, baos);
        return baos.toByteArray();
    }

    public static boolean move(File source, File dest) throws IOException {
        // Renaming is tried first. Copying and then deleting is only the fallback.
        if (source.renameTo(dest)) {
            return true;
        }
        try (FileInputStream in = new FileInputStream(source)) {
            write(dest, in);
        }
        if (source.delete()) {
            return true;
        }
        // Unlike moveFileToDirectory, a failed delete here returns false instead of throwing.
        log.error("Error deleting " + source + " after copying to " + dest + ".");
        return false;
    }

    public static void delete(File file) {
        try {
            if (file != null && file.exists()) {
                // The boolean result of delete is ignored, and a null or missing file does
                // nothing.
                file.delete();
            }
        } catch (Exception e) {
            log.warn("Error deleting " + file + " - " + e.getMessage(), e);
        }
    }

    public static List<File> getPathComponents(String path) {
        List<File> list = new LinkedList<File>();
        File f = new File(path);
        // Each parent is inserted at the front, so "a/b/c" gives [a, a/b, a/b/c] from the root
        // down.
        do {
            list.add(0, f);
            f = f.getParentFile();
        } while (f != null);
        return list;
    }
}
