package com.adobe.creativesdk.foundation.internal.ngl.Util;

public class NGLSessionHelper {

    private NGLSessionHelper() {
        throw new IllegalStateException("Utility class");
    }
    /**
     * Appends path to relPath, dropping a leading slash from path and a trailing
     * slash from relPath so that exactly one slash separates them.
     *
     * @param path     the path to append
     * @param relPath  the base path
     * @return relPath joined with path
     */
    public static String getRelativeTo(String path, String relPath) {
        String res = null;
        // Only one slash is trimmed from each side. Example: path "/x" with relPath "base/" gives
        // "base/x", but relPath "base//" gives "base//x".
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (relPath.endsWith("/")) {
            relPath = relPath.substring(0, relPath.lastIndexOf('/'));
        }
        res = relPath + "/" + path;

        return res;
    }
}
