/*
 * Keeps one shared static map from string keys to byte arrays, and the getter returns that same
 * map.
 */
package org.welravio.storage;

import java.util.HashMap;

public class SKFDataCache {

    private static final HashMap<String,byte[]> cacheMap = new HashMap<>();


    public static HashMap<String, byte[]> getCacheMap() {
        return cacheMap;
    }
}
