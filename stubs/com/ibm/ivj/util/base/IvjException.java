// Stand-in for VisualAge for Java's tool API (com.ibm.ivj.util.base), plain: IvjException.
package com.ibm.ivj.util.base;

public class IvjException extends Exception {
    public IvjException(String message) {
        super(message);
    }
}
