/*
 * Extracts a zip archive into a folder in two passes over its entries. The first pass resolves
 * each entry's canonical path and rejects the whole archive if any entry lies outside the folder.
 * The second pass creates folders and writes the files. Nothing is written until every entry has
 * passed, and existing files with the same names are overwritten.
 */
package com.zz.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 解压工具类
 */
public class ZipUtils {

    /**
     * Extracts every entry of zip into folder, creating folders as needed. If any entry would
     * land outside folder, nothing is extracted and an IOException is thrown.
     */
    public static void upZipFile(File zip, String folder) throws IOException {
        File dir = new File(folder);
        // The trailing separator makes the prefix test match whole folder names. With folder
        // /data/out, an entry resolving to /data/output/x fails, since /data/output/x/ does not
        // start with /data/out/. Adding the separator to target as well lets an entry that
        // resolves to the folder itself pass.
        String base = dir.getCanonicalPath() + File.separator;
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String target = new File(dir, entry.getName()).getCanonicalPath();
                if (!(target + File.separator).startsWith(base)) {
                    throw new IOException("zip entry outside target folder: " + entry.getName());
                }
            }
            dir.mkdirs();
            byte[] buf = new byte[8192];
            entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // An archive may have no entries for its folders, so each file's parent folder is
                // created here.
                File parent = out.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                try (InputStream in = zipFile.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        os.write(buf, 0, n);
                    }
                }
            }
        }
    }
}
