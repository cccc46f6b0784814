package intuitive.optit;

import intuitive.msg.Message;

import netscape.application.Event;
import netscape.application.EventProcessor;

/** Received from a SpyListener or sent by a view to itself or another.
*/
public class SpyEvent extends Event {
	/** The message passed to the SpyEvent. */
	Message message;
	
	/** The type associated to SpyEvent. The getType() method returns this.
	Exactly the same way a MouseEvent has a type such as MOUSE_DOWN.
	*/
	public static final int SPY_EVENT_TYPE = (int)0xFAFA;
	
	/** Constructs a new SpyEvent that sends the given message to the given destination.
	The event occurrence time is the time of construction with System.currentTimeMillis(). */
	public SpyEvent(Message message, EventProcessor destination) {
		// Occurrence time is construction time. Setting the processor makes the event loop deliver
		// it to the destination.
		super(System.currentTimeMillis());
		setProcessor(destination);
		// Processors tell spy events apart from other events by this type.
		setType(SPY_EVENT_TYPE);
		this.message = message;
	}
	
	/** Returns the message passed to the SpyEvent. */
	public Message message() {
		return message;
	}
}
