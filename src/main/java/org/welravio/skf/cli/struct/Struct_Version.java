/*
 * JNA structure of two single-byte fields, major then minor, in that native order.
 */
package org.welravio.skf.cli.struct;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class Struct_Version extends Structure {
    public byte major;
    public byte minor;

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("major", "minor");
    }
}
