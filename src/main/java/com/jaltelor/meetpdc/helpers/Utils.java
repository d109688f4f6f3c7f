/*
 * Stream, file and version helpers shared by the downloaders, the cache, the synchronizer and the
 * unzipper.
 */
package com.jaltelor.meetpdc.helpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {

    /**
     * Reads the whole stream into memory, closes it, and decodes the bytes as UTF-8.
     */
    public static String convertStreamToString(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(is, out);
        is.close();
        return out.toString("UTF-8");
    }

    public static String getStringFromFile(String path) throws IOException {
        return convertStreamToString(new FileInputStream(path));
    }

    /**
     * Creates missing parent folders, overwrites any existing file, and closes both streams even
     * when copying fails.
     */
    public static void saveResourceToStorage(InputStream is, String path) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            copy(is, out);
        } finally {
            out.close();
            is.close();
        }
    }

    /**
     * Copies into a temp folder under rootDir, keeping the given name, so an earlier file with
     * that name is replaced.
     */
    public static File copyToTemp(File file, String name, String rootDir) throws IOException {
        File tempFile = new File(rootDir + "/temp/" + name);
        saveResourceToStorage(new FileInputStream(file), tempFile.getPath());
        return tempFile;
    }

    public static void copy(InputStream is, OutputStream out) throws IOException {
        // Copies in 8 KB chunks until end of stream; neither stream is closed here.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = is.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /*
        Compares dotted versions: negative, 0 or positive as a is lower, equal or higher than b
     */
    public static int versionCompare(String a, String b) {
        String[] partsA = a.split("\\.");
        String[] partsB = b.split("\\.");
        // Missing parts count as 0, so 1.2 equals 1.2.0; parts compare as numbers, so for 1.10
        // against 1.9 the first parts tie and 10 > 9 gives a positive result. A non-numeric part
        // throws NumberFormatException.
        for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
            int partA = i < partsA.length ? Integer.parseInt(partsA[i]) : 0;
            int partB = i < partsB.length ? Integer.parseInt(partsB[i]) : 0;
            if (partA != partB)
                return Integer.compare(partA, partB);
        }
        return 0;
    }

    /**
     * Depth first: children go before their folder, since a non-empty folder cannot be deleted; a
     * plain file lists no children and is deleted directly.
     */
    public static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                deleteRecursive(child);
        }
        file.delete();
    }
}
