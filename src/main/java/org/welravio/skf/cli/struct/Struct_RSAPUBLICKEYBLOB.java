/*
 * JNA structure mirroring a native RSA public key blob: two int headers, then the modulus and
 * exponent byte arrays, in the order getFieldOrder gives.
 */
package org.welravio.skf.cli.struct;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * RSA公钥结构
 */
public class Struct_RSAPUBLICKEYBLOB extends Structure {
    public int AlgID;

    public int BitLen;

    /**
     * 512 >> 1 is 256 bytes, the fixed space reserved for the modulus.
     */
    public byte[] Modulus  = new byte[512 >> 1];

    public  byte[] PublicExponent  = new byte[4];
    
    public static class ByValue extends Struct_RSAPUBLICKEYBLOB implements Structure.ByValue{
    }

    public static class ByReference extends Struct_RSAPUBLICKEYBLOB implements Structure.ByReference{
    }

    public int get_AlgID(){
        return this.AlgID;
    }

    public int get_BitLen(){
        return this.BitLen;
    }

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("AlgID", "BitLen", "Modulus", "PublicExponent");
    }
}
