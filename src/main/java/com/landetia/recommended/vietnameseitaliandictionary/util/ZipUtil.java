/*
 * Extracts ZIP archives into a folder, either from a file or from an already open ZipInputStream,
 * and sums the entry sizes of an archive stream. Every entry name passes through entryFile, which
 * rejects paths that resolve outside the target folder. Both unzip methods close their input
 * stream when they finish or fail. getTotalSize reads the stream to its end without closing it, so
 * extracting afterwards needs a fresh stream.
 */
package com.landetia.recommended.vietnameseitaliandictionary.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {

    /**
     * Any IOException makes the whole result 0, not the partial sum.
     */
    public static long getTotalSize(ZipInputStream zin) {
        long lengthAll = 0;
        try {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                // An entry that stores its size after the data knows it once it has been read.
                zin.closeEntry();
                lengthAll += entry.getSize();
            }
        } catch (IOException e) {
            return 0;
        }
        return lengthAll;
    }

    /**
     * Compares canonical paths, so "../x" or a symlinked parent that escapes the target throws.
     * The separator-terminated prefix stops a base "/data/dict" from accepting "/data/dict2/x". A
     * name that resolves to the base itself, such as "./", is allowed.
     */
    private static File entryFile(File destinationFolder, String name) throws IOException {
        File file = new File(destinationFolder, name);
        String base = destinationFolder.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        String path = file.getCanonicalPath();
        if (!path.equals(base) && !path.startsWith(prefix))
            throw new IOException("Entry is outside of the target directory: " + name);
        return file;
    }

    /**
     * Parent folders are created as needed, and existing files are overwritten. A failure partway
     * leaves the files already written in place.
     */
    public static void unzip(File archiveFile, File destinationFolder) throws IOException {
        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(archiveFile)));
        try {
            ZipEntry ze = null;
            int count;
            byte[] buffer = new byte[8192];
            while ((ze = zin.getNextEntry()) != null) {
                File file = entryFile(destinationFolder, ze.getName());
                File dir = ze.isDirectory() ? file : file.getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new FileNotFoundException("Failed to ensure directory: " +
                            dir.getAbsolutePath());
                if (ze.isDirectory())
                    continue;
                FileOutputStream fout = new FileOutputStream(file);
                try {
                    // read returns -1 at the end of the current entry, not of the archive, so each
                    // file gets exactly its own bytes.
                    while ((count = zin.read(buffer)) != -1)
                        fout.write(buffer, 0, count);
                } finally {
                    fout.close();
                }
            }
        } finally {
            zin.close();
        }
    }

    /**
     * Same extraction as the file version, but it takes ownership of the given stream and closes
     * it in every case.
     */
    public static void unzip(ZipInputStream zin, File destinationFolder) throws Exception {
        try {
            ZipEntry ze = null;
            int count;
            byte[] buffer = new byte[8192];
            while ((ze = zin.getNextEntry()) != null) {
                File file = entryFile(destinationFolder, ze.getName());
                File dir = ze.isDirectory() ? file : file.getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new FileNotFoundException("Failed to ensure directory: " +
                            dir.getAbsolutePath());
                if (ze.isDirectory())
                    continue;
                FileOutputStream fout = new FileOutputStream(file);
                try {
                    while ((count = zin.read(buffer)) != -1)
                        fout.write(buffer, 0, count);
                } finally {
                    fout.close();
                }
            }
        } finally {
            zin.close();
        }
    }
}
