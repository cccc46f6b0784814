/*
 * A named filter condition: a list of method or class patterns joined by OR or AND, with a
 * read-only flag and an ID that falls back to the name. It can be built from a property-list
 * Hashtable, given directly, parsed from a serialized string or read from a file. It can also be
 * built from arguments, and is turned back into that form by serializedRepresentation. Every
 * pattern added through the constructors, initFromDescription or addPattern is first passed
 * through makePatternCanonical. The Codable encoding does not store the ID, so a decoded condition
 * answers ID() with its name.
 */
package intuitive.filter;

import intuitive.optit.OptItUtil;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import netscape.util.ClassInfo;
import netscape.util.Codable;
import netscape.util.CodingException;
import netscape.util.Decoder;
import netscape.util.Deserializer;
import netscape.util.Encoder;
import netscape.util.Hashtable;
import netscape.util.Serializer;
import netscape.util.Vector;

public class Condition implements Codable, netscape.util.Comparable {
    public static final int OR_OPERATION = 0;
    public static final int AND_OPERATION = 1;

    String name;
    String ID;
    boolean readOnly;
    /**
     * Patterns in canonical form, except where setPatterns or decode supplied them unchanged.
     */
    String patterns[];
    /**
     * Either OR_OPERATION or AND_OPERATION; only AND_OPERATION is tested for, so any other value
     * is written and shown as AND.
     */
    int operation = 0;

    private int privateData;

    public Condition() {}

    /**
     * Produces the Hashtable form that initFromDescription reads: ReadOnly as "TRUE"/"FALSE",
     * Operation as "OR"/"AND", and the patterns as a Vector under PatternList.
     */
    public String serializedRepresentation() {
        Hashtable options = new Hashtable();

        options.put("Name", name);
        options.put("ID", ID);

        if (readOnly) {
            options.put("ReadOnly", "TRUE");
        } else {
            options.put("ReadOnly", "FALSE");
        }

        if (operation == Condition.OR_OPERATION) {
            options.put("Operation", "OR");
        } else {
            options.put("Operation", "AND");
        }

        Vector array = new Vector();
        int     i;
        int     n = patterns.length;

        for (i = 0;i < n;i++) {
            array.addElement(patterns[i]);
        }

        options.put("PatternList", array);

        return Serializer.serializeObject(options);
    }

    /**
     * Conditions sort by ID(), which is the name when no ID was set.
     */
    public int compareTo(Object o) {
        Condition condition = (Condition)o;
        return ID().compareTo(condition.ID());
    }

    public Condition(String data) {
        initFromDescription((Hashtable)Deserializer.deserializeObject(data));
    }
    public Condition(Hashtable data) {
        initFromDescription(data);
    }
    /**
     * Missing entries get defaults: name becomes "", ID becomes the name, and ReadOnly is false
     * unless it reads "TRUE" in any case.
     */
    void initFromDescription(Hashtable options) {
        name = (String)options.get("Name");
        if (name == null) {
            name = "";
        }

        ID = (String)options.get("ID");
        if (ID == null) {
            ID = name;
        }

        String ro = (String)options.get("ReadOnly");

        if (ro != null && ro.equalsIgnoreCase("TRUE")) {
            readOnly = true;
        } else {
            readOnly = false;
        }

        // Both the capitalized and the lower-case key are accepted; any value other than "AND" in
        // any case, or no value, gives OR.
        String op = (String)options.get("Operation");
        if (op == null) {
            op = (String)options.get("operation");
        }

        if (op != null && op.equalsIgnoreCase("AND")) {
            operation = Condition.AND_OPERATION;
        } else {
            operation = Condition.OR_OPERATION;
        }

        Vector array = (Vector)options.get("PatternList");
        if (array == null) {
            array = (Vector)options.get("patternList");
        }

        // No pattern list yields an empty array, never null, so patternCount and toString do not
        // fail.
        if (array == null) {
            patterns = new String[0];
            return;
        }

        patterns = new String[array.count()];
        int     i;
        int     n = array.count();

        for (i = 0;i < n;i++) {
            patterns[i] = makePatternCanonical((String)array.elementAt(i));
        }
    }

