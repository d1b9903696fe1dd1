/*
 * Runs NodeHandler steps in the order they were added and stops at the first failing result, which
 * is logged and returned. With no handlers it returns a success that wraps the input.
 */
package org.welravio.pipe;

import java.util.ArrayList;
import java.util.List;

import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodePipeline {
    Logger log = LoggerFactory.getLogger(NodePipeline.class);

    private final List<NodeHandler> handlers = new ArrayList<>();

    public NodePipeline() {
    }

    // 添加处理器
    public NodePipeline addHandler(NodeHandler handler) {
        handlers.add(handler);
        return this;
    }

    // 执行处理器链
    public BaseResult<PipeData, IBaseStatus> execute(PipeData inbound) {
        BaseResult<PipeData, IBaseStatus> result = BaseResult.okData(inbound);
        for (NodeHandler handler : handlers) {
            // Each handler gets the original inbound object, not the previous result's data. On
            // success only the last handler's result is returned.
            result = handler.handle(inbound);
            if(!result.getResult()){
                log.error("handler run error: handler: {}, error: {} \n pipeNode: {}",handler.getClass(), result.getStatus(), inbound.getNode());
                return result;
            }
        }
        return result;
    }
}
