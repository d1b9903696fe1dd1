/*
 * Keeps string key-value pairs in a Properties object, with forward and reverse maps beside it for
 * lookup both ways, and serialises them to and from bytes in the properties text format.
 * loadFromBytes replaces all three from the data, and put updates all three together. needFlush,
 * encryptMac and exist are plain values held for callers.
 */
package org.welravio.hafs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class MacCache {
    /**
     * 是否需要重新刷新到秘钥盒
     */
    private boolean needFlush;


    private byte[] encryptMac;
    private boolean exist;

    /**
     * toBytes writes only this object, so entries added through the map getters instead of put are
     * not saved.
     */
    private final Properties props = new Properties();
    private final Map<String, String> forwardMap = new HashMap<>();  // 正向映射：key → value
    /**
     * Holds one key per value: when two keys share a value, the one applied last wins.
     */
    private final Map<String, String> reverseMap = new HashMap<>();  // 反向映射：value → key (需保证value唯一)


    /**
     * 从二进制加载数据
     */
    public void loadFromBytes(byte[] data) throws IOException {
        props.clear();
        forwardMap.clear();
        reverseMap.clear();

        try (InputStream in = new ByteArrayInputStream(data)) {
            props.load(in);
        }

        // 同步到双向Map
        for (String key : props.stringPropertyNames()) {
            String value = props.getProperty(key);
            forwardMap.put(key, value);
            // Keys come from a set with no fixed order, so which of two keys sharing a value ends
            // up here is not fixed.
            reverseMap.put(value, key);
        }
    }

    /**
     * 将配置转为二进制数据
     */
    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Even with a null comment, store writes a timestamp line first, so the same pairs can
        // give different bytes.
        props.store(baos, null);
        return baos.toByteArray();
    }

    /**
     * 添加配置对（自动同步双向Map）
     */
    public void put(String key, String value) {
        // Putting an existing key drops its old value from reverseMap while that still points at
        // this key.
        props.setProperty(key, value);
        // Example: put(a,x), put(b,x), put(a,y) leaves x pointing at b, because x no longer
        // pointed at a when a moved on.
        reverseMap.remove(forwardMap.put(key, value), key);
        reverseMap.put(value, key);
    }

    /**
     * 根据key获取value
     */
    public String get(String key) {
        return forwardMap.get(key);
    }

    /**
     * 根据value反向获取key（需value唯一）
     */
    public String getKeyByValue(String value) {
        return reverseMap.get(value);
    }


    public Properties getProperties() {
        return props;
    }

    public boolean isNeedFlush() {
        return needFlush;
    }

    public void setNeedFlush(boolean needFlush) {
        this.needFlush = needFlush;
    }

    public byte[] getEncryptMac() {
        return encryptMac;
    }

    public void setEncryptMac(byte[] encryptMac) {
        this.encryptMac = encryptMac;
    }

    public Map<String, String> getForwardMap() {
        return forwardMap;
    }

    public Map<String, String> getReverseMap() {
        return reverseMap;
    }

    public boolean isExist() {
        return exist;
    }

    public void setExist(boolean exist) {
        this.exist = exist;
    }
}
