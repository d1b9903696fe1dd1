/*
 * JNA mapping of the record the Linux find calls fill: an int attribute word, 256 two-byte name
 * units and an int size; the nested ByReference and ByValue subclasses select how JNA passes it.
 */
package org.welravio.hafs.ydx.cli;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class Linux_HAFS_FIND_DATA extends Structure {
	public static class ByReference extends Linux_HAFS_FIND_DATA implements Structure.ByReference { }
	public static class ByValue extends Linux_HAFS_FIND_DATA implements Structure.ByValue { }
	
	public int ulFileAttributes;
	
	public short[] szFullFileName = new short [256];
	public int ulFileSize;
	@Override
	protected List<String> getFieldOrder() {
		return Arrays.asList("ulFileAttributes", "szFullFileName", "ulFileSize"); 
	}
	
	public int getUlFileAttributes() {
		return ulFileAttributes;
	}
}
