package intuitive.table;

/**
 * FindPanel takes the focused view of the current document window as the target. freshStart asks
 * for a search from the beginning after a failed one.
 */
public interface FindTarget {

	// Return true if the target is ready to be searched.
	boolean findTargetReady();

	// Do a search.
	// Return true if it finds the pattern and sets the contents of the
	// target view accordingly (to show a representation included the
	// match). Else, return false.
	boolean findPattern(String pattern, boolean ignoreCase, boolean forward, boolean freshStart);
	
	}
