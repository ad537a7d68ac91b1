/*
 * Deletes downloaded guide files from a cache directory and returns how many were removed.
 */
package tv.veldedor;

import java.io.File;
import java.io.IOException;

final class GuideCacheFiles {
    static int clear(File cacheDir) throws IOException {
        File[] files = cacheDir.listFiles();
        // A null listing, such as for a missing directory, counts as nothing to clear.
        if (files == null) return 0;
        int deleted = 0;
        for (File file : files) {
            // Matches only names like "guide-abc_1.vault" or "extra-x.vault".
            if (file.isFile() && file.getName().matches("(?:guide|extra)-[A-Za-z0-9_-]+\\.vault")) {
                if (!file.delete()) {
                    // Stops at the first failure. Files already deleted stay deleted.
                    throw new IOException("A downloaded guide could not be cleared. Services and settings were kept.");
                }
                deleted++;
            }
        }
        return deleted;
    }
}
