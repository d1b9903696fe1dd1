/*
 * Contract for turning input files into a list of InputFileReq entries.
 */
package org.welravio.bean.req;

import java.util.List;

/**
 * 将files按要求加工成所需数据格式
 */
public interface IFilesInputReq {
	List<InputFileReq> formatFileList();
}
