/*
 * Adapts a native HAFS device API to the HAFSInterface result model: each public method calls the
 * API object with the connection descriptor held in fd and turns the outcome into a BaseResult.
 * connectDev has to run first, picking one of the listed devices and storing its descriptor; file,
 * PIN, size and directory calls then reuse that descriptor until disconnectDev resets it to -1.
 * HAFsException failures go to BaseHAFSHandler.wrapErrorReturn with the method name and arguments,
 * while any other exception becomes SERVER_ERROR. File paths are joined with a backslash and have
 * repeated backslashes collapsed, and findMap and findNode walk directories with the find-first,
 * find-next, find-close sequence.
 */
package org.welravio.hafs.ydx.impl;

import com.BelteRio.HAFS_FILE_HANDLE;
import com.BelteRio.HAFS_FIND_CLASS;
import com.BelteRio.HAFS_FIND_DATA;
import com.BelteRio.HAFS_FIND_HANDLE;
import com.BelteRio.HAFsApi;
import com.BelteRio.HAFsDef;
import com.BelteRio.HAFsErr;
import com.BelteRio.HAFsException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;
import org.welravio.common.util.bytes.HexStringUtils;
import org.welravio.common.validate.PathValidator;
import org.welravio.hafs.HAFSInterface;
import org.welravio.hafs.HAFSSizeInfo;
import org.welravio.hafs.ydx.BaseHAFSHandler;
import org.welravio.hafs.ydx.HAFSNode;
import org.welravio.hafs.ydx.HAFSStatus;
import org.welravio.hafs.ydx.LoadNodeRsp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinuxJNICallImpl implements HAFSInterface {

	Logger log = LoggerFactory.getLogger(LinuxJNICallImpl.class);

	/**
	 * Placed between the directory and the file name; a doubled separator is collapsed afterwards,
	 * so a path ending in a backslash is still accepted.
	 */
	public static final String HAFS_SEPARATOR = "\\";

	private HAFsApi obj;

	/**
	 * Descriptor returned by HAFS_ConnectDev and passed to every device call; -1 before connectDev
	 * succeeds and after disconnectDev, while close sets it to 0.
	 */
	private int fd = -1;

	/**
	 * Device name matched by connectDev; set to null at the start of each attempt, so a failed
	 * match never reuses an earlier device.
	 */
	private String strDev;


	public LinuxJNICallImpl() {
		obj = new HAFsApi();
	}

	public LinuxJNICallImpl(String path) {
		obj = new HAFsApi(path);
	}

	@Override
	public BaseResult<List<String>, IBaseStatus> HAFS_ListDevs() {
		// The same pattern runs through every method: API failures keep their reason through
		// wrapErrorReturn, and anything else is flattened to SERVER_ERROR.
		try {
			return BaseResult.okData(obj.HAFS_ListDevs());
		} catch (Exception e) {
			if (e instanceof HAFsException) {
				return BaseHAFSHandler.wrapErrorReturn(e, "HAFS_ListDevs");
			}
			return BaseResult.error(BaseStatusImp.SERVER_ERROR);
		}
	}

	@Override
	public BaseResult getAPI() {
		return null;
	}

	@Override
	public BaseResult loadHAFS(String path) {
		// Replaces the API object only; fd and strDev keep whatever the previous object set.
		obj = new HAFsApi(path);
		return BaseResult.ok();
	}

	@Override
	public BaseResult connectDev(String devName) {
		try {
			// Only the empty string is rejected here, because null has its own meaning below: take
			// the single attached device.
			if ("".equals(devName)) {
				log.error("devName is error, devName = {}", devName);
				return BaseResult.error(BaseStatusImp.PARAM_ERROR);
			}

			final Vector<String> vDevs = obj.HAFS_ListDevs();
			if (vDevs.size() == 0) {
				log.error("Dev is empty!");
				return BaseResult.error(HAFSStatus.USBKEY_NOT_EXIST);

			}
			strDev = null;
			// 如果devname 为空则直接加载
			if (devName == null && vDevs.size() == 1) {
				strDev = vDevs.get(0);
			} else {// 遍历检查存不存在
				for (String strDevTmp : vDevs) {
					if (devName.equals(strDevTmp)) {
						strDev = strDevTmp;
						break;
					}
				}
			}

			if (strDev == null) {
				return BaseResult.error(HAFSStatus.USBKEY_NOT_EXIST);
			}
			// Stored for all later calls; no earlier connection is disconnected first.
			fd = obj.HAFS_ConnectDev(strDev);
			return BaseResult.ok();
		} catch (Exception e) {
			if (e instanceof HAFsException) {
				return BaseHAFSHandler.wrapErrorReturn(e, "connectDev");
			}
			return BaseResult.error(BaseStatusImp.SERVER_ERROR);
		}
	}

	@Override
	public BaseResult disconnectDev() {
		try {
			obj.HAFS_DisconnectDev(fd);
			// Reached only when the native disconnect returns normally; if it throws, fd keeps its
			// old value.
			fd = -1;
			return BaseResult.ok();
		} catch (Exception e) {
			if (e instanceof HAFsException) {
				return BaseHAFSHandler.wrapErrorReturn(e, "disconnectDev");
			}
			return BaseResult.error(BaseStatusImp.SERVER_ERROR);
		}
	}

	@Override
	public BaseResult<String, IBaseStatus> getDevSN() {
		try {
			return BaseResult.okData(obj.HAFS_GetDevSN(fd));
		} catch (Exception e) {
			if (e instanceof HAFsException) {
				return BaseHAFSHandler.wrapErrorReturn(e, "getDevSN");
			}
			return BaseResult.error(BaseStatusImp.SERVER_ERROR);
		}
	}

	@Override
	public BaseResult verifyPin(String pin) {
		try {
			obj.HAFS_VerifyPIN(fd, pin);
			return BaseResult.ok();
		} catch (Exception e) {
			if (e instanceof HAFsException) {
				return BaseHAFSHandler.wrapErrorReturn(e, "verifyPin");
			}
			return BaseResult.error(BaseStatusImp.SERVER_ERROR);
		}
	}

	@Override
	public BaseResult changePIN(String strOldPIN, String strNewPIN) {
		try {
			obj.HAFS_ChangePIN(fd, strOldPIN, strNewPIN);
			return BaseResult.ok();
		} catch (Exception e) {
			if (e instanceof HAFsException) {
				return BaseHAFSHandler.wrapErrorReturn(e, "changePIN");
			}
			return BaseResult.error(BaseStatusImp.SERVER_ERROR);
		}
	}

	@Override
	public BaseResult logout() {
		try {
			obj.HAFS_Logout(fd);
			return BaseResult.ok();
		} catch (Exception e) {
			if (e instanceof HAFsException) {
				return BaseHAFSHandler.wrapErrorReturn(e, "logout");
			}
			return BaseResult.error(BaseStatusImp.SERVER_ERROR);
		}
	}

	@Override
	public BaseResult formatHA() {
		try {
			obj.HAFS_Format(fd, HAFsDef.HAFS_FORMAT_FAST);
			return BaseResult.ok();
		} catch (Exception e) {
			if (e instanceof HAFsException) {
				return BaseHAFSHandler.wrapErrorReturn(e, "formatHA");
			}
			return BaseResult.error(BaseStatusImp.SERVER_ERROR);
		}
	}

	@Override
	public BaseResult<HAFSSizeInfo, IBaseStatus> getHAFSInfo() {
		try {
			// Free and total size come from two separate queries, free first, and are copied into
			// a new HAFSSizeInfo.
			final long freeSize = obj.HAFS_GetFreeSize(fd);
			final long totalSize = obj.HAFS_GetTotalSize(fd);

			HAFSSizeInfo hafsSizeInfo = new HAFSSizeInfo();
			hafsSizeInfo.setFreeSize(freeSize);
			hafsSizeInfo.setTotalSize(totalSize);
			return BaseResult.okData(hafsSizeInfo);
		} catch (Exception e) {
			if (e instanceof HAFsException) {
				return BaseHAFSHandler.wrapErrorReturn(e, "getHAFSInfo");
			}
			return BaseResult.error(BaseStatusImp.SERVER_ERROR);
		}
	}

	@Override
	public BaseResult createFile(String path, String fileName) {
		try {
			String absolutePath = path + HAFS_SEPARATOR + fileName;
			// In a Java replacement string "\\\\" is one literal backslash, so every run of
			// backslashes shrinks to one: path "\a\" and name "b.txt" give "\a\\b.txt", then
			// "\a\b.txt".
			absolutePath = absolutePath.replaceAll("\\\\+", "\\\\");
			// The file is opened with the create-new flag and closed at once, so it is left with
			// no data written.
			HAFS_FILE_HANDLE hafsFileHandle = obj.HAFS_OpenFile(fd, absolutePath, HAFsDef.HAFS_FILE_CREATE_NEW);
			obj.HAFS_CloseFile(hafsFileHandle);
			return BaseResult.ok();
		} catch (Exception e) {
			if (e instanceof HAFsException) {
				return BaseHAFSHandler.wrapErrorReturn(e, "createFile", path, fileName);
			}
			return BaseResult.error(BaseStatusImp.SERVER_ERROR);
		}
	}

	@Override
	public BaseResult<Boolean, IBaseStatus> createAndWriteFile(String path, String fileName, byte[] data, boolean append) {
		try {
			String absolutePath = path + HAFS_SEPARATOR + fileName;
			absolutePath = absolutePath.replaceAll("\\\\+", "\\\\");
			// Same positioning and write sequence as writeFile, but the file is opened with the
			// create-new flag instead of read-write.
			final HAFS_FILE_HANDLE haFileHandle = obj.HAFS_OpenFile(fd, absolutePath, HAFsDef.HAFS_FILE_CREATE_NEW);

			try {
				if (append) {
					// Append moves to the end at offset 0; otherwise the file is cut to zero
					// length and the position reset to the start, so data replaces the old
					// contents.
					obj.HAFS_SetFilePos(haFileHandle, HAFsDef.HAFS_FILE_END, 0);
				} else {
					obj.HAFS_Truncate(haFileHandle, 0L);
					obj.HAFS_SetFilePos(haFileHandle, HAFsDef.HAFS_FILE_BEGIN, 0);
				}
				// A null data array throws NullPointerException before anything is written, giving
				// SERVER_ERROR. The handle is closed whether or not a call between open and close
				// throws.
				obj.HAFS_WriteFile(haFileHandle, data, data.length);
			} finally {
				obj.HAFS_CloseFile(haFileHandle);
			}
			return BaseResult.ok();
		} catch (Exception e) {
			if (e instanceof HAFsException) {
				// The data is hex-encoded so that the error context records exactly the bytes that
				// were meant to be written.
				return BaseHAFSHandler.wrapErrorReturn(e, "createAndWriteFile", path, fileName, HexStringUtils.toHexString(data), append);
			}
			return BaseResult.error(BaseStatusImp.SERVER_ERROR);
		}
	}

	@Override
	public BaseResult writeFile(String path, String fileName, byte[] data, boolean append) {
		try {
			String absolutePath = path + HAFS_SEPARATOR + fileName;
			absolutePath = absolutePath.replaceAll("\\\\+", "\\\\");
			// Opens an existing file read-write; the whole data array is then written at the
			// position chosen below.
			final HAFS_FILE_HANDLE haFileHandle = obj.HAFS_OpenFile(fd, absolutePath, HAFsDef.HAFS_FILE_READ_WRITE);

			try {
				if (append) {
					obj.HAFS_SetFilePos(haFileHandle, HAFsDef.HAFS_FILE_END, 0);
				} else {
					obj.HAFS_Truncate(haFileHandle, 0L);
					obj.HAFS_SetFilePos(haFileHandle, HAFsDef.HAFS_FILE_BEGIN, 0);
				}
				obj.HAFS_WriteFile(haFileHandle, data, data.length);
			} finally {
				obj.HAFS_CloseFile(haFileHandle);
			}
			return BaseResult.ok();
		} catch (Exception e) {
			if (e instanceof HAFsException) {
				return BaseHAFSHandler.wrapErrorReturn(e, "writeFile", path, fileName, HexStringUtils.toHexString(data), append);
			}
			return BaseResult.error(BaseStatusImp.SERVER_ERROR);
		}
	}

	@Override
	public BaseResult<byte[], IBaseStatus> readFile(String path, String fileName) {
		try {
			String absolutePath = path + HAFS_SEPARATOR + fileName;
			absolutePath = absolutePath.replaceAll("\\\\+", "\\\\");
			final HAFS_FILE_HANDLE hafsFileHandle = obj.HAFS_OpenFile(fd, absolutePath, HAFsDef.HAFS_FILE_READ_WRITE);

			final long lFileLen = obj.HAFS_GetFileLength(hafsFileHandle);
			// toIntExact throws ArithmeticException when the reported length is beyond int range,
			// and that case ends in SERVER_ERROR.
			final int iFileLen = Math.toIntExact(lFileLen);

			final byte[] bytes = new byte[iFileLen];
			// The buffer is sized to the reported length and the whole file is read in one call.
			obj.HAFS_ReadFile(hafsFileHandle, bytes, iFileLen);

			obj.HAFS_CloseFile(hafsFileHandle);
			return BaseResult.okData(bytes);
		} catch (Exception e) {
			System.out.println(e.getClass());
			if (e instanceof HAFsException) {
				return BaseHAFSHandler.wrapErrorReturn(e, "readFile", path, fileName);
			}
			return BaseResult.error(BaseStatusImp.SERVER_ERROR);
		}
	}

	@Override
	public BaseResult renameFile(String path, String oldName, String newName) {
		try {
			String absoluteOldPath = path + HAFS_SEPARATOR + oldName;
			// Both names are joined to the same path, so the old and new paths share one directory
			// prefix.
			String absoluteNewPath = path + HAFS_SEPARATOR + newName;
			absoluteOldPath = absoluteOldPath.replaceAll("\\\\+", "\\\\");
			absoluteNewPath = absoluteNewPath.replaceAll("\\\\+", "\\\\");

			obj.HAFS_RenameFile(fd, absoluteOldPath, absoluteNewPath);
			return BaseResult.ok();
		} catch (Exception e) {
			if (e instanceof HAFsException) {
				return BaseHAFSHandler.wrapErrorReturn(e, "renameFile", path, oldName, newName);
			}
			return BaseResult.error(BaseStatusImp.SERVER_ERROR);
		}
	}

	@Override
	public BaseResult deleteFile(String path, String fileName) {
		try {
			String absolutePath = path + HAFS_SEPARATOR + fileName;
			absolutePath = absolutePath.replaceAll("\\\\+", "\\\\");
			obj.HAFS_DeleteFile(fd, absolutePath);
			return BaseResult.ok();
		} catch (Exception e) {
			if (e instanceof HAFsException) {
				return BaseHAFSHandler.wrapErrorReturn(e, "deleteFile", path, fileName);
			}
			return BaseResult.error(BaseStatusImp.SERVER_ERROR);
		}
	}

	@Override
	public BaseResult createDir(String path) {
		try {
			obj.HAFS_CreateDir(fd, path);
			return BaseResult.ok();
		} catch (Exception e) {
			if (e instanceof HAFsException) {
				return BaseHAFSHandler.wrapErrorReturn(e, "createDir", path);
			}
			return BaseResult.error(BaseStatusImp.SERVER_ERROR);
		}
	}

	@Override
	public BaseResult deleteDir(String path, boolean deleteAll) {
		try {
			// deleteAll true selects the delete-all-files flag, false the directory-only flag.
			int tag = HAFsDef.HAFS_DELETE_ALL_FILES;
			if (!deleteAll) {
				tag = HAFsDef.HAFS_DELETE_DIR_ONLY;
			}

			obj.HAFS_DeleteDir(fd, path, tag);
			return BaseResult.ok();
		} catch (Exception e) {
			if (e instanceof HAFsException) {
				return BaseHAFSHandler.wrapErrorReturn(e, "deleteDir", path, deleteAll);
			}
			return BaseResult.error(BaseStatusImp.SERVER_ERROR);
		}
	}

	@Override
	public BaseResult<Map<String, String>, IBaseStatus> findFileMap(String filePath, boolean recursion) {
		try {
			// findMap fills this map in place; each key equals its value, so the map works as a
			// set of path entries.
			final Map<String, String> map = new HashMap<>();
			findMap(map, filePath, recursion);
			return BaseResult.okData(map);
		} catch (Exception e) {
			if (e instanceof HAFsException) {
				return BaseHAFSHandler.wrapErrorReturn(e, "findFileMap", filePath, recursion);
			}
			return BaseResult.error(BaseStatusImp.SERVER_ERROR);
		}

	}

	@Override
	public BaseResult<LoadNodeRsp, IBaseStatus> loadNode(String dirPath) {
		try {
			final Map<String, HAFSNode> fileNodeMap = new HashMap<>();
			// The root node takes dirPath both as its name and as its relative path and is keyed
			// by dirPath, while its descendants are keyed by the full names the find calls return.
			final HAFSNode rootNode = new HAFSNode(dirPath, true);
			fileNodeMap.put(dirPath, rootNode);
			rootNode.setRelativePath(dirPath);
			findNode(rootNode, fileNodeMap);

			LoadNodeRsp loadNodeRsp = new LoadNodeRsp();
			loadNodeRsp.setRootNode(rootNode);
			loadNodeRsp.setFileNodeMap(fileNodeMap);
			return BaseResult.okData(loadNodeRsp);
		} catch (Exception e) {
			if (e instanceof HAFsException) {
				return BaseHAFSHandler.wrapErrorReturn(e, "loadNode", dirPath);
			}
			return BaseResult.error(BaseStatusImp.SERVER_ERROR);
		}
	}

	@Override
	public BaseResult copyHostDirToHA(String strSrcDirName, String strDestDirName) {
		try {
			// The API method is looked up by name and by the parameter types int, String, String;
			// fd is boxed into Integer to match the int parameter, and the result is whatever
			// invokeMethod returns.
			final Class[] type = new Class[] {int.class, String.class, String.class};
			final Object[] args = new Object[] {fd, strSrcDirName,strDestDirName};
			return BaseHAFSHandler.invokeMethod(obj,"HAFS_CopyHostDirToHA", args, type);
		}catch (Exception e) {
			if (e instanceof HAFsException) {
				return BaseHAFSHandler.wrapErrorReturn(e, "copyHostDirToHA", strSrcDirName,strDestDirName);
			}
			return BaseResult.error(BaseStatusImp.SERVER_ERROR);
		}

	}

	@Override
	public BaseResult printNodeInfo() {
		return null;
	}

	@Override
	public BaseResult close() {
		// Only resets the field to 0; the API object receives no disconnect call here.
		fd = 0;
		return BaseResult.ok();
	}

	/**
	 * Lists one directory and, when recursion is true, its subdirectories, adding entries from
	 * each file path to map; a listing error does not reach findFileMap, which still returns ok.
	 */
	private void findMap(Map<String, String> map, String strDirname, boolean recursion) {

		String strFindName = null;
		HAFS_FIND_CLASS haFindClass = null;
		// Guarantees a trailing backslash before searching, e.g. "\docs" becomes "\docs\"; an
		// empty strDirname throws StringIndexOutOfBoundsException here.
		if ('\\' != strDirname.charAt(strDirname.length() - 1)) {
			strDirname += "\\";
		}

		HAFS_FIND_DATA haFindDataTmp = null;
		HAFS_FIND_HANDLE haFindHandleTmp = null;
		try {
			// The loop only ends by exception: the first pass calls FindFirstFile and keeps its
			// handle, later passes call FindNextFile on it, and the end of the listing arrives as
			// a HAFsException.
			while (true) {
				if (null == haFindHandleTmp) {
					haFindClass = obj.HAFS_FindFirstFile(fd, strDirname);
					haFindHandleTmp = haFindClass.getFindHandle();
					haFindDataTmp = haFindClass.getFindData();
				} else {
					haFindDataTmp = obj.HAFS_FindNextFile(haFindHandleTmp);
				}
				final String strFullFileName = haFindDataTmp.getStrFullFileName();

				// attribute bit 0x40000 marks a folder
				if (HAFsDef.HAFS_FILE_TYPE_DIR == (haFindDataTmp.getiFileAttributes() & HAFsDef.HAFS_FILE_TYPE_DIR)) {
					log.debug("Folder: " + strFullFileName);
					// The trailing backslash lets the recursive call search inside this folder.
					strFindName = strFullFileName + "\\";
					if (recursion) {
						findMap(map, strFindName, recursion);
					}
				} else {
					log.debug("File: " + strFullFileName);
					// Entries from index 1 onward go into the map; index 0 of the split path is
					// skipped.
					final List<String> paths = PathValidator.splitPath(strFullFileName);
					for(int i=1;i<paths.size();i++) {
						final String path = paths.get(i);
						map.put(path,path);
					}
				}
			}
		} catch (HAFsException e) {
			// these two reasons end the listing quietly
			if (HAFsErr.HAFS_FILE_NOT_FOUND_ERROR != e.getReason() && HAFsErr.HAFS_NO_MORE_ITEM != e.getReason()) {
				// Any other reason is printed and swallowed, so the map keeps what was collected
				// before the failure.
				System.out.println(e.getMessage());
			}
		}

		// If FindFirstFile itself threw, no handle exists and nothing is closed; otherwise the
		// handle is closed once the loop ends.
		if (null != haFindHandleTmp) {
			obj.HAFS_FindClose(haFindHandleTmp);
		}
	}

	/**
	 * 递归查找子节点，然后添加到parentNode 就可以了。
	 */
	private void findNode(HAFSNode parentNode, Map<String, HAFSNode> fileNodeMap) {
		String strFindName = null;
		HAFS_FIND_CLASS haFindClass = null;

		// Directory nodes store their relative path with a trailing backslash and file nodes store
		// the bare full name, so this search path works for the root and for every level below it.
		String strDirname = parentNode.getRelativePath();
		if ('\\' != strDirname.charAt(strDirname.length() - 1)) {
			strDirname += "\\";
		}

		HAFS_FIND_DATA haFindDataTmp = null;
		HAFS_FIND_HANDLE haFindHandleTmp = null;
		try {
			while (true) {
				if (null == haFindHandleTmp) {
					haFindClass = obj.HAFS_FindFirstFile(fd, strDirname);
					haFindHandleTmp = haFindClass.getFindHandle();
					haFindDataTmp = haFindClass.getFindData();
				} else {
					haFindDataTmp = obj.HAFS_FindNextFile(haFindHandleTmp);
				}
				final String strFullFileName = haFindDataTmp.getStrFullFileName();

				// attribute bit 0x40000 marks a folder
				if (HAFsDef.HAFS_FILE_TYPE_DIR == (haFindDataTmp.getiFileAttributes() & HAFsDef.HAFS_FILE_TYPE_DIR)) {
					log.debug("Folder: " + strFullFileName);
					strFindName = strFullFileName + "\\";
					// The node name is the text after the last backslash; with no backslash,
					// lastIndexOf returns -1 and the whole string is used.
					final int lastSlashIndex = strFullFileName.lastIndexOf("\\");
					final String name = strFullFileName.substring(lastSlashIndex + 1);
					final HAFSNode dirNode = new HAFSNode(name, true);
					dirNode.setRelativePath(strFindName);
					parentNode.addChild(dirNode);
					// The map key is the full name without a trailing backslash, while the node's
					// relative path has one.
					fileNodeMap.put(strFullFileName, dirNode);

					// Depth-first: the subtree is read completely, with its own find handle,
					// before this level's FindNextFile resumes.
					findNode(dirNode, fileNodeMap);
				} else {
					log.debug("File: " + strFullFileName);
					final int lastSlashIndex = strFullFileName.lastIndexOf("\\");
					final String name = strFullFileName.substring(lastSlashIndex + 1);
					final HAFSNode fileTypeNode = new HAFSNode(name, false);
					fileTypeNode.setRelativePath(strFullFileName);
					parentNode.addChild(fileTypeNode);
					fileNodeMap.put(strFullFileName, fileTypeNode);
				}
			}
		} catch (HAFsException e) {
			// these two reasons end the listing quietly
			if (HAFsErr.HAFS_FILE_NOT_FOUND_ERROR != e.getReason() && HAFsErr.HAFS_NO_MORE_ITEM != e.getReason()) {
				// The error is logged and swallowed, so the parent keeps the children already
				// added and loadNode still returns ok.
				log.error("findNode error: parent: {},  path: {}", parentNode.getName(), parentNode.getRelativePath());
			}
		}

		if (null != haFindHandleTmp) {
			obj.HAFS_FindClose(haFindHandleTmp);
		}
	}

}
