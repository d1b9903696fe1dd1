/*
 * Holds three string maps for an HAFS structure: relative path to MAC, plus in-memory lookups from
 * MAC to path and from path to MAC. Each field is null until set, and each setter stores the
 * caller's map itself, so later edits through either reference are shared.
 */
package org.welravio.hafs;

import java.util.Map;

/**
 * HAFS 缓存对象
 */
public class HAFSCache {

    /**
     * 全路径相对跟路径 -> 当前全路径mac地址
     */
    private Map<String, String> cryptedMatchMap;
    /**
     * 对应mac地址快速查找路径ram缓存
     */
    private Map<String, String> cryptedCache;
    /**
     * 对应路径快速查找mac地址ram缓存，避免逆向查找效率过低的问题
     */
    private Map<String, String> revertCryptedCache;


    public Map<String, String> getCryptedMatchMap() {
        return cryptedMatchMap;
    }

    public void setCryptedMatchMap(Map<String, String> cryptedMatchMap) {
        this.cryptedMatchMap = cryptedMatchMap;
    }

    public Map<String, String> getCryptedCache() {
        return cryptedCache;
    }

    public void setCryptedCache(Map<String, String> cryptedCache) {
        this.cryptedCache = cryptedCache;
    }

    public Map<String, String> getRevertCryptedCache() {
        return revertCryptedCache;
    }

    public void setRevertCryptedCache(Map<String, String> revertCryptedCache) {
        this.revertCryptedCache = revertCryptedCache;
    }

}
