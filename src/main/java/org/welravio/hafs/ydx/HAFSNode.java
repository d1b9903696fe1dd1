/*
 * One node of an in-memory file tree: a directory holds children keyed by name, a file holds its
 * bytes in data, and relativePath is stored as given, with no checks tying these together.
 */
package org.welravio.hafs.ydx;

import java.util.HashMap;
import java.util.Map;

public class HAFSNode {
    private String name;
    private boolean isDirectory;
    private byte[] data;
    private String relativePath;
    /**
     * Keys are the child's name when addChild ran, so a later setName on the child does not move
     * its entry. Adding a second child with the same name replaces the first.
     */
    private Map<String, HAFSNode> children = new HashMap<>();

    public HAFSNode() {
    }

    public HAFSNode(String name, boolean isDirectory) {
        this.name = name;
        this.isDirectory = isDirectory;
    }

    public void addChild(HAFSNode node) {
        children.put(node.name, node);
    }

    public void removeChild(String nodeName) {
        this.children.remove(nodeName);
    }

    public boolean isDirectory() {
        return isDirectory;
    }

    /**
     * The live map is returned, so changes made through it change this node's children.
     */
    public Map<String, HAFSNode> getChildren() {
        return children;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDirectory(boolean directory) {
        isDirectory = directory;
    }

    public void setChildren(Map<String, HAFSNode> children) {
        this.children = children;
    }
}
