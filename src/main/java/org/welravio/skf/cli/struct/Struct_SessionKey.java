/*
 * Plain Java holder, not a JNA structure, that keeps a Struct_ECCCIPHERBLOB together with the
 * reference holding a session key handle; both stay null until set.
 */
package org.welravio.skf.cli.struct;

import com.sun.jna.ptr.PointerByReference;

/**
 * @description 存储加密过程一些重点信息
 */
public class Struct_SessionKey {
    Struct_ECCCIPHERBLOB ecccipherblob=null;// 加密后得到的数据
    PointerByReference phSessionKey=null;// 会话密钥句柄

    public Struct_ECCCIPHERBLOB getEcccipherblob() {
        return ecccipherblob;
    }

    public void setEcccipherblob(Struct_ECCCIPHERBLOB ecccipherblob) {
        this.ecccipherblob = ecccipherblob;
    }

    /**
     * Returns the same field as getPhSessionKey.
     */
    public PointerByReference getPointerByReference(){
        return phSessionKey;
    }

    public PointerByReference getPhSessionKey() {
        return phSessionKey;
    }

    public void setPhSessionKey(PointerByReference phSessionKey) {
        this.phSessionKey = phSessionKey;
    }
}
