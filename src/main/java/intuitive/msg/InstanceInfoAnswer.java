package intuitive.msg;

import netscape.util.ClassInfo;
import netscape.util.CodingException;
import netscape.util.Decoder;
import netscape.util.Encoder;

/**
* InstanceInfoAnswer provides functionalty to pack an array of groups
* of five values:
* <ul><li>class id
* <li>number of instances allocated
* <li>amount of memory allocated
* <li>number of instances freed
* <li>amount of memory freed
* </ul>
* 
* This class tries to minimize the creation of many element objects as
* the instance count should universally be large.
* 
* <p><b>Important note:</b> To conserve memory usage, this class has
* <b>no</b> interface for editing or removing the information that 
* it contains. In other words, you cannot "unadd" instance information
* to the answer once it has been added.
*/
public class InstanceInfoAnswer extends Message {

	static final String VALUES_KEY = "v";
	
	int count;
	/**
	 * This is a flat array with five ints per class, in the order of the index constants. Only the
	 * first count * INSTANCE_DESC_SIZE entries are in use; the rest is spare capacity.
	 */
	int[] values; // each one looks like < classID, #allocated, 
				// size allocated, #freed, size freed >
	
	static final int CLASS_ID = 0;
	static final int ALLOC_COUNT = 1;
	static final int ALLOC_SIZES = 2;
	static final int FREE_COUNT = 3;
	static final int FREE_SIZES = 4;
	static final int INSTANCE_DESC_SIZE = 5;
	
	public InstanceInfoAnswer() {
	}
	
	/**
	* Initialize the answer object with a specific type and
	* initial capacity of classes that can be added.
	*
	* @param type type of the answer, one of the answer types
	*		defined in <tt>Message</tt>.
	* @param initialCapacity number of elements the answer should
	*		initially be able to hold.
	*/
	public InstanceInfoAnswer(int type, int initialCapacity) {
		super(type);
		count = 0;
		// initialCapacity counts classes, not ints, so 4 reserves 20 ints.
		values = new int[initialCapacity * INSTANCE_DESC_SIZE];		
	}
	
	/**
	* Return the number of classes information is stored (added).
	*/
	public int classCount() {
		return count;
	}
	
	/**
	* Return the class id at the given <i>index</i>.
	* @param index position at which the required class value is
	*		held.
	*/
	public int idForClassAtIndex(int index) {
		// Entry i starts at i * 5, so index 2 occupies values[10..14]. index must be below
		// classCount(); beyond it lies spare capacity or the end of the array.
		return values[index * INSTANCE_DESC_SIZE + CLASS_ID];
	}

	/**
	* Return the number of instances allocated for the class
	* at position <i>index</i>.
	* @param index position at which the required class value is
	*		held.
	*/
	public int allocCountForClassAtIndex(int index) {
		return values[index * INSTANCE_DESC_SIZE + ALLOC_COUNT];
	}

	/**
	* Return the amount of memory allocated for the class
	* at position <i>index</i>.
	* @param index position at which the required class value is
	*		held.
	*/
	public int allocSizesForClassAtIndex(int index) {
		return values[index * INSTANCE_DESC_SIZE + ALLOC_SIZES];
	}

	/**
	* Return the number of instances freed for the class
	* at position <i>index</i>.
	* @param index position at which the required class value is
	*		held.
	*/
	public int freeCountForClassAtIndex(int index) {
		return values[index * INSTANCE_DESC_SIZE + FREE_COUNT];
	}

	/**
	* Return the amount of memory freed for the class
	* at position <i>index</i>.
	* @param index position at which the required class value is
	*		held.
	*/
	public int freeSizesForClassAtIndex(int index) {
		return values[index * INSTANCE_DESC_SIZE + FREE_SIZES];
	}

	/**
	* Add information about a certain class to the answer.
	*/
	public void addInstanceInfo(int id, int allocCount, int allocSizes, 
			int freeCount, int freeSizes) {
		
		int valuesIndex = count * INSTANCE_DESC_SIZE;
		
		// Growth happens only when the next slot is past the end, which also covers an initial
		// capacity of 0.
		if (valuesIndex >= values.length)
			grow();
			
		values[valuesIndex + CLASS_ID] = id;
		values[valuesIndex + ALLOC_COUNT] = allocCount;
		values[valuesIndex + ALLOC_SIZES] = allocSizes;
		values[valuesIndex + FREE_COUNT] = freeCount;
		values[valuesIndex + FREE_SIZES] = freeSizes;
		count++;
	}
	
	public void describeClassInfo(ClassInfo cinfo) {
		super.describeClassInfo(cinfo);
		cinfo.addClass("intuitive.msg.InstanceInfoAnswer", 1);
		cinfo.addField(VALUES_KEY, (byte) 9);
	}
	
	public void encode(Encoder encoder) throws CodingException {
		super.encode(encoder);
		
		// Only used entries are sent, not the spare capacity, so the receiver's array is exactly
		// count * 5 long.
		if (count > 0)
			encoder.encodeIntArray(VALUES_KEY, values, 0, count * INSTANCE_DESC_SIZE);
	}
	
	public void decode(Decoder decoder) throws CodingException {
		super.decode(decoder);
		
		values = decoder.decodeIntArray(VALUES_KEY);
	}
	
	public void finishDecoding() throws CodingException {
		super.finishDecoding();
		// calculate the count
		if (values != null)
			count = values.length / INSTANCE_DESC_SIZE;
		else
			count = 0;
	}
	
	// grow the holding array
	private void grow() {
		// The new capacity is count * 2 + 2 entries, so 3 full entries grow to 8 (40 ints). The +
		// 2 lets growth start from 0.
		int[] larger = new int[(count * 2 + 2) * INSTANCE_DESC_SIZE];
		
		if (count > 0)
			System.arraycopy(values, 0, larger, 0, count * INSTANCE_DESC_SIZE);
			
		values = larger;
	}
}
