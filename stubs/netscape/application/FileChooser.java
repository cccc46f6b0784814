// Stand-in for Netscape IFC's netscape.application.FileChooser, written on java.awt.
package netscape.application;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.io.FilenameFilter;

/**
 * A java.awt.FileDialog: type 0 opens a file, 1 saves one. After showModally, directory() (with
 * its trailing separator, as AWT gives it) and file() name the choice; both are null when the
 * dialog was cancelled. A file like "*.ois" also filters the list where the platform allows it.
 */
public class FileChooser {
    private final RootView rootView;
    private final String title;
    private final int type;
    private String directory;
    private String file;

    public FileChooser(RootView rootView, String title, int type) {
        this.rootView = rootView;
        this.title = title;
        this.type = type;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public String directory() {
        return directory;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String file() {
        return file;
    }

    public void showModally() {
        Frame owner = AWTCompatibility.awtFrameForRootView(rootView);
        Frame ownFrame = null;

        if (owner == null) {
            owner = ownFrame = new Frame(title);
        }
        FileDialog dialog = new FileDialog(owner, title, type == 1 ? FileDialog.SAVE : FileDialog.LOAD);
        if (directory != null) {
            dialog.setDirectory(directory);
        }
        if (file != null) {
            dialog.setFile(file);
            if (file.startsWith("*.")) {
                final String suffix = file.substring(1).toLowerCase();
                dialog.setFilenameFilter(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return name.toLowerCase().endsWith(suffix) || new File(dir, name).isDirectory();
                    }
                });
            }
        }
        dialog.setVisible(true);

        file = dialog.getFile();
        directory = file == null ? null : dialog.getDirectory();
        dialog.dispose();
        if (ownFrame != null) {
            ownFrame.dispose();
        }
    }
}
