// Stand-in for JBuilder 3.5's OpenTools API, plain: com.borland.jbuilder.paths.PathSet, the paths of a
// project (its output directory first on its full class path) or of a JDK (its home).
package com.borland.jbuilder.paths;

import com.borland.primetime.vfs.Url;

public class PathSet {
    Url home;
    Url out;
    Url[] classPath;
    Url[] sourcePath;
    PathSet jdk;

    public PathSet(Url home, Url out, Url[] classPath, Url[] sourcePath, PathSet jdk) {
        this.home = home;
        this.out = out;
        this.classPath = classPath;
        this.sourcePath = sourcePath;
        this.jdk = jdk;
    }

    public PathSet getJDKPathSet() {
        return jdk;
    }

    public Url getHomePath() {
        return home;
    }

    public Url getOutPath() {
        return out;
    }

    public Url[] getFullClassPath() {
        Url[] full = new Url[classPath.length + 1];
        full[0] = out;
        System.arraycopy(classPath, 0, full, 1, classPath.length);
        return full;
    }

    public Url[] getSourcePath() {
        return sourcePath;
    }
}
