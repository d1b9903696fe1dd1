/*
 * Pairs the root of an HAFSNode tree with a separate map of nodes keyed by string, so callers can
 * walk the tree or look nodes up directly; neither field is checked.
 */
package org.welravio.hafs.ydx;

import java.util.Map;

public class LoadNodeRsp {
    private HAFSNode rootNode;
    private Map<String, HAFSNode> fileNodeMap;

    public HAFSNode getRootNode() {
        return rootNode;
    }

    public void setRootNode(HAFSNode rootNode) {
        this.rootNode = rootNode;
    }

    public Map<String, HAFSNode> getFileNodeMap() {
        return fileNodeMap;
    }

    public void setFileNodeMap(Map<String, HAFSNode> fileNodeMap) {
        this.fileNodeMap = fileNodeMap;
    }
}
