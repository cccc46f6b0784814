/*
 * Wraps a Message in an event time-stamped with the current time. The event is bound to a given
 * EventProcessor and tagged with CMD_EVENT_TYPE so it can be recognized.
 */
package intuitive.remote;

import intuitive.msg.Message;

import netscape.application.Event;
import netscape.application.EventProcessor;

public class CommandEvent extends Event {

    Message message;

    public static final int CMD_EVENT_TYPE = 180150001;

    public CommandEvent(Message msg, EventProcessor processor) {
        super(System.currentTimeMillis());
        setProcessor(processor);
        setType(CMD_EVENT_TYPE);
        message = msg;
    }

    public Message message() {
        return message;
    }

}
