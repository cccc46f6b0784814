package intuitive.optit.fileop;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The argument lines the server wizards edit: a quoted first argument and doubled spaces. */
public class ArgListTest {
    @Test public void quotedArgumentsStayWholeAndSpacesSeparateOnly() {
        ArgList args = new ArgList("\"-Dhome=/my jdk\"  -Xmx64m \"a b\"");
        args.prependArgumentIfAbsent("-Xmx64m");
        args.removeArgumentStartingWith("\"a");
        assertEquals("\"-Dhome=/my jdk\" -Xmx64m", args.toString());
    }
}
