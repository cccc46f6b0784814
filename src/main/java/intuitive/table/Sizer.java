/*
 * Reports the width and height required to display a given object.
 */
package intuitive.table;

public interface Sizer {
	int requiredWidthToDisplayObject(Object obj);
	int requiredHeightToDisplayObject(Object obj);
	}
