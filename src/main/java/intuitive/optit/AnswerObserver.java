/*
 * Lets an object choose, for each incoming Message, whether the answer is ignored, returned with
 * the observer removed, or added to the event queue.
 */
package intuitive.optit;

import intuitive.msg.Message;

public interface AnswerObserver {
final static public int IGNORE_ANSWER = 0;
final static public int REMOVE_OBSERVER_AND_RETURN_ANSWER = 1;
final static public int ADD_ANSWER_INTO_EVENT_QUEUE = 2;

/**
 * Return one of the above constants!
 */
public int actionForAnswer(Message msg);


}
