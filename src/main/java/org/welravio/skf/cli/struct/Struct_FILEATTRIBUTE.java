package org.welravio.skf.cli.struct;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
typedef struct Struct_FILEATTRIBUTE{
         LPSTR   FileName ; // 文件名称
           ULONG ULFILESIZE ; // 文件大小
         ULONG ULREADRIGHTS; // 读文件的权限
         ULONG ULWRITERIGHTS; // 写文件的权限
     } FILEATTRIBUTE ,* PFILEATTRIBUTE ;
 */
public class Struct_FILEATTRIBUTE extends Structure {
     public Struct_FILEATTRIBUTE(){
    	 super(ALIGN_NONE);
     }
	 /**
	  * This is static and not final, so a change only affects instances created afterwards. It
	  * sizes FileName.
	  */
	 public static  int MAX_FILE_NAME_LEN = 32; 
     /**
      * The name is fixed at 32 bytes inline, so longer native names are cut and shorter ones are
      * zero-filled.
      */
     public byte[] FileName = new byte[MAX_FILE_NAME_LEN]; //文件名称
     public int FileSize; //文件大小
     public int ReadRights; //读文件的权限
     public int WriteRights; //写文件的权限

	@Override
	protected List<String> getFieldOrder() {
		return Arrays.asList("FileName", "FileSize","ReadRights","WriteRights");

	}
}
