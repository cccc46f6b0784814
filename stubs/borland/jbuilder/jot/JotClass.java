// Stand-in for JBuilder 2's class browsing API (borland.jbuilder.jot), plain: classes are
// read with reflection from a class path. JotClass: a class (or "void", or an array type).
package borland.jbuilder.jot;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class JotClass {
    JotPackages packages;
    Class<?> type;

    JotClass(JotPackages packages, Class<?> type) {
        this.packages = packages;
        this.type = type;
    }

    public String getName() {
        return type.getName();
    }

    public int getModifiers() {
        return type.getModifiers();
    }

    public JotMethod[] getMethods(String name) {
        List<JotMethod> found = new ArrayList<JotMethod>();
        for (Method m : type.getDeclaredMethods())
            if (m.getName().equals(name))
                found.add(new JotMethod(packages, m));
        return found.toArray(new JotMethod[0]);
    }

    public boolean isArray() {
        return type.isArray();
    }

    public JotClass getComponentType() {
        return type.isArray() ? packages.of(type.getComponentType()) : null;
    }

    public String toString() {
        return getName();
    }
}
