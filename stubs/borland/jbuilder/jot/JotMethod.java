// Stand-in for JBuilder 2's class browsing API (borland.jbuilder.jot), plain: classes are
// read with reflection from a class path. JotMethod: a method of a class.
package borland.jbuilder.jot;

import java.lang.reflect.Method;

public class JotMethod {
    JotPackages packages;
    Method method;

    JotMethod(JotPackages packages, Method method) {
        this.packages = packages;
        this.method = method;
    }

    public int getModifiers() {
        return method.getModifiers();
    }

    public JotClass getReturnType() {
        return packages.of(method.getReturnType());
    }

    public JotClass[] getParameterTypes() {
        Class<?>[] types = method.getParameterTypes();
        JotClass[] result = new JotClass[types.length];
        for (int i = 0; i < types.length; i++)
            result[i] = packages.of(types[i]);
        return result;
    }
}
