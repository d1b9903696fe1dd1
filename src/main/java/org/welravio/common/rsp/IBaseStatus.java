/*
 * Error status contract; codeMap is an implicitly static, shared registry keyed by error code.
 */
package org.welravio.common.rsp;

import java.util.HashMap;
import java.util.Map;

public interface IBaseStatus {

	Map<String, IBaseStatus> codeMap = new HashMap<>();

	String getErrorType();

	String getErrorMessage();

	String getErrorCode();

	String getUserTip();
}
