/*
 * Specializes PathChooser for editing a class path. One instance is kept on the application object
 * and created on first use. Only directories and .jar, .zip and .class files are listed, each file
 * type with its own icon. A proposed .class path is mapped through
 * OptItUtil.pathDirectoryForJavaFile before it becomes an entry. setClassPath and classPath are
 * thin wrappers over the superclass path.
 */
package intuitive.optit;

import netscape.application.Application;
import netscape.application.Bitmap;
import netscape.application.Image;

public class ClassPathChooser extends PathChooser {

    Bitmap              zipImage;
    Bitmap              jarImage;
    Bitmap              classImage;

	/*
	** Methods
	*/
	public static ClassPathChooser sharedInstance() {

        // The chooser is stored in OptIt's sharedPathChooser field and built lazily, so every
        // caller after the first gets the same object.
        OptIt optit = (OptIt)Application.application();

		if(optit.sharedPathChooser == null) {
            optit.sharedPathChooser = new ClassPathChooser();
        }

        return optit.sharedPathChooser;
	}

	protected String windowTitle() {
		return "Class path chooser";
	}

	protected String pathDisplayTitle() {
		return "Class path";
	}

    protected String pathForProposedPath(String proposedPath) {

        String path = proposedPath;

		String ext = OptItUtil.extension(path);

		// The extension test ignores case, so both Foo.CLASS and Foo.class are rewritten; any
		// other path, or one with no extension, is returned unchanged.
		if (ext != null && ext.length() > 0 && ext.toUpperCase().equals("CLASS")) {
			path = OptItUtil.pathDirectoryForJavaFile(path);
		}

        return path;
    }

    public void setupUI() {
        // setup images
        zipImage = OptIt.loadBitmap("zip");
        jarImage = OptIt.loadBitmap("jar");
        classImage = OptIt.loadBitmap("class");

        // The three icon fields are assigned before the superclass builds its interface.
        super.setupUI();
    }

	public void setClassPath(String cp) {
		setPath(cp);
	}

	public  String classPath() {
		return path();
	}

	public boolean shouldDisplayFile(String path) {
		// Directories are always listed so they can be browsed. Plain files pass only with a JAR,
		// ZIP or CLASS extension in any case.
		if (Native.pathIsDirectory(path)) {
			return true;
		}

		String ext = OptItUtil.extension(path);

		if (ext != null && ext.length() > 0) {
			ext = ext.toUpperCase();

			if (ext.equals("JAR") || ext.equals("ZIP") || ext.equals("CLASS")) {
				return true;
			}
        }

		return false;
	}

	public Image imageForFile(String file, boolean isOpen) {
		// Directories get no image, and so does any file whose extension matches none of the
		// three.
		if (Native.pathIsDirectory(file)) {
			return null;
		}

		String ext = OptItUtil.extension(file);

		if (ext != null && ext.length() > 0) {
			ext = ext.toUpperCase();

			if (ext.equals("JAR")) {
				return jarImage;
			} else if (ext.equals("ZIP")) {
                return zipImage;
            } else if (ext.equals("CLASS")) {
				return classImage;
			}
		}

		return null;
	}
}
