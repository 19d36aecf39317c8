/*
 * Keeps named caches, each set up once by configureCache, whose items are addressed by a GUID and
 * a key joined as "guid/key". Memory holds items of any type in an access-ordered map capped at
 * the configured count; disk holds only String items, one UTF-8 file per item in a folder named
 * after the cache. Reads try memory, then disk, and count hits and misses per cache, and every
 * public method is synchronized on the one shared instance.
 */
package com.adobe.creativesdk.foundation.internal.cache;

import android.content.Context;

import com.adobe.creativesdk.foundation.internal.common.AdobeCommonApplicationContextHolder;
import com.adobe.creativesdk.foundation.internal.utils.logging.AdobeLogger;
import com.adobe.creativesdk.foundation.internal.utils.logging.Level;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named caches of items keyed by a GUID and a key, each stamped with the time it was added. An
 * item lives in memory (least recently used items go first once a cache holds its maximum) and,
 * when asked, on disk under the app's cache folder, where text items survive the process.
 */
public class AdobeCommonCache {
    private static final String TAG = AdobeCommonCache.class.getSimpleName();
    private static AdobeCommonCache sharedInstance;

    /**
     * Cache id to cache; for an id missing here every item call returns false or null or does
     * nothing.
     */
    private final Map<String, Cache> caches = new HashMap<>();

    private static final class Entry {
        final Object data;
        /**
         * The time of addObject, or, for an item read back from disk, the file's modification
         * time.
         */
        final Date timestamp;

        Entry(Object data, Date timestamp) {
            this.data = data;
            this.timestamp = timestamp;
        }
    }

    private static final class Cache {
        final Map<String, Entry> memory;
        final File folder;
        int hits;
        int misses;

        Cache(final int maxItems, File folder) {
            // Access order true: each get or put moves the entry to the end, so the eldest entry
            // is the least recently used. With maxItems 2: put a, put b, get a, put c leaves a and
            // c, evicting b.
            this.memory = new LinkedHashMap<String, Entry>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Entry> eldest) {
                    return size() > maxItems;
                }
            };
            this.folder = folder;
        }

        File file(String guid, String key) {
            // The file name is the hex form of the joined string's hashCode; a hash of -1, for
            // example, gives ffffffff.item.
            return new File(folder, Integer.toHexString((guid + "/" + key).hashCode()) + ".item");
        }
    }

    private AdobeCommonCache() {
    }

    public static synchronized AdobeCommonCache getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new AdobeCommonCache();
        }
        return sharedInstance;
    }

    public synchronized void configureCache(String cacheId, int maxItemsInMemory, long maxDiskSize,
                                            EnumSet<AdobeCommonCachePolicies> policies) throws AdobeInvalidCacheSettingsException {
        // A missing id, a non-positive size or an empty policy set is refused with an exception.
        if (cacheId == null || maxItemsInMemory <= 0 || maxDiskSize <= 0 || policies == null || policies.isEmpty()) {
            throw new AdobeInvalidCacheSettingsException("Invalid settings for cache " + cacheId);
        }
        // A second call with an id already present keeps the existing cache and its limits.
        if (!caches.containsKey(cacheId)) {
            Context context = AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder().getApplicationContext();
            caches.put(cacheId, new Cache(maxItemsInMemory, new File(context.getCacheDir(), cacheId)));
        }
    }

    public synchronized boolean doesCacheExist(String cacheId) {
        return caches.containsKey(cacheId);
    }

    public synchronized void printStatistics(String cacheId) {
        Cache cache = caches.get(cacheId);
        if (cache != null) {
            AdobeLogger.log(Level.DEBUG, TAG, cacheId + " : " + cache.memory.size() + " items in memory, "
                    + cache.hits + " hits, " + cache.misses + " misses");
        }
    }

    public synchronized boolean removeCache(String cacheId) {
        Cache cache = caches.remove(cacheId);
        if (cache == null) {
            return false;
        }
        // Deletes the folder's files and returns false at the first one that will not go; the
        // cache is already out of the map by then.
        File[] files = cache.folder.listFiles();
        if (files != null) {
            for (File f : files) {
                if (!f.delete()) {
                    return false;
                }
            }
        }
        return true;
    }

    public synchronized boolean addObject(Object data, String guid, String key, EnumSet<AdobeCommonCacheOptions> options, String cacheId) {
        Cache cache = caches.get(cacheId);
        if (cache == null || data == null) {
            return false;
        }
        Date now = new Date();
        if (options.contains(AdobeCommonCacheOptions.AdobeCommonCacheKeepInMemoryCache)) {
            // Adding the same guid and key again replaces the entry and its timestamp.
            cache.memory.put(guid + "/" + key, new Entry(data, now));
        }
        // Disk storage takes only String data, written as UTF-8; other types are kept only in
        // memory, and only when that option is set.
        if (options.contains(AdobeCommonCacheOptions.AdobeCommonCacheKeepOnDiskCache) && data instanceof String) {
            try {
                Files.createDirectories(cache.folder.toPath());
                File file = cache.file(guid, key);
                Files.write(file.toPath(), ((String) data).getBytes(StandardCharsets.UTF_8));
                // Stamping the file with the add time lets the timestamp and data reads give back
                // that same time once the memory entry is gone.
                file.setLastModified(now.getTime());
            } catch (IOException e) {
                AdobeLogger.log(Level.ERROR, TAG, "addObject : " + e.getMessage());
                return false;
            }
        }
        return true;
    }

    /** The time the item was added, or null when the cache does not hold it. */
    public synchronized Date getTimestampForGUID(String guid, String key, String cacheId) {
        Cache cache = caches.get(cacheId);
        if (cache == null) {
            return null;
        }
        // This get counts as an access, so asking for a timestamp also makes the item the most
        // recently used.
        Entry entry = cache.memory.get(guid + "/" + key);
        if (entry != null) {
            return entry.timestamp;
        }
        File file = cache.file(guid, key);
        return file.exists() ? new Date(file.lastModified()) : null;
    }

    /** The item from memory or disk, or null; with KeepInMemoryCache a disk item is kept in memory too. */
    public synchronized Object getDataFromGUID(String guid, String key, EnumSet<AdobeCommonCacheOptions> options, String cacheId) {
        Cache cache = caches.get(cacheId);
        if (cache == null) {
            return null;
        }
        Entry entry = cache.memory.get(guid + "/" + key);
        if (entry != null) {
            cache.hits++;
            return entry.data;
        }
        File file = cache.file(guid, key);
        if (file.exists()) {
            try {
                String data = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                // A disk item is copied into memory only when the caller's options ask for it, and
                // that put may evict another item.
                if (options.contains(AdobeCommonCacheOptions.AdobeCommonCacheKeepInMemoryCache)) {
                    cache.memory.put(guid + "/" + key, new Entry(data, new Date(file.lastModified())));
                }
                cache.hits++;
                return data;
            } catch (IOException e) {
                // A failed read is logged and falls through to be counted as a miss.
                AdobeLogger.log(Level.ERROR, TAG, "getDataFromGUID : " + e.getMessage());
            }
        }
        cache.misses++;
        return null;
    }

    public synchronized void removeItemWithGUID(String guid, String key, String cacheId) {
        Cache cache = caches.get(cacheId);
        if (cache != null) {
            // Removes the item from both memory and disk; its absence from either is not an error.
            cache.memory.remove(guid + "/" + key);
            File file = cache.file(guid, key);
            if (file.exists() && !file.delete()) {
                AdobeLogger.log(Level.ERROR, TAG, "removeItemWithGUID : could not delete " + file);
            }
        }
    }
}
