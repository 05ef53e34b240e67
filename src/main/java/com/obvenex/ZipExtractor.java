/*
 * Streams a zip archive entry by entry with Commons Compress and writes each one under outputDir,
 * creating folders as needed. Entries whose resolved path falls outside outputDir are skipped.
 * Existing files are overwritten. An IOException goes to the caller, and any files already written
 * stay in place.
 */
package com.obvenex;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;

public abstract class ZipExtractor {
    public static void extractZip(File zipFile, File outputDir) throws IOException {
        Log.d(ZipExtractor.class.getName(), "downloadFile extractZip start");
        try (ZipArchiveInputStream zipArchiveInputStream = new ZipArchiveInputStream(new FileInputStream(zipFile))) {
            ZipArchiveEntry entry;
            while ((entry = zipArchiveInputStream.getNextZipEntry()) != null) {
                // With outputDir /data/files, entry m/a.onnx becomes /data/files/m/a.onnx. Entry
                // ../x resolves to /data/x and fails the check below, and the added separator also
                // rejects a sibling such as /data/files2/x.
                File newFile = new File(outputDir, entry.getName());
                Log.d(ZipExtractor.class.getName(), "downloadFile extractZip ing:" + newFile.getName());
                // 跳过会解压到目标目录之外的条目
                if (!newFile.getCanonicalPath().startsWith(outputDir.getCanonicalPath() + File.separator)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    // A directory entry only creates its folders; it has no data to copy.
                    newFile.mkdirs();
                } else {
                    // Parents are created because a file entry can come before, or without, its
                    // directory entry.
                    if (!newFile.getParentFile().exists()) {
                        newFile.getParentFile().mkdirs();
                    }
                    try (FileOutputStream fileOutputStream = new FileOutputStream(newFile)) {
                        byte[] buffer = new byte[8192];
                        int bytesRead;
                        // read returns only the current entry's bytes and -1 at its end, so this
                        // loop copies exactly one entry.
                        while ((bytesRead = zipArchiveInputStream.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, bytesRead);
                        }
                    }
                }
            }
        }
        Log.d(ZipExtractor.class.getName(), "downloadFile extractZip end");
    }
}
