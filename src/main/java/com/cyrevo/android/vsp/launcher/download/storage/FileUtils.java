/*
 * Checks storage around a download: whether a path can be written, how much usable space it has,
 * and a file's MD5 as lower-case hex. A path not yet created is judged by its nearest existing
 * ancestor folder.
 */
package com.cyrevo.android.vsp.launcher.download.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import org.xutils.common.util.LogUtil;

/**
 * 存储检查与文件校验
 */
public final class FileUtils {

    private FileUtils() {
    }

    // A folder that is not there yet is judged by the nearest folder above it that is.
    private static File existingDir(String path) {
        File dir = new File(path).getAbsoluteFile();
        // Climbs until an existing folder is found; e.g. /data/a/b with only /data present is
        // judged by /data. Climbing past the root gives null.
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        return dir;
    }

    public static boolean isWritable(String path) {
        File dir = existingDir(path);
        return dir != null && dir.isDirectory() && dir.canWrite();
    }

    public static long getAvailableSpace(String path) {
        File dir = existingDir(path);
        // 0 when no ancestor exists at all.
        return dir != null ? dir.getUsableSpace() : 0;
    }

    /**
     * Lower-case hex MD5 of the file, or "" when it cannot be read.
     */
    public static String computeMd5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // Two hex digits per byte keep leading zeros, so a 16-byte digest gives 32
                // characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            LogUtil.e("computeMd5: " + e.getMessage());
            // Any error, a missing file included, ends here with its message logged.
            return "";
        }
    }
}
