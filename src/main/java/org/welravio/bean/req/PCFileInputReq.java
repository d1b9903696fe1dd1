/*
 * Recursively collects every regular file under a root directory into InputFileReq entries that
 * carry the file bytes, the file name and a backslash-separated directory relative to the root.
 */
package org.welravio.bean.req;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class PCFileInputReq implements IFilesInputReq {
	private String rootPathStr;

	public PCFileInputReq(String rootPathStr) {
		this.rootPathStr = rootPathStr;
	}

	@Override
	public List<InputFileReq> formatFileList() {
		List<InputFileReq> list = new ArrayList<>();
		Path rootPath = Paths.get(rootPathStr);
        try (Stream<Path> walk = Files.walk(rootPath)) {
            walk.filter(Files::isRegularFile).forEach(file -> {
				try {
					byte[] data = Files.readAllBytes(file);
					// 获取相对路径
					Path relative = rootPath.relativize(file.getParent());
					// 替换斜杠  path是windows路径
					String dirPath = relative.toString().replace("/", "\\");
					// Forces a leading backslash. A file in subdirectory a/b gets \a\b, and a file
					// directly in the root, whose relative path is empty, gets just \.
					if(dirPath.indexOf("\\") != 0) {
						dirPath = "\\" + dirPath;
					};
					InputFileReq req = new InputFileReq();
					req.setDirPath(dirPath);
					req.setFileName(file.getFileName().toString());
					req.setData(data);
					list.add(req);
				} catch (IOException e) {
					e.printStackTrace();
				}
			});
        } catch (IOException e) {
            e.printStackTrace();
        }

		return list;
	}
}
