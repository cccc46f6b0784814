/*
 * Checks how agent option strings are read: each string becomes a Hashtable of string values,
 * which the tests either inspect directly or pass to the Filter, CPUProfilerOptions and Condition
 * constructors. Each test builds its own input, so the tests share no state and need no order.
 */
package intuitive.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import intuitive.filter.Condition;
import intuitive.filter.Filter;

import java.io.StringBufferInputStream;

import netscape.util.Deserializer;
import netscape.util.Hashtable;

import org.junit.Test;

/**
 * Agent option strings, wrapped in braces as Audit.main does, read by the Deserializer and
 * handed to the classes that consume them.
 */
@SuppressWarnings("deprecation")
public class AuditOptionsTest {

    /**
     * Wrapping the option in braces lets the Deserializer read it as one table. A malformed string
     * comes back as null, as malformedOptionsGiveNull shows, so a caller that casts the result
     * must pass valid input.
     */
    static Object parse(String option) {
        return Deserializer.readObject(new StringBufferInputStream('{' + option + '}'));
    }

    @Test
    public void filterOptionMakesAFilter() {
        // Values stay strings after parsing: "true" is not turned into a boolean.
        Hashtable plain = (Hashtable) parse("operation=or,CPU=true");
        assertEquals("or", plain.get("operation"));
        assertEquals("true", plain.get("CPU"));

        // The parenthesised list becomes one value holding both patterns, and the Filter makes one
        // condition from the whole table. CPU=false turns off only the CPU side; the memory
        // profiler stays on for index 0.
        Filter filter = new Filter((Hashtable) parse("patternList=(java.*,sun.*),operation=and,CPU=false"));
        assertEquals(1, filter.conditionCount());
        assertFalse(filter.isCPUProfilerEnabled(0));
        assertTrue(filter.isMemoryProfilerEnabled(0));
        Condition condition = filter.conditionAtIndex(0);
        assertEquals(Condition.AND_OPERATION, condition.operation());
        assertEquals("java.*", condition.patternAtIndex(0));
        assertEquals("sun.*", condition.patternAtIndex(1));
    }

    @Test
    public void cpuProfilerOptionMakesOptions() {
        // onlyCPU=true shows up as includeWaitState() returning false.
        CPUProfilerOptions options = new CPUProfilerOptions(
            (Hashtable) parse("type=instrumentation,samplingPeriod=10,onlyCPU=true"));
        assertEquals(CPUProfilerOptions.INSTRUMENTATION, options.type());
        assertEquals(10, options.samplingPeriod());
        assertFalse(options.includeWaitState());
    }

    @Test
    public void quotedOfflineValuesKeepBackslashesAndSpaces() {
        // The Java literal puts two backslashes into the option text. Quoting keeps it a single
        // value, and the parser turns the escaped pair into one backslash. The quoted space
        // survives, and the unquoted 5s stays a plain string.
        Hashtable options = (Hashtable) parse("directory=\"C:\\\\tmp\",comment=\"two words\",delay=5s");
        assertEquals("C:\\tmp", options.get("directory"));
        assertEquals("two words", options.get("comment"));
        assertEquals("5s", options.get("delay"));
    }

    @Test
    public void malformedOptionsGiveNull() {
        // An empty value, a stray closing brace inside the wrapper and a missing closing brace
        // each make readObject return null rather than throw.
        assertNull(parse("operation=or,CPU="));
        assertNull(parse("operation=or,CPU=true}"));
        assertNull(Deserializer.readObject(new StringBufferInputStream("{operation=or")));
    }

    @Test
    public void conditionDescriptionRoundTrips() {
        // The package "java.lang" comes back as the pattern "java.lang.*", and with true as its
        // second argument the rebuilt condition is read-only. The added pattern survives
        // serializedRepresentation and the string constructor unchanged.
        Condition condition = new Condition("Mine", true, "java.lang", Condition.AND_OPERATION);
        condition.addPattern("com.acme.Foo.bar()");
        Condition back = new Condition(condition.serializedRepresentation());
        assertEquals("Mine", back.name());
        assertTrue(back.isReadOnly());
        assertEquals(Condition.AND_OPERATION, back.operation());
        assertEquals(2, back.patternCount());
        assertEquals("java.lang.*", back.patternAtIndex(0));
        assertEquals("com.acme.Foo.bar()", back.patternAtIndex(1));
    }
}
