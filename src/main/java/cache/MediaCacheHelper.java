package cache;

import android.net.Uri;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Remembers, for this run of the app, which media thumbnails have been loaded. */
public final class MediaCacheHelper {
    private static final Map<String, String> LOADED = new ConcurrentHashMap<>();

    private MediaCacheHelper() {
    }

    public static String getCacheKey(String uri) {
        return Integer.toHexString(uri.hashCode()) + "_" + uri.length();
    }

    public static boolean isCached(Uri uri) {
        return LOADED.containsKey(getCacheKey(uri.toString()));
    }

    public static void saveToCache(String key, String value) {
        LOADED.put(key, value);
    }
}
