// Stand-in for JBuilder 3.5's OpenTools API, plain: com.borland.primetime.ide.MessageView: the messages,
// printed on standard output as "[tab] text".
package com.borland.primetime.ide;

public class MessageView {
    public void addMessage(MessageCategory category, Message message) {
        System.out.println("[" + category + "] " + message);
    }

    public void clearMessages(MessageCategory category) {
    }
}
