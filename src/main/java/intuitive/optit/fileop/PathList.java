/*
 * Holds a path list split on the first character of the separator string and rejoins it on that
 * character in toString. An entry is appended only when no equal entry is present.
 */
package intuitive.optit.fileop;

import intuitive.optit.OptItUtil;

import netscape.util.Vector;

public class PathList {
    Vector paths;
    String separator;


public PathList(String aPathToSplit,String aSeparator) {
    separator = aSeparator;
    paths = OptItUtil.componentsSeparatedBy(aPathToSplit,separator.charAt(0));
    }


public String toString() {
    return OptItUtil.componentsUnionBy(paths,separator.charAt(0));
    }


public void appendPathIfAbsent(String aPath) {
    if (paths.indexOf(aPath)==-1)
	paths.addElement(aPath);
    }
}
