/*
 * Declares one callback, willProcessEvent, that receives an Event.
 */
package intuitive.optit;

import netscape.application.Event;

public interface EventObserver {
    public void willProcessEvent(Event event);
}
