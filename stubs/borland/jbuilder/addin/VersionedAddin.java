// Stand-in for JBuilder 2's add-in API (also hosting JDeveloper add-ins): a plain
// borland.jbuilder.addin.VersionedAddin, with the members the plug-ins implement.
package borland.jbuilder.addin;

public interface VersionedAddin {
    String version();

    void startup(IdeEnvironment env);
}
