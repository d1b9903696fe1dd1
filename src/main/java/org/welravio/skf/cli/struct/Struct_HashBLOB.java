/*
 * Builds a JNA structure that passes a digest and its algorithm tag to native code, with the hash
 * bytes first and then the tag. The constructor sizes the byte array from the tag through
 * getHashLen.
 */
package org.welravio.skf.cli.struct;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

import org.welravio.skf.SGDTag;

/**
 * 摘要数据结构
 *
 */
public class Struct_HashBLOB extends Structure {
    //摘要数据. 默认 32 字节, 构造时按算法长度重新分配.
    public byte[] hash = new byte[32];
    //摘要算法标识
    public long hash_alg;
    public Struct_HashBLOB(long algor){
        // An unrecognised tag gives length 0, so hash becomes an empty array.
        this.hash = new byte[getHashLen(algor)];
        this.hash_alg = algor;
    }

    public static class ByValue extends Struct_HashBLOB implements Structure.ByValue {
        public ByValue(long algor){
            super(algor);
        }
    }
    public static class ByReference extends Struct_HashBLOB implements Structure.ByReference{
        public ByReference(long algor){
            super(algor);
        }
    }
    public byte[] get_hash(){
        return this.hash;
    }

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("hash","hash_alg");
    }

    /**
     * Maps a tag to a byte count; any other value falls through and returns 0.
     */
    public static int getHashLen(long hash_alg){
        int hashLen = 0;
        if (hash_alg == SGDTag.SGD_SM3){
            hashLen = 32;
        }else if (hash_alg == SGDTag.SGD_SHA1){
            hashLen = 24;
        }else if (hash_alg == SGDTag.SGD_SHA256){
            hashLen = 32;
        }
        return hashLen;
    }
}
