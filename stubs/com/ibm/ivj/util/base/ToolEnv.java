// Stand-in for VisualAge for Java's tool API (com.ibm.ivj.util.base), plain: ToolEnv, a tool's way to its
// workspace.
package com.ibm.ivj.util.base;

public class ToolEnv {
    public static Workspace connectToWorkspace() {
        return new Workspace();
    }
}
