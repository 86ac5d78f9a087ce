package com.ixvizo.sdk.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Files of the SDK (firmware images).
 */
public class FileUtil {

    /** The whole file, or null when it cannot be read. */
    public static byte[] readByteFromFile(String path) {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            LogUtils.d("FileUtil", "read " + path + ": " + e);
            return null;
        }
    }

    /** Makes the folder if it is missing; true when it exists afterwards. */
    public static boolean isCreateFile(File dir) {
        return dir.exists() || dir.mkdirs();
    }
}
