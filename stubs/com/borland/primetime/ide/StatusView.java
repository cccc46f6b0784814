// Stand-in for JBuilder 3.5's OpenTools API, plain: com.borland.primetime.ide.StatusView, the status line
// of a browser (its last hint).
package com.borland.primetime.ide;

public class StatusView {
    String hint;

    public void setHintText(String text, boolean important) {
        hint = text;
    }
}
