/*
 * Lists supported device vendors, each with a numeric code and a display name; UKeyUtils compares
 * against YDX to pick how native libraries load.
 */
package org.welravio.base;

/**
 * @description: 设备厂商枚举
 */
public enum UKeyManuEnum {
    YDX(1, "Maplecrest"); // 其他的厂商要补充完善  没加时,要注意Windows写错使用否则默认的Linux

    private final int manufacturer;

    private final String name;

    UKeyManuEnum(int manufacturer, String name) {
        this.manufacturer = manufacturer;
        this.name = name;
    }

    public int getManufacturer() {
        return manufacturer;
    }

    public String getName() {
        return name;
    }
}
