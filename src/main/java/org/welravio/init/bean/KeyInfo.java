package org.welravio.init.bean;

/**
 * Carries only the key type; writeKeyInfo takes it together with the admin PIN and user PIN.
 */
public class KeyInfo {
    /**
     * 证书类型。RSA/SM2
     */
    private String keyType;

    public String getKeyType() {
        return keyType;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }
}
