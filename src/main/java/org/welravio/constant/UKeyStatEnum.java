/*
 * Lists UKey states, each with a numeric type and a description. Negative types mark keys that are
 * untagged or not initialised, positive types mark initialised roles, and UNKNOWN uses -999. All
 * eight types are distinct.
 */
package org.welravio.constant;

public enum UKeyStatEnum {

    UNKNOWN(-999, "未知"),
    KEY_NOT_TAG(-3, "Ukey未标识"),
    KEY_RED_NOT_INIT(-1, "红Key未初始化"),
    KEY_BLUE_NOT_INIT(-2, "蓝Key未初始化"),
    KEY_RED_INITED(1, "红Key已初始化"),
    KEY_BLUE_INITED(2, "蓝Key填报人已初始化"),
    KEY_BLUE_REVIEW_INITED(3, "蓝Key阅签人已初始化"),
    KEY_BLUE_RECORD_REVIEW_INITED(4, "蓝Key填报人&阅签人已初始化");

    private final int type;

    private final String desc;

    UKeyStatEnum(int type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    public int getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }
}
