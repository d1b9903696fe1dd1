package com.BelteRio;

/**
 * 
*<p>
*描述：hafsapi常量接口。<br>
 */
public interface HAFsDef {
	/*  Max token number */
	int HAFS_MAX_DEV_NUM = 1;
	/*  Max token name length  */
	int HAFS_MAX_DEV_NAME_LEN = 256;
	/*  Firmware version length */
	int HAFS_FIRMWARE_VER_LEN = 8;
	/*  Flash ID length  */
	int HAFS_FLASH_ID_LEN = 16;
	/*  Version buffer length */
	int HAFS_MAX_VERSION_LEN = 16;
	/*  Format Type */
	int HAFS_FORMAT_NORMAL = 0;
	/**
	 * Format type values for the iFlag of HAFS_Format.
	 */
	int HAFS_FORMAT_FAST = 1;
	/*  File attribute */
	int HAFS_FILE_CREATE_NEW = 1<<23; /**文件若存在，则覆盖之*/
	/**
	 * HAFS_FILE_READ_WRITE is zero, so it is the default when no access bit is set; bit 23 can be
	 * OR-ed with an access value.
	 */
	int HAFS_FILE_READ_WRITE = 0; /**文件读写*/
	int HAFS_FILE_READ_ONLY = 1; /**文件只读*/
	/**
	 * Directory bit as it appears in the find-data attributes.
	 */
	int HAFS_FILE_TYPE_DIR = 1<<18; /**文件为目录属性*/
	/*  SetFilePos Mode */
	int HAFS_FILE_BEGIN = 1; /**文件开头*/
	/**
	 * Seek origins for HAFS_SetFilePos, numbered from 1.
	 */
	int HAFS_FILE_CURRENT = 2; /**当前文件指针位置*/
	int HAFS_FILE_END = 3; /**文件结尾*/
	/*  DeleteDir Flag */
	int HAFS_DELETE_DIR_ONLY = 1; /**只有目录，也就是说如果目录下有文件则不能删除*/
	/**
	 * Values for the iFlag of HAFS_DeleteDir.
	 */
	int HAFS_DELETE_ALL_FILES = 2; /**包含目录下的所有文件一起删除*/
	/*  Max length for file name */
	int HAFS_MAX_FILE_NAME_LEN = 256;
	/*  Max length for pin */
	int HAFS_MAX_PIN_LEN = 32+1;

	 /* Format Encrypt Algorithm */
	int HAFS_ALG_AES = 1;
 
}
