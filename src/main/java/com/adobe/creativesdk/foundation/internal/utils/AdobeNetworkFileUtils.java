package com.adobe.creativesdk.foundation.internal.utils;

import java.io.File;
import java.io.IOException;

public final class AdobeNetworkFileUtils {
    private AdobeNetworkFileUtils() {
    }

    /** Creates the file, and its missing parent folders, if it does not exist yet. */
    public static void touch(String path) throws IOException {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Cannot create the folder " + parent);
        }
        if (!file.exists() && !file.createNewFile()) {
            throw new IOException("Cannot create the file " + path);
        }
    }
}
