// Stand-in for VisualAge for Java's tool API (com.ibm.ivj.util.base), plain: ToolData, a named value that a
// tool keeps in the workspace.
package com.ibm.ivj.util.base;

public class ToolData {
    String key;
    Object data;

    public ToolData(String key, Object data) {
        this.key = key;
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
