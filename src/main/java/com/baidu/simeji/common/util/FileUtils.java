package com.baidu.simeji.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils {

    /**
     * The size of a file, or of all the files in a folder; 0 for a missing path.
     */
    public static long getFileSize(String path) {
        // listFiles is null for a plain file or a missing path, and length of a missing path is 0.
        File file = new File(path);
        File[] subs = file.listFiles();
        if (subs == null) {
            return file.length();
        }
        long size = 0;
        for (File sub : subs) {
            size += getFileSize(sub.getPath());
        }
        return size;
    }

    /**
     * Deletes a file, or a folder with its contents; a missing path is no error.
     */
    public static void delete(File file) {
        // Children go first, since File.delete fails on a folder that is not empty.
        File[] subs = file.listFiles();
        if (subs != null) {
            for (File sub : subs) {
                delete(sub);
            }
        }
        // The result is ignored, so a failed delete goes unreported.
        file.delete();
    }

    public static void appendTextToFile(String path, String text) {
        // Append mode creates a missing file, but not its folder; a failure is only printed.
        try (OutputStream out = new FileOutputStream(path, true)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies a file, creating the target's folders; a missing source copies nothing.
     */
    public static void copyFile(String sourcePath, String targetPath) {
        File source = new File(sourcePath);
        if (!source.isFile()) {
            return;
        }
        File target = new File(targetPath);
        // The target path must have a parent folder, or getParentFile gives null here.
        target.getParentFile().mkdirs();
        try {
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The whole file as UTF-8 text, empty when it is missing.
     */
    public static String readFileContent(String path) {
        try {
            // Any read error, a missing file included, gives an empty string.
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }
}
