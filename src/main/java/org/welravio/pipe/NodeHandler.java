package org.welravio.pipe;

import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;

/**
 * 节点处理接口
 */
public interface NodeHandler {
    // 处理节点逻辑
    public BaseResult<PipeData, IBaseStatus> handle(PipeData node);
}
