/*
 * Gives a tree node's label: ALL_DRIVES for the browser root, a Volume's string, or a path's last
 * component.
 */
package intuitive.optit;

class DirectoryRenderer extends StringRenderer {
    public String stringForObject(Object object) {
        if (object instanceof DirectoryBrowser)
            return DirectoryBrowser.ALL_DRIVES;
        if (object instanceof Volume)
            return object.toString();
        else {
            String path = (String)object;
            return OptItUtil.lastPathComponent(path);
        }
    }
}
