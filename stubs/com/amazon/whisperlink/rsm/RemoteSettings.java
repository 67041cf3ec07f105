// Stand-in for the remote settings client: the remote source is this process's system properties.
package com.amazon.whisperlink.rsm;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RemoteSettings {
    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();

    public RemoteSettings(Context context, String name) {
    }

    /** Reads the current settings into the cache. */
    public void initSettingsCache() {
        CACHE.clear();
        for (String key : System.getProperties().stringPropertyNames()) {
            CACHE.put(key, System.getProperty(key));
        }
    }

    /** The cached value of a setting, or null. */
    public static String cachedValue(String key) {
        return CACHE.get(key);
    }
}
