// Stand-in for Netscape IFC's netscape.util.ClassInfo, filled by Codable.describeClassInfo.
package netscape.util;

import java.util.ArrayList;

/**
 * Collects the class names and versions an object declares. Superclasses are added first, so
 * the last name is the object's own class, the one the Unarchiver instantiates. Field types are
 * not kept: every value in the archive carries its own type.
 */
public class ClassInfo {
    ArrayList<String> names = new ArrayList<String>();
    ArrayList<Integer> versions = new ArrayList<Integer>();

    ClassInfo() {
    }

    public void addClass(String className, int version) {
        names.add(className);
        versions.add(version);
    }

    public void addField(String fieldName, byte fieldType) {
    }
}
