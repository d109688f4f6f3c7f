/*
 * Extracts a zip stream into a folder, recreating its directory tree from the entry names.
 */
package com.jaltelor.meetpdc.helpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Decompress {
    private InputStream zipStream;
    private String location;

    public Decompress(InputStream zipStream, String location) {
        this.zipStream = zipStream;
        this.location = location;
    }

    public void unpackZip() throws IOException {
        File folder = new File(location);
        ZipInputStream zis = new ZipInputStream(zipStream);
        ZipEntry entry;
        while ((entry = zis.getNextEntry()) != null) {
            File file = new File(folder, entry.getName());
            if (entry.isDirectory()) {
                file.mkdirs();
            } else {
                // Parent folders are created first because an archive may list a file before, or
                // without, its directory entry.
                file.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(file);
                try {
                    Utils.copy(zis, out);
                } finally {
                    // Each output file is closed even when copying fails.
                    out.close();
                }
            }
        }
        // Closing the zip stream also closes the caller's stream underneath it.
        zis.close();
    }
}
