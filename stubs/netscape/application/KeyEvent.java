// Stand-in for Netscape IFC's netscape.application.KeyEvent, written on java.awt.
package netscape.application;

/** A key press, handed to the focused view's keyDown. */
public class KeyEvent extends Event {
    public static final int KEY_DOWN = -11, KEY_UP = -12;
    // key: the character when the key has one (RETURN 10, BACKSPACE 8, TAB 9, ESCAPE 27,
    // DELETE 127), else one of these:
    public static final int LEFT_ARROW_KEY = 1010, UP_ARROW_KEY = 1011, RIGHT_ARROW_KEY = 1012,
        DOWN_ARROW_KEY = 1013, HOME_KEY = 1000, END_KEY = 1001, PAGE_UP_KEY = 1002, PAGE_DOWN_KEY = 1003;

    public int key;
    public int modifiers;

    KeyEvent() {
    }

    public KeyEvent(long timeStamp, int type, int key, int modifiers) {
        super(timeStamp);
        this.type = type;
        this.key = key;
        this.modifiers = modifiers;
    }
}
