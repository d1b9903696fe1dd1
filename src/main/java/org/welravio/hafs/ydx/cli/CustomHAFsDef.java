/*
 * Shared integer constants for the device library: device and buffer length limits, format modes,
 * file open and type flags, seek origins, directory delete modes and an algorithm id.
 */
package org.welravio.hafs.ydx.cli;

public interface CustomHAFsDef {

    int HAFS_MAX_DEV_NUM = 1;
    int HAFS_MAX_DEV_NAME_LEN = 256;
    int HAFS_FIRMWARE_VER_LEN = 8;
    int HAFS_FLASH_ID_LEN = 16;
    int HAFS_MAX_DEV_SN_LEN = 24;
    int HAFS_MAX_VERSION_LEN = 16;
    int HAFS_FORMAT_NORMAL = 0;
    int HAFS_FORMAT_FAST = 1;
    int HAFS_FILE_CREATE_NEW = 8388608;
    //0x00800000
    int HAFS_FILE_READ_WRITE = 0;
    int HAFS_FILE_READ_ONLY = 1;
    int HAFS_FILE_TYPE_DIR = 262144;
    //0x00040000
    int HAFS_FILE_BEGIN = 1;
    int HAFS_FILE_CURRENT = 2;
    int HAFS_FILE_END = 3;
    int HAFS_DELETE_DIR_ONLY = 1;
    int HAFS_DELETE_ALL_FILES = 2;
    int HAFS_MAX_FILE_NAME_LEN = 256;
    int HAFS_MAX_PIN_LEN = 33;
    int HAFS_ALG_AES = 1;
}
