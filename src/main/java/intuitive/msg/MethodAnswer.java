/*
 * Answers a method request with six parallel arrays indexed alike: method ids, names, first and
 * last line numbers, class names and source names. The id-array constructor sizes the other five
 * to the same length, leaving names null and line numbers zero for code in this package to fill
 * in. Each accessor reads slot index of one array. Unlike the other messages here, the no-argument
 * constructor already sets the METHOD_ANSWER type, which decode then overwrites from the stream.
 */
package intuitive.msg;

import netscape.util.ClassInfo;
import netscape.util.CodingException;
import netscape.util.Decoder;
import netscape.util.Encoder;

public class MethodAnswer extends Message {

	int[] methodIDS;
	String[] methodNames;
	int[] firstLineNumbers;
	int[] lastLineNumbers;
	String[] classNames;
	String[] sourceNames;
	
	public MethodAnswer() {
		super(Message.METHOD_ANSWER);
	}
	
	public MethodAnswer(int[] methodIDsArray) {
		this();
		methodIDS = methodIDsArray;
		// Every array gets the id count, so count() bounds the index for all accessors; with three
		// ids, indices 0 to 2 are valid on all six arrays.
		methodNames = new String [methodIDS.length];
		firstLineNumbers = new int[methodIDS.length];
		lastLineNumbers = new int[methodIDS.length];
		classNames = new String[methodIDS.length];
		sourceNames = new String[methodIDS.length];
	}

	/**
	 * Throws NullPointerException on an answer built with the no-argument constructor and never
	 * decoded, since methodIDS is then null.
	 */
	public int count() {
		return methodIDS.length;
	}
	
	public int methodAtIndex(int index) {
		return methodIDS[index];
	}
	
	public String nameForMethodAtIndex(int index) {
		return methodNames[index];
	}
	
	public int firstLineNumberForMethodAtIndex(int index) {
		return firstLineNumbers[index];
	}

	public int lastLineNumberForMethodAtIndex(int index) {
		return lastLineNumbers[index];
	}
		
	public String classNameForMethodAtIndex(int index) {
		return classNames[index];
	}
	
	public String sourceNameForMethodAtIndex(int index) {
		return sourceNames[index];
	}


	public void describeClassInfo(ClassInfo cinfo) {
		super.describeClassInfo(cinfo);
		cinfo.addClass("intuitive.msg.MethodAnswer", 1);
		cinfo.addField("midsk", (byte) 9);
		cinfo.addField("mnk", (byte) 17);
		cinfo.addField("flnk", (byte) 9);
		cinfo.addField("llnk", (byte) 9);
		cinfo.addField("clnk", (byte) 17);
		cinfo.addField("snnk", (byte) 17);
	}
	
	public void encode(Encoder encoder) throws CodingException {
		super.encode(encoder);

		// Each array is skipped when empty; as all arrays share one length, they are written or
		// omitted together.
		if (methodIDS.length > 0)
			encoder.encodeIntArray("midsk", methodIDS, 0, methodIDS.length);
		if (methodNames.length > 0)
			encoder.encodeStringArray("mnk", methodNames, 0, methodNames.length);
		if (firstLineNumbers.length > 0)
			encoder.encodeIntArray("flnk", firstLineNumbers, 0, firstLineNumbers.length);
		if (lastLineNumbers.length > 0)
			encoder.encodeIntArray("llnk", lastLineNumbers, 0, lastLineNumbers.length);
		if (classNames.length > 0)
			encoder.encodeStringArray("clnk",  classNames, 0, classNames.length);
		if (sourceNames.length > 0)
			encoder.encodeStringArray("snnk", sourceNames, 0, sourceNames.length);
			
	}
	
	public void decode(Decoder decoder) throws CodingException {
		super.decode(decoder);

		// Read back by the same keys encode used; keys omitted for an empty answer come back as
		// whatever the decoder returns for a missing key.
		methodIDS = decoder.decodeIntArray("midsk");
		methodNames = decoder.decodeStringArray("mnk");
		firstLineNumbers = decoder.decodeIntArray("flnk");
		lastLineNumbers = decoder.decodeIntArray("llnk");
		classNames = decoder.decodeStringArray("clnk");
		sourceNames = decoder.decodeStringArray("snnk");
	}

}
