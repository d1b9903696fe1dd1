/*
 * JNA mapping of the record the Windows find calls fill: an int attribute word, a 260-byte name
 * buffer and an int size, in that order with no padding between them.
 */
package org.welravio.hafs.ydx.cli;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class CUS_HAFS_FIND_DATA extends Structure {

    public int ulFileAttributes;
    public byte[] szFullFileName = new byte[260];
    public int ulFileSize;

    // Packed layout without padding
    public CUS_HAFS_FIND_DATA() {
        super(1);
    }

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("ulFileAttributes","szFullFileName", "ulFileSize");
    }

    /**
     * Stops at the first zero byte, or after all 260 bytes if there is none, and decodes with the
     * platform default charset; bytes 'a', 'b', 0 give "ab".
     */
    public String getStrFullFileName() {
        int len = 0;
        while (len < szFullFileName.length && szFullFileName[len] != 0) len++;
        return new String(szFullFileName, 0, len);
    }

    public int getUlFileAttributes() {
        return ulFileAttributes;
    }

    public byte[] getSzFullFileName() {
        return szFullFileName;
    }

    public int getUlFileSize() {
        return ulFileSize;
    }

}
