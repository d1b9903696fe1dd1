/*
 * Bundles a UKeyWrap, its UKeyP7Info and a UKeyFileDirPath so they travel as one value. With no
 * setters, the fields never change after construction.
 */
package org.welravio.bean;

import org.welravio.storage.UKeyFileDirPath;

public class PrepareHAWrap {

    private UKeyWrap uKeyWrap;

    private UKeyP7Info p7Info;

    private UKeyFileDirPath fileDirPath;

    /**
     * All three fields stay null for the life of an object built this way.
     */
    public PrepareHAWrap() {
    }

    public PrepareHAWrap(UKeyWrap uKeyWrap, UKeyP7Info p7Info, UKeyFileDirPath fileDirPath) {
        this.uKeyWrap = uKeyWrap;
        this.p7Info = p7Info;
        this.fileDirPath = fileDirPath;
    }

    public UKeyWrap getuKeyWrap() {
        return uKeyWrap;
    }

    public UKeyP7Info getP7Info() {
        return p7Info;
    }

    public UKeyFileDirPath getFileDirPath() {
        return fileDirPath;
    }
}
