/*
 * Supplies the row count and row strings shown by a ListDisplay.
 */
package intuitive.optit;

public interface ListDisplayDataSource
{
	
int stringCount(ListDisplay source);

String stringAtIndex(ListDisplay source, int row);
	
} //ListDisplayDataSource
