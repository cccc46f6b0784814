// Stand-in for JBuilder 3's add-in API: a plain
// com.borland.jbuilder.addin.VersionedAddin, with the members the plug-ins implement.
package com.borland.jbuilder.addin;

public interface VersionedAddin {
    String version();

    void startup(IdeEnvironment env);
}
