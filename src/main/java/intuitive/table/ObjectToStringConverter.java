/*
 * Converts any object into a string; implementations choose the format.
 */
package intuitive.table;

public interface ObjectToStringConverter {
	String objectToString(Object obj);
	}
