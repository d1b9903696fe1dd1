/*
 * Export result that pairs a string-to-string map of signing certificates with a list of file
 * nodes. Both fields are package-private and are stored by reference, without copying.
 */
package org.welravio.bean.rsp;

import java.util.List;
import java.util.Map;

public class ExportRsp {

	Map<String, String> signCertMap;
	List<FileNodeRsp> fileNode;

	public ExportRsp() {
	}

	public ExportRsp(Map<String, String> signCertMap, List<FileNodeRsp> fileNode) {
		this.signCertMap = signCertMap;
		this.fileNode = fileNode;
	}

	public List<FileNodeRsp> getFileNode() {
		return fileNode;
	}

	public void setFileNode(List<FileNodeRsp> fileNode) {
		this.fileNode = fileNode;
	}

	public Map<String, String> getSignCertMap() {
		return signCertMap;
	}

	public void setSignCertMap(Map<String, String> signCertMap) {
		this.signCertMap = signCertMap;
	}
}
