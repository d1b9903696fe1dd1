package com.BelteRio;

/**
 * 
*<p>
*描述：错误常量接口。<br>
 */
public interface HAFsErr { 
	/* Common error code */
	int HAFS_ERROR_BASE = 0x0F000000;
	/**
	 * All common codes lie just above HAFS_ERROR_BASE, for example HAFS_PARAM_ERROR is 0x0F000001.
	 */
	int HAFS_PARAM_ERROR = HAFS_ERROR_BASE + 0x01;		/*Function parameter error */
	int HAFS_UNKNOWN_ERROR = HAFS_ERROR_BASE + 0x02;		/* Unknown error */
	int HAFS_NO_MEMORY_ERROR = HAFS_ERROR_BASE + 0x03;		/* No enough memory error */
	int HAFS_BUFFER_SMALL_ERROR = HAFS_ERROR_BASE + 0x04;	/* The used buffer is to small */
	int HAFS_DEV_OP_ERROR = HAFS_ERROR_BASE + 0x05;		/* Device operation error */
	int HAFS_DEV_NOT_READY_ERROR = HAFS_ERROR_BASE + 0x06;	/* Device is not ready error */
	int HAFS_DEV_HEADER_ERROR = HAFS_ERROR_BASE + 0x07;	/* Device header error */
	int HAFS_DEV_RUN_TIME_ERROR = HAFS_ERROR_BASE + 0x08;	/* Device running time error */
	int HAFS_DATA_ERROR = HAFS_ERROR_BASE + 0x09;		/* Data error */
	int HAFS_DATA_LEN_ERROR = HAFS_ERROR_BASE + 0x0a;		/* Data length error */
	int HAFS_NOT_SUPPORT_FUN_ERROR = HAFS_ERROR_BASE + 0x0b;	/* Not supported function error */
	int HAFS_DEV_STATE_ERROR = HAFS_ERROR_BASE + 0x0c;		/* Not permitted operation under current device state */
	int HAFS_DEV_WRITE_PROTECT_ERROR = HAFS_ERROR_BASE + 0x0d;		/* Device is write protect error */
	/**
	 * Device-reported errors use this separate base, with the device's state code in the low 16
	 * bits; for example state code 0x6A82 gives 0x0FF06A82.
	 */
	int HAFS_DEV_COMMUNICATION_BASE_ERROR = 0x0FF00000;	/*The Error from device, the low 16 bits is the returned state code by these commands */
	 
	/* Specific hataf error code */
	int HAFS_ADDRR_NOT_ENOUGH_ERROR = HAFS_ERROR_BASE + 0x100;		/* Cannot find a enough address to store */
	/**
	 * File-system-specific codes start at base + 0x100, for example HAFS_FILE_NOT_FOUND_ERROR is
	 * 0x0F000103.
	 */
	int HAFS_NOT_VERIFY_PIN_ERROR = HAFS_ERROR_BASE + 0x101;			/* Hataf has not verified pin */
	int HAFS_INCORRECT_PIN_ERROR = HAFS_ERROR_BASE + 0x102;			/* Hataf master pin or user pin error */
	int HAFS_FILE_NOT_FOUND_ERROR = HAFS_ERROR_BASE + 0x103;		/* File not found in ROOT */
	int HAFS_FILE_EXISTED_ERROR = HAFS_ERROR_BASE + 0x104;			/* File already exists */
	int HAFS_FILE_READ_ONLY_ERROR = HAFS_ERROR_BASE + 0x105;		/* Cannot open a read only file for writing */
	int HAFS_READ_FILE_ERROR = HAFS_ERROR_BASE + 0x106;			/* Partly read a file */
	int HAFS_WRITE_FILE_ERROR = HAFS_ERROR_BASE + 0x107;			/* Partly write a file */
	int HAFS_NO_FREE_SPACE_ERROR = HAFS_ERROR_BASE + 0x108;			/* Storage space is not enough */
	int HAFS_CANT_DELETE_ROOT_ERROR = HAFS_ERROR_BASE + 0x109;		/* Root directory cannot be deleted */
	int HAFS_DIR_NOT_EMPTY_ERROR = HAFS_ERROR_BASE + 0x10a;			/* Directory not empty */
	/**
	 * Signals the end of a directory search rather than a fault.
	 */
	int HAFS_NO_MORE_ITEM = HAFS_ERROR_BASE + 0x10b;				/* Cannot Find More */
	int HAFS_FIND_HOST_FILE_ERROR = HAFS_ERROR_BASE + 0x10c;		/* Find host file error */
	int HAFS_HOST_FILE_TOO_LONG_ERROR = HAFS_ERROR_BASE + 0x10d;	/* Host file is too long */
	int HAFS_CREATE_HOST_FILE_ERROR = HAFS_ERROR_BASE + 0x10e;		/* Create host file error */
	int HAFS_CREATE_HOST_DIR_ERROR = HAFS_ERROR_BASE + 0x10f;		/* Create host dir error */
	int HAFS_READ_HOST_FILE_ERROR = HAFS_ERROR_BASE + 0x110;		/* Read host file error */
	int HAFS_WRITE_HOST_FILE_ERROR = HAFS_ERROR_BASE + 0x111;		/* Write host file error */
	int HAFS_FILE_NAME_TOO_LONG_ERROR = HAFS_ERROR_BASE + 0x112;	/* File name too long */
	/**
	 * Signals the end of a file during a read.
	 */
	int HAFS_FILE_END_ERROR = HAFS_ERROR_BASE + 0x113;				/*read file end...*/
	int HAFS_HOST_FILE_EXISTED_ERROR = HAFS_ERROR_BASE + 0x114;			/* Host file already exists */
	int HAFS_PIN_LEN_ERROR = HAFS_ERROR_BASE + 0x115;			/* PIN length error */
	int HAFS_PIN_UNLOCKED_ERROR = HAFS_ERROR_BASE + 0x116;			/* PIN haven't been unlocked. Please verifyPIN or changePIN.  */
	int HAFS_ZMP_NOT_EXIST_ERROR = HAFS_ERROR_BASE + 0x117;			/* ZMP partition does not exist.  */
	int HAFS_INVALID_NAME_ERROR = HAFS_ERROR_BASE + 0x118;			/* invalid file/dir name or path.  */
	int HAFS_NOT_INIT_ERROR = HAFS_ERROR_BASE + 0x119;			/* Not initialized.  */
	int HAFS_NOT_SELECT_PART = HAFS_ERROR_BASE + 0x11a;
}
