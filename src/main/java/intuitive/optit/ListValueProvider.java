/*
 * Makes each string ListEditor adds, from the selected string or an empty one.
 */
package intuitive.optit;

public interface ListValueProvider
{
	public String createNewValue(String baseValue);
} //ListValueProvider
