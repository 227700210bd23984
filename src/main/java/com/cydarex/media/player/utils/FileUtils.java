package com.cydarex.media.player.utils;

import java.io.File;
import java.util.UUID;

public class FileUtils {
    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }

    /**
     * A new unique file name, without a directory.
     */
    public static String mktemp() {
        return "qkm_" + UUID.randomUUID().toString() + ".tmp";
    }
}
