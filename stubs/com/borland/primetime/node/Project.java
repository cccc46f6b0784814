// Stand-in for JBuilder 3.5's OpenTools API, plain: com.borland.primetime.node.Project.
package com.borland.primetime.node;

public class Project extends Node {
    public String getProperty(String key, String defaultValue) {
        String value = properties.get(key);
        return value == null ? defaultValue : value;
    }

    /** Host: the project's properties dialog. */
    public void setProperty(String key, String value) {
        properties.put(key, value);
    }
}
