/*
 * Source-path variant of PathChooser that lists only directories and files with a "java" extension
 * (in any case) and marks those files with a java icon. When such a file is proposed, it is
 * replaced by the directory that pathDirectoryForJavaFile derives from it. One instance is kept
 * per application on the OptIt object and created on first request.
 */
package intuitive.optit;

import netscape.application.Application;
import netscape.application.Bitmap;
import netscape.application.Image;

public class SourcePathChooser extends PathChooser {

    Bitmap javaImage;

    public static SourcePathChooser sharedInstance() {
	OptIt app = ((OptIt)Application.application());
	if (app.sharedSourcePathChooser == null) {
	    app.sharedSourcePathChooser = new SourcePathChooser();
	}
	return app.sharedSourcePathChooser;
    }
    protected String windowTitle() {
	return "Source path chooser";
    }
    protected String pathDisplayTitle() {
	return "Source path";
    }
    /**
     * Other paths, and paths with no extension, pass unchanged.
     */
    protected String pathForProposedPath(String proposedPath) {
	String extension;
	extension = OptItUtil.extension(proposedPath);
	if (extension != null && extension.length() > 0) {
	   if (extension.toUpperCase().equals("JAVA"))  {
		proposedPath = OptItUtil.pathDirectoryForJavaFile(proposedPath);
	    }
	}
	return proposedPath;
    }

    /**
     * The icon is loaded before the superclass setup runs.
     */
    public void setupUI() {
	javaImage = OptIt.loadBitmap("java");
	super.setupUI();
    }
    public void setSourcePath(String path) {
	setPath(path);
    }
    public  String sourcePath() {
	return path();
    }
    public boolean shouldDisplayFile(String file) {
	if (Native.pathIsDirectory(file))
	    return true;
	String extension;
	extension = OptItUtil.extension(file);
	if (extension != null && extension.length() > 0 &&
	    extension.toUpperCase().equals("JAVA")) {
		return true;
	}
	return false;
    }
    /**
     * Directories and non-Java files get no image.
     */
    public Image  imageForFile(String file, boolean isOpen) {
	if (Native.pathIsDirectory(file)) {
	    return null;
	}
	String extension;
	extension = OptItUtil.extension(file);
	if (extension != null && extension.length() > 0) {
	   if (extension.toUpperCase().equals("JAVA")) 
		return javaImage;
	}
	return null;
    }
}
