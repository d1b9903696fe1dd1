/*
 * Lists five UKey kinds, each holding a type string equal to its own constant name and a short
 * upper-case tag, for example ReviewUKey with "REVIEW". getUKeyType and getTypeTag return these
 * two values.
 */
package org.welravio.constant;

/**
 *  UKeyType
 *
 */
public enum UKeyTypeEnum {
    RedUKey("RedUKey", "RED"),

    BlueUKey("BlueUKey", "BLUE"),

    AdminUKey("AdminUKey", "ADMIN"),

    ReviewUKey("ReviewUKey", "REVIEW"),

    RecordUKey("RecordUKey", "RECORD")
    ;

    private String uKeyType;

    private String typeTag;

    UKeyTypeEnum(String uKeyType, String typeTag) {
        this.uKeyType = uKeyType;
        this.typeTag = typeTag;
    }

    public String getUKeyType() {
        return uKeyType;
    }

    public String getTypeTag() {
        return typeTag;
    }
}
