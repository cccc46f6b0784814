/*
 * Decides which paths DirectoryBrowser lists and which icon each path gets.
 */
package intuitive.optit;

import netscape.application.Image;

public interface DirectoryBrowserFilter {
    boolean shouldDisplayFile(String path);
    Image imageForFile(String path, boolean isSelected);
}
