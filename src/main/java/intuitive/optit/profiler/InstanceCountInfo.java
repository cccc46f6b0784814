/*
 * Accumulates allocation and free counts and sizes for one class and derives the live instance
 * count and size from them. mark() records the current values so the "since mark" figures measure
 * change from that point, and the two order methods compare two entries by one of the sort
 * constants.
 */
package intuitive.optit.profiler;

public class InstanceCountInfo 
{
	String className;
	String printableClassName;	// means /--> .
	
	int allocCount;
	int allocSize;
	int freeCount;
	int freeSize;
	
	// this values are set via mark()
	int instanceCountMark;
	int instanceSizeMark;
	int instanceFreedMark;

	// this is for the checkboxes
	boolean checked = true;
	public static final int INSTANCE_COUNT_SORT =0;
	public static final int NAME_SORT =1;
	public static final int INSTANCE_COUNT_DIFFERENCE_SORT =2;
	public static final int INSTANCE_COUNT_RELATIVE_DIFFERENCE_SORT =3;
	public static final int SIZE_SORT =4;
	public static final int SIZE_DIFF_SORT =5;
	public static final int SIZE_RELATIVE_DIFF_SORT =6;
	public static final int FREED_COUNT_SORT =7;
	public static final int FREED_COUNT_DIFF_SORT =8;
	public static final int FREED_COUNT_RELATIVE_DIFF_SORT =9;

	/**
	 * All counters start at zero while the marks come from the caller, so e.g. a count mark of 10
	 * makes instanceCountSinceMark read -10 until allocations are added.
	 */
	public InstanceCountInfo(String name_, int instanceCountMark_, int instanceSizeMark_, int instanceFreedMark_)
	{
		className = name_;		
		freeSize = freeCount = allocSize = allocCount = 0;
		instanceCountMark = instanceCountMark_;
		instanceSizeMark = instanceSizeMark_;	
		instanceFreedMark = instanceFreedMark_;	
	}
	public String printableClassName(String name_)
	{
	int i, count;
	// Converts slash-separated names to dotted form, e.g. "java/lang/String" becomes
	// "java.lang.String"; this form with a parameter does not touch the cached field.
	StringBuffer cName = new StringBuffer(name_);		
		count = cName.length();
		for (i=0 ; i < count ; i++)
			if (cName.charAt(i) == '/') cName.setCharAt(i, '.');
		return cName.toString();
	}
	public void addAllocCount(int nb) { allocCount+= nb; }
	public void addAllocSize(int size) { allocSize+= size; }
	public void addFreeCount(int nb) { freeCount+= nb; }
	public void addFreeSize(int size) { freeSize+= size; }	
	/**
	 * Live instances are allocations minus frees, e.g. 12 allocated and 5 freed gives 7.
	 */
	public int instanceCount() { 	return allocCount-freeCount; }	
		
	public int freedCount() 
	{ 	return freeCount;	}	
	
	public int freedCountSinceLastMark() 
	{ 	return freedCount()-instanceFreedMark; }	
	
	public int instanceCountSinceMark() { return instanceCount()-instanceCountMark; }
	
	public int instanceCountMark() { return instanceCountMark; }
	
	public int instancesSize() { return allocSize-freeSize; }
	
	public int instancesSizeSinceMark() { return instancesSize()-instanceSizeMark; }

	public String name() { return className; }
	
	public String printableClassName()
	{
		// Computed from the class name on first request and cached in the field for later calls.
		if (printableClassName == null) {
			printableClassName = this.printableClassName(name());
		}
		return printableClassName;
	}
	/**
	 * Right after mark every "since mark" figure reads zero; e.g. 7 live at the mark and 9 later
	 * gives 2.
	 */
	public void mark()
	{
		instanceCountMark = instanceCount();
		instanceSizeMark = instancesSize();	
		instanceFreedMark = freedCount();
	}
	// strict order.
	public boolean orderSmallerThan(InstanceCountInfo other, int order)
	{
		// Returns true only when this entry is strictly greater on the chosen figure, or for
		// NAME_SORT when its name comes strictly first. The DIFF orders compare absolute changes
		// since the mark while the RELATIVE_DIFF orders compare signed changes, so -8 ranks above
		// +3 in SIZE_DIFF_SORT but not in SIZE_RELATIVE_DIFF_SORT. Unknown orders give false.
		switch (order)
		{
			case INSTANCE_COUNT_SORT:
				if (this.instanceCount() <= other.instanceCount()) return false;
				return true;
			case NAME_SORT:
				if (this.name().compareTo(other.name()) >= 0) return false;
				return true;
			case INSTANCE_COUNT_DIFFERENCE_SORT:
				if (Math.abs(instanceCountSinceMark()) <= Math.abs(other.instanceCountSinceMark())) return false;
				return true;
			case INSTANCE_COUNT_RELATIVE_DIFFERENCE_SORT:
				if (this.instanceCountSinceMark() <= other.instanceCountSinceMark()) return false;
				return true;
			case SIZE_SORT:
				if (instancesSize() <= other.instancesSize()) return false;
				return true;
			case SIZE_DIFF_SORT:
				if (Math.abs(instancesSizeSinceMark()) <= Math.abs(other.instancesSizeSinceMark())) return false;
				return true;
			case SIZE_RELATIVE_DIFF_SORT:
				if (instancesSizeSinceMark() <= other.instancesSizeSinceMark()) return false;
				return true;	
			case FREED_COUNT_SORT:
				if (freedCount() <= other.freedCount()) return false;
				return true;
			case FREED_COUNT_DIFF_SORT:
				if (Math.abs(freedCountSinceLastMark()) <= Math.abs(other.freedCountSinceLastMark())) return false;
				return true;
			case FREED_COUNT_RELATIVE_DIFF_SORT:
				if (freedCountSinceLastMark() <= other.freedCountSinceLastMark()) return false;
				return true;	
			default:
				return false;
		}
	}
	public boolean orderEquals(InstanceCountInfo other, int order)
	{
		// The two difference variants of each figure share one test on the signed change since the
		// mark; unknown orders report not equal.
		switch (order)
		{
			case INSTANCE_COUNT_SORT:
				if (this.instanceCount() != other.instanceCount()) return false;
				return true;
			case NAME_SORT:
				return this.name().equals(other.name());
			case INSTANCE_COUNT_DIFFERENCE_SORT:
				if (instanceCountSinceMark() != other.instanceCountSinceMark()) return false;
				return true;
			case INSTANCE_COUNT_RELATIVE_DIFFERENCE_SORT:
				if (instanceCountSinceMark() != other.instanceCountSinceMark()) return false;
				return true;
			case SIZE_SORT:
				if (instancesSize() != other.instancesSize()) return false;
				return true;
			case SIZE_DIFF_SORT:
			case SIZE_RELATIVE_DIFF_SORT:
				if (instancesSizeSinceMark() != other.instancesSizeSinceMark()) return false;
				return true;
			case FREED_COUNT_SORT:
				if (freedCount() != other.freedCount()) return false;
				return true;
			case FREED_COUNT_DIFF_SORT:
			case FREED_COUNT_RELATIVE_DIFF_SORT:
				if (freedCountSinceLastMark() != other.freedCountSinceLastMark()) return false;
				return true;
			default:
				return false;
		}
	}
	public String toString()
	{
		return "InstanceCountInfo "+className+" IC="+this.instanceCount()+" IS="+this.instancesSize(); 
	}
	public boolean isChecked() 
	{
		return checked;
	}
	public void setIsChecked(boolean flag) 
	{
		checked = flag;
	}
}
