package intuitive.optit;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import netscape.util.Vector;

/**
 * The <code>ClassName</code> class reads the full name of a class
 * from a ".java" file (parsing it since it does not mention it directly) or
 * from a ".class" file (parsing the constant pool, search for the class entry,
 * and find the class name).  The name of the class is then returned.
 */
public class ClassName {
	
    //
	// Constants used to describe the constant entries in the class file
	//
	private static final int  CONSTANT_UTF8 = 1;
    private static final int  CONSTANT_UNICODE = 2;
	private static final int  CONSTANT_INTEGER = 3;
	private static final int  CONSTANT_FLOAT = 4;
	private static final int  CONSTANT_LONG = 5;
	private static final int  CONSTANT_DOUBLE = 6;
	private static final int  CONSTANT_CLASS = 7;
	private static final int  CONSTANT_STRING = 8;
	private static final int  CONSTANT_FIELD = 9;
	private static final int  CONSTANT_METHOD = 10;
	private static final int  CONSTANT_INTERFACEMETHOD = 11;
	private static final int  CONSTANT_NAMEANDTYPE = 12;
	private static final int  CONSTANT_METHODHANDLE = 15;
	private static final int  CONSTANT_METHODTYPE = 16;
	private static final int  CONSTANT_DYNAMIC = 17;
	private static final int  CONSTANT_INVOKEDYNAMIC = 18;
	private static final int  CONSTANT_MODULE = 19;
	private static final int  CONSTANT_PACKAGE = 20;
	
	/**
	 * Class files start with this magic number; any other first four bytes make
	 * fullClassNameForClass return null.
	 */
	private static final int  JAVA_MAGIC = 0xcafebabe;
	
	/**
	 * Read a UTF8 string from the input stream.
	 * @param dis the DataInputStream to read from
	 * @exception IOException if the was a failure reading the string
	 */
    static String readUTF8(DataInputStream dis) throws IOException {
        return dis.readUTF();
    }

	/**
	 * Read a pair of shorts from the input stream.
	 * @param dis the DataInputStream to read from
	 * @exception IOException if the was a failure reading the two shorts
	 */
    static String readDoubleShort(DataInputStream dis) throws IOException {
	// Formats two references as "(a,b)", e.g. "(3,7)". Nothing here parses this text back.
	StringBuffer buf = new StringBuffer();
	
	buf.append("(");
	short s1 = dis.readShort();
	buf.append(s1);
	buf.append(",");
	short s2 = dis.readShort();
	buf.append(s2);
	buf.append(")");
        return buf.toString();
    }

	/**
	 * Read a short from the input stream.
	 * @param dis the DataInputStream to read from
	 * @exception IOException if the was a failure reading the short
	 */
    static String readShort(DataInputStream dis) throws IOException {
	StringBuffer buf = new StringBuffer();

	short t;
	t = dis.readShort();
	buf.append(String.valueOf(t));
        return buf.toString();
    }

	/**
	 * Read an int from the input stream.
	 * @param dis the DataInputStream to read from
	 * @exception IOException if the was a failure reading the int
	 */
    static String readInt(DataInputStream dis) throws IOException {
	StringBuffer buf = new StringBuffer();

	int t;
	t = dis.readInt();
	buf.append(String.valueOf(t));
	return buf.toString();
    }

	/**
	 * Read a float from the input stream.
	 * @param dis the DataInputStream to read from
	 * @exception IOException if the was a failure reading the float
	 */
    static String readFloat(DataInputStream dis) throws IOException {
	StringBuffer buf = new StringBuffer();

	float t;
	t = dis.readFloat();
	buf.append(String.valueOf(t));
        return buf.toString();
    }

	/**
	 * Read a long from the input stream.
	 * @param dis the DataInputStream to read from
	 * @exception IOException if the was a failure reading the long
	 */
    static String readLong(DataInputStream dis) throws IOException {
	StringBuffer buf = new StringBuffer();

	long t;
	t = dis.readLong();
	buf.append(String.valueOf(t));
	return buf.toString();
    }

	/**
	 * Read a double from the input stream.
	 * @param dis the DataInputStream to read from
	 * @exception IOException if the was a failure reading the double
	 */
    static String readDouble(DataInputStream dis) throws IOException {
	StringBuffer buf = new StringBuffer();

	double t;
	t = dis.readDouble();
	buf.append(String.valueOf(t));
	return buf.toString();
    }

	/**
	 * Read a Unicode string from the input stream.
	 * @param dis the DataInputStream to read from
	 * @exception IOException if the was a failure reading the Unicode string
	 */
    static String readUnicode(DataInputStream dis) throws IOException {
	
        // The length is read as a short, and each byte then becomes one char whose high byte is 0,
        // with no charset decoding.
        int len = dis.readShort();
        byte[] buf = new byte[len];
        dis.readFully(buf);
	
        String s = new String();
	s = new String(buf,0);
	return s;
    }

