/*
 * Callback run on an open file handle, returning a BaseResult that carries its data or status.
 */
package org.welravio.hafs.ydx.file;

import com.sun.jna.ptr.PointerByReference;

import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;

@FunctionalInterface
public interface FileOperation<T> {
    BaseResult<T, IBaseStatus> execute(PointerByReference phFile);
}
