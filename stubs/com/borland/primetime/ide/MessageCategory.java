// Stand-in for JBuilder 3.5's OpenTools API, plain: com.borland.primetime.ide.MessageCategory, a tab of
// the message view.
package com.borland.primetime.ide;

import javax.swing.Icon;

public class MessageCategory {
    String title;
    String description;
    Icon icon;

    public MessageCategory(String title, String description, Icon icon) {
        this.title = title;
        this.description = description;
        this.icon = icon;
    }

    public String toString() {
        return title;
    }
}