	/**
	 * Read the constant pool in the class file.
	 * @param dis the DataInputStream to read from
	 * @exception IOException if the was a failure reading the constant pool
	 */
    static Vector readConstantPool(DataInputStream dis) throws IOException {
	// Returns a vector indexed exactly like the constant pool: slot 0 is a filler, and real
	// entries start at 1.
	int cpItemCount;
        Vector cpItems = new Vector();
	
	// The stored count is one more than the number of usable slots, so the loop runs over indices
	// 1 to count-1.
	cpItemCount = dis.readShort();
	cpItems.addElement("Never used");
	
        for (int i = 1; i < cpItemCount; i++) {
	    byte t = dis.readByte();
	    switch (t) {
	    case CONSTANT_UTF8:
                cpItems.addElement(readUTF8(dis));
                break;
            case CONSTANT_UNICODE:
                cpItems.addElement(readUnicode(dis));
                break;
	    // Class and String entries are stored as the decimal text of the index they point to, e.g.
	    // "12". fullClassNameForClass parses this with Integer.parseInt.
	    case CONSTANT_CLASS:
            case CONSTANT_STRING:
	    case CONSTANT_METHODTYPE:
	    case CONSTANT_MODULE:
	    case CONSTANT_PACKAGE:
                cpItems.addElement(readShort(dis));
		break;
	    // A method handle is its kind byte followed by an index.
	    case CONSTANT_METHODHANDLE:
		dis.readByte();
                cpItems.addElement(readShort(dis));
		break;
	    case CONSTANT_METHOD:
	    case CONSTANT_INTERFACEMETHOD:
	    case CONSTANT_FIELD:
	    case CONSTANT_NAMEANDTYPE:
	    case CONSTANT_DYNAMIC:
	    case CONSTANT_INVOKEDYNAMIC:
                cpItems.addElement(readDoubleShort(dis));
		break;
	    case CONSTANT_INTEGER:
                cpItems.addElement(readInt(dis));
		break;
	    case CONSTANT_FLOAT:
                cpItems.addElement(readFloat(dis));
		break;
	    // A long or double fills two pool slots. "Spare" takes the second slot and i skips it, so
	    // later vector indices still equal pool indices.
	    case CONSTANT_LONG:
                cpItems.addElement(readLong(dis));
                cpItems.addElement("Spare");  
                i++;
		break;
	    case CONSTANT_DOUBLE:
                cpItems.addElement(readDouble(dis));
                cpItems.addElement("Spare");
                i++;
		break;
	    // Any other tag stops parsing, because the size of an unknown entry cannot be known.
	    default:	    
		throw new IOException("Class file format error");
	    }
        }

	return cpItems;
    }

	/**
	 * Get the full class name of the specified class.
	 * @param classPath the path to the class file
	 * @exception IOException if the file does not exist or there were
	 * some parsing errors
	 */
	public static String fullClassNameForClass(String classPath)
	throws IOException {
		
		FileInputStream		fileInput;
		FilterInputStream	bufferInput;
		DataInputStream		bytesInput;

		fileInput = new FileInputStream(classPath);
		bufferInput = new BufferedInputStream(fileInput);
		bytesInput = new DataInputStream(bufferInput);
		try {
		
		// Fields are read in class file order: magic, minor, major, constant pool, access flags,
		// this_class. Skipping a read would shift every later value.
		int magic = bytesInput.readInt();

		if (magic != JAVA_MAGIC) {
			return null;
		}

		bytesInput.readShort();  // minor version, not used
		bytesInput.readShort();  // major version, not used
    
		Vector constantPool = ClassName.readConstantPool(bytesInput);

		bytesInput.readShort();  // access flags, not used

		int thisC = bytesInput.readShort();
		// This is a two-step lookup. For example, this_class 5 points to entry "12", and entry 12
		// holds "java/lang/Object", which becomes "java.lang.Object".
		String cls = (String)constantPool.elementAt(Integer.parseInt((String)constantPool.elementAt(thisC)));
		//
		// Convert the internal '/' separators to '.'
		//
		cls = cls.replace('/','.');

		return cls;
		} finally {
		bytesInput.close();
		bufferInput.close();
		fileInput.close();
		}
   }


	/**
	 * Get the full name of the specified class source file.
	 * @param classPath the path to the source file
	 * @exception IOException if the file does not exist or there were
	 * some parsing errors
	 */
	public static String fullClassNameForSource(String classPath)
	throws IOException {
		
		FileInputStream		fileInput;
		FilterInputStream	bufferInput;
		PackageNameInputStream packageNameInput;

		String			cls;

		fileInput = new FileInputStream(classPath);
		bufferInput = new BufferedInputStream(fileInput);
		packageNameInput = new PackageNameInputStream(bufferInput);

		// The class name is built from the file name plus the package declaration, not from the
		// class declaration. A null package means the default package.
		String packageName = packageNameInput.packageName();

		if (packageName == null) {
			cls = OptItUtil.stringByRemovingExtension(
					OptItUtil.lastPathComponent(classPath));
		} else {
			
			// For example, package "a.b" and the path "src/Foo.java" give "a.b.Foo".
			StringBuffer buf = new StringBuffer(packageName);
			buf.append(".");
			buf.append(OptItUtil.stringByRemovingExtension(
					OptItUtil.lastPathComponent(classPath)));
			cls = buf.toString();
			}
		packageNameInput.close();
		bufferInput.close();
		fileInput.close();
		
		return cls;
    	}

	/**
	 * Get the full name of the specified class file.
	 * @param classPath the path to the class file
	 * @exception IOException if the file does not exist or there were
	 * some parsing errors
	 */
	public static String fullClassName(String classPath)
	throws IOException {

		// The extension is compared case-insensitively, so "Foo.JAVA" is parsed as source. Every
		// other extension is read as a class file.
		if (OptItUtil.extension(classPath).toUpperCase().equals("JAVA")) {
			return fullClassNameForSource(classPath);
		} else {
			return fullClassNameForClass(classPath);
		}
	}

	/**
	 * Prints one line per argument. An IOException on one file is printed, and the loop goes on to
	 * the next file.
	 */
	public static void main(String[] args)
	{
		int i, len = args.length;
		for (i = 0; i < len; i++)
		{
			try
			{
				System.out.println("Full class name of "+args[i]+" is "+fullClassName(args[i]));
			}
			catch (IOException e)
			{
				System.out.println(e.toString());
			}
		}
	}
}
