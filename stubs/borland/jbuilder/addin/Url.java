// Stand-in for JBuilder 2's add-in API (also hosting JDeveloper add-ins): a plain
// borland.jbuilder.addin.Url: the location of a project file.
package borland.jbuilder.addin;

public class Url {
    String filename;

    public Url(String filename) {
        this.filename = filename;
    }

    public String getFilename() {
        return filename;
    }
}