    /**
     * Returns null when the file cannot be opened or read; the streams are closed on both paths.
     */
    public static Condition conditionFromFileNamed(String filename) {
        Hashtable        options = null;
        FilterInputStream   bis = null;
        FileInputStream     fis = null;

        try {
            fis = new FileInputStream(filename);
            bis = new BufferedInputStream(fis);
            options = (Hashtable)Deserializer.readObject(bis);
            bis.close();
            // Fields are cleared after each close so the catch block does not close a stream a
            // second time.
            bis = null;
            fis.close();
            fis = null;
        } catch (IOException ioe) {
            try {
                if (bis != null) {
                    bis.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException ioe1) { }
            options = null;
        }

        Condition result;
        if (options != null) {
            result = new Condition(options);
        } else {
            result = null;
        }

        return result;
    }

    /**
     * No ID is set here, so ID() falls back to the name; a null pattern gives an empty list.
     */
    public Condition(String nameArg, boolean readOnlyArg, 
                     String patternArg, int operationArg) {
        name = nameArg;
        readOnly = readOnlyArg;

        if (patternArg != null) {
            patterns = new String[1];
            patterns[0] = makePatternCanonical(patternArg);
        } else {
            patterns = new String[0];
        }

        operation = operationArg;
    }

    public String name() {
        if (name != null) {
            return name;
        }
        return "";
    }

    public void setName(String nameArg) {
        name = nameArg;
    }

    public void setID(String arg) {
        ID = arg;
    }

    public String ID() {
        if (ID != null) {
            return ID;
        }
        return name();
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean arg) {
        readOnly = arg;
    }

    /**
     * Collapses each run of '*' into one, then appends a '*' component after a final component
     * that is neither "*" nor contains '(' (a method signature), so "java.util" matches everything
     * below that package.
     */
    public String makePatternCanonical(String patternArg) {
        int     cnt = patternArg.length();
        int     i;
        char    c;
        int     f = 0;
        StringBuffer    result = new StringBuffer();
        Vector  components;
        String  lastComponent;

        /* Remove duplicate * */
        for (i = 0;i < cnt;i++) {
            c = patternArg.charAt(i);
            // f marks that the previous kept character was '*', so "a.**" becomes "a.*".
            if (f != 0) {
                if (c == '*') {
                    continue;
                }
                f = 0;
            }
            if (c == '*') {
                f = 1;
            }
            result.append(c);
        }

        components = OptItUtil.componentsSeparatedBy(result.toString(), 
                                                     '.');

        // Only the last component decides whether the trailing wildcard is added.
        lastComponent = (String)components.lastElement();

        if (lastComponent != null &&
            !lastComponent.equals("*") && lastComponent.indexOf('(') == -1) {
            components.addElement("*");
        }

        return OptItUtil.componentsUnionBy(components, '.');
    }

    /**
     * Copies into a new array one slot longer, appending the canonical form at the end.
     */
    public void addPattern(String arg) {
        String canonicalPattern = makePatternCanonical(arg);
        String newArray[];

        if (patterns != null && patterns.length > 0) {
            newArray = new String[patterns.length+1];
            System.arraycopy(patterns, 0, newArray, 0, patterns.length);
            newArray[patterns.length] = canonicalPattern;
            patterns = newArray;
        } else {
            patterns = new String[1];
            patterns[0] = canonicalPattern;
        }
    }

    public String patternAtIndex(int index) {
        return patterns[index];
    }

    /**
     * The array is stored as given, without making its patterns canonical.
     */
    public void setPatterns(String arg[]) {
        patterns = arg;
    }

    public int operation() {
        return operation;
    }

    public void setOperation(int arg) {
        operation = arg;
    }

    public int patternCount() {
        if (patterns != null) {
            return patterns.length;
        }
        return 0;
    }

    /**
     **** Serialization support
     **/
    public void describeClassInfo(ClassInfo ci) {
        // Version 1 stores name, read-only flag, patterns and operation; the ID is not part of
        // this encoding.
        ci.addClass("intuitive.filter.Condition", 1);

        ci.addField("n", (byte)16 /* String */);
        ci.addField("ro", (byte)0 /* Boolean */);
        ci.addField("p", (byte)17 /* String[] */);
        ci.addField("op", (byte)8 /* Integer */);
    }

    /**
     * patterns must be non-null here, since its length is read; finishDecoding and the
     * constructors ensure this.
     */
    public void encode(Encoder encoder) throws CodingException {
        encoder.encodeString("n", name);
        encoder.encodeBoolean("ro", readOnly);
        encoder.encodeStringArray("p", 
                                  patterns, 
                                  0, 
                                  patterns.length);
        encoder.encodeInt("op", operation);
    }

    public void decode(Decoder decoder) throws CodingException {
        name = decoder.decodeString("n");
        readOnly = decoder.decodeBoolean("ro");
        patterns = decoder.decodeStringArray("p");
        operation = decoder.decodeInt("op");
    }

    /**
     * Replaces a null name or pattern list from the stream with empty values, so later encode,
     * toString and patternCount calls do not hit null.
     */
    public void finishDecoding() throws CodingException {
        if (name == null) {
            name = "";
        }
        if (patterns == null) {
            patterns = new String[0];
        }
    }

    /**
     * Prints the raw ID field, so a condition without an explicit ID shows ID=null even though
     * ID() would return the name.
     */
    public String toString() {
        StringBuffer description = new StringBuffer();

        description.append("name="+name+" ID="+ID+" ro="+readOnly+" op="+
                           (operation == Condition.OR_OPERATION ? "OR" : "AND")+
                           " pattern=(");

        int     i;
        int     cnt = patterns.length;

        for (i = 0;i < cnt;i++) {
            description.append(patterns[i]);
            if (i < cnt-1) {
                description.append(",");
            }
        }
        description.append(")");

        return description.toString();
    }
}
