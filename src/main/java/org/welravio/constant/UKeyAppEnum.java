/*
 * Maps each of its four constants to one fixed string, which getValue returns unchanged.
 */
package org.welravio.constant;

public enum UKeyAppEnum {

    APP1_NAME("app_1"),
    APP2_NAME("JITAPPLICATION_SM2"),
    APP3_NAME("app_3"),
    HAFS_PIN("<HAFS_PIN>");

    private final String value;

    UKeyAppEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
