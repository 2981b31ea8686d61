package com.cyrevo.android.vsp.launcher.download.util;

import java.io.File;
import java.io.IOException;

/**
 * 文件操作
 */
public final class FileUtil {

    private FileUtil() {
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }

    /**
     * Creates the file and its missing parent folders. False when it was there already or could not
     * be made.
     */
    public static boolean createFile(String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try {
            return file.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }
}
