// Stand-in for JBuilder 3.5's OpenTools API, plain: com.borland.primetime.ide.Message, a line of the
// message view.
package com.borland.primetime.ide;

public class Message {
    String text;

    public Message(String text) {
        this.text = text;
    }

    public String toString() {
        return text;
    }
}
