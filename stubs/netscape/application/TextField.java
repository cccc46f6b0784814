// Stand-in for Netscape IFC's netscape.application.TextField, written on java.awt.
package netscape.application;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.util.ArrayList;

import netscape.util.Vector;

/**
 * A one-line text field, editable by default (white, in a lowered bezel), or a label
 * (createLabel: not editable, not selectable, transparent, no border). A click gives an editable
 * field the focus and starts editing; Return, Tab, a focus change or completeEditing end it and
 * send the command to the target with the field as data. The owner hears textEditingDidBegin,
 * textWasModified, textEditingWillEnd and textEditingDidEnd (see TextFieldOwner for the end
 * conditions). Fields that are not editable leave the mouse to the views below. A label shows each "\n"-separated line; with setWrapsContents(true) long lines
 * also wrap at the width.
 */
public class TextField extends View {
    static final java.awt.Color SELECTION = new java.awt.Color(184, 207, 229);

    String string = "";
    Font font = Font.fontNamed("Helvetica", Font.PLAIN, 12);
    Color textColor = Color.black;
    Color backgroundColor = Color.white;
    Border border = BezelBorder.loweredBezel();
    boolean editable = true;
    boolean selectable = true;
    boolean enabled = true;
    boolean transparent;
    boolean wrapsContents;
    int justification;
    TextFieldOwner owner;
    Target target;
    String command;

    boolean focused;
    boolean editing;
    boolean changed;
    String original = "";
    int anchor, caret;
    int scrollX;

    public TextField() {
        super();
    }

    /** A label showing string in font, sized to fit it. */
    public static TextField createLabel(String string, Font font) {
        TextField label = new TextField();
        label.editable = false;
        label.selectable = false;
        label.transparent = true;
        label.border = null;
        label.backgroundColor = Color.lightGray;
        if (font != null) {
            label.font = font;
        }
        label.setStringValue(string);
        Size size = label.minSize();
        label.sizeTo(size.width, size.height);
        return label;
    }

    public void setStringValue(String value) {
        string = value == null ? "" : value;
        anchor = caret = string.length();
        scrollX = 0;
        setDirty(true);
    }

    public String stringValue() {
        return string;
    }

    public void setIntValue(int value) {
        setStringValue(Integer.toString(value));
    }

    /** The text as a decimal integer, 0 when it is not one. */
    public int intValue() {
        try {
            return Integer.parseInt(string.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setFont(Font font) {
        this.font = font;
        setDirty(true);
    }

    public Font font() {
        return font;
    }

    public void setTextColor(Color color) {
        textColor = color;
        setDirty(true);
    }

    public Color textColor() {
        return textColor;
    }

    public void setBackgroundColor(Color color) {
        backgroundColor = color;
        setDirty(true);
    }

    public void setEditable(boolean flag) {
        editable = flag;
        if (!flag && editing) {
            endEditing(0, true);
        }
        setDirty(true);
    }

    public void setSelectable(boolean flag) {
        selectable = flag;
    }

    public void setEnabled(boolean flag) {
        enabled = flag;
        if (!flag && editing) {
            endEditing(0, true);
        }
        setDirty(true);
    }

    public void setTransparent(boolean flag) {
        transparent = flag;
        setDirty(true);
    }

    public boolean isTransparent() {
        return transparent;
    }

    public void setBorder(Border border) {
        this.border = border;
        setDirty(true);
    }

    /** 0 left, 1 centred, 2 right. */
    public void setJustification(int justification) {
        this.justification = justification;
        setDirty(true);
    }

    public void setWrapsContents(boolean flag) {
        wrapsContents = flag;
        setDirty(true);
    }

    public void setOwner(TextFieldOwner owner) {
        this.owner = owner;
    }

    public void setTarget(Target target) {
        this.target = target;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public boolean isBeingEdited() {
        return editing;
    }

    /** Ends the editing in progress as a focus change would (condition 0), sending the command. */
    public void completeEditing() {
        endEditing(0, true);
    }

    /** Ends the editing in progress and puts back the text it started with; sends nothing. */
    public void cancelEditing() {
        if (editing) {
            editing = false;
            changed = false;
            setStringValue(original);
        }
    }

    /** Selects the whole text. */
    public void selectText() {
        anchor = 0;
        caret = string.length();
        setDirty(true);
    }

    /*
    ** Editing
    */

    void beginEditing() {
        if (editing) {
            return;
        }
        editing = true;
        changed = false;
        original = string;
        if (owner != null) {
            owner.textEditingDidBegin(this);
        }
        setDirty(true);
    }

    /** Returns false when the owner refuses to end (never when forced). */
    boolean endEditing(int condition, boolean force) {
        if (!editing) {
            return true;
        }
        boolean wasChanged = changed;
        if (owner != null && !owner.textEditingWillEnd(this, condition, wasChanged) && !force) {
            return false;
        }
        editing = false;
        changed = false;
        setDirty(true);
        if (target != null && command != null) {
            target.performCommand(command, this);
        }
        if (owner != null) {
            owner.textEditingDidEnd(this, condition, wasChanged);
        }
        return true;
    }

    void startFocus() {
        focused = true;
        if (editable && enabled) {
            beginEditing();
        }
        setDirty(true);
    }

    void stopFocus() {
        focused = false;
        endEditing(0, true);
        setDirty(true);
    }

    void replaceSelection(String s) {
        int a = Math.min(anchor, caret), b = Math.max(anchor, caret);
        string = string.substring(0, a) + s + string.substring(b);
        anchor = caret = a + s.length();
        changed = true;
        setDirty(true);
        if (owner != null) {
            owner.textWasModified(this);
        }
    }

    void keyDown(KeyEvent event) {
        int key = event.key;
        boolean shift = (event.modifiers & 1) != 0;
        boolean control = (event.modifiers & 2) != 0;
        int len = string.length();

        if (key == 9) {
            if (endEditing(shift ? 3 : 1, false)) {
                focusNext(shift);
            }
            return;
        }
        if (control && (key == 'c' || key == 'C' || key == 3)) {
            copy();
            return;
        }
        if (!editable || !enabled) {
            return;
        }
        beginEditing();
        if (control && (key == 'a' || key == 'A' || key == 1)) {
            selectText();
        } else if (control && (key == 'x' || key == 'X' || key == 24)) {
            copy();
            replaceSelection("");
        } else if (control && (key == 'v' || key == 'V' || key == 22)) {
            paste();
        } else if (key == 10 || key == 13) {
            endEditing(2, false);
        } else if (key == 8 || key == 127) {
            if (anchor == caret) {
                if (key == 8 && caret > 0) {
                    anchor = caret - 1;
                } else if (key == 127 && caret < len) {
                    anchor = caret + 1;
                } else {
                    return;
                }
            }
            replaceSelection("");
        } else if (key == KeyEvent.LEFT_ARROW_KEY || key == KeyEvent.RIGHT_ARROW_KEY
                   || key == KeyEvent.HOME_KEY || key == KeyEvent.END_KEY
                   || key == KeyEvent.UP_ARROW_KEY || key == KeyEvent.DOWN_ARROW_KEY) {
            int to;
            if (key == KeyEvent.LEFT_ARROW_KEY) {
                to = !shift && anchor != caret ? Math.min(anchor, caret) : Math.max(0, caret - 1);
            } else if (key == KeyEvent.RIGHT_ARROW_KEY) {
                to = !shift && anchor != caret ? Math.max(anchor, caret) : Math.min(len, caret + 1);
            } else if (key == KeyEvent.HOME_KEY || key == KeyEvent.UP_ARROW_KEY) {
                to = 0;
            } else {
                to = len;
            }
            caret = to;
            if (!shift) {
                anchor = to;
            }
            setDirty(true);
        } else if (key >= 32 && key < 1000 && key != 127 && !control) {
            replaceSelection(String.valueOf((char) key));
        }
    }

    void copy() {
        int a = Math.min(anchor, caret), b = Math.max(anchor, caret);
        if (a < b) {
            try {
                StringSelection s = new StringSelection(string.substring(a, b));
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(s, s);
            } catch (Exception e) {
            }
        }
    }

    void paste() {
        try {
            Object s = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
            if (s != null) {
                replaceSelection(s.toString().replace('\n', ' ').replace('\r', ' '));
            }
        } catch (Exception e) {
        }
    }

    /** Gives the focus to the next (or previous) editable field of the root view. */
    void focusNext(boolean backward) {
        RootView root = rootView();
        if (root == null) {
            return;
        }
        ArrayList<TextField> fields = new ArrayList<TextField>();
        collectFields(root, fields);
        int i = fields.indexOf(this);
        if (i < 0 || fields.size() < 2) {
            return;
        }
        TextField next = fields.get((i + (backward ? fields.size() - 1 : 1)) % fields.size());
        next.setFocusedView();
        next.selectText();
    }

    static void collectFields(View view, ArrayList<TextField> fields) {
        if (view instanceof TextField) {
            TextField f = (TextField) view;
            if (f.editable && f.enabled) {
                fields.add(f);
            }
        }
        Vector subviews = view.subviews();
        for (int i = 0; i < subviews.count(); i++) {
            collectFields((View) subviews.elementAt(i), fields);
        }
    }

    /*
    ** Mouse
    */

    public boolean mouseDown(MouseEvent event) {
        if (!enabled || !editable) {
            return false;
        }
        RootView root = rootView();
        if (root != null && root.focusedView() != this) {
            setFocusedView();
        }
        if (event.clickCount() > 1) {
            selectText();
            return true;
        }
        caret = indexAt(event.x);
        if ((event.modifiers() & 1) == 0) {
            anchor = caret;
        }
        setDirty(true);
        return true;
    }

    public void mouseDragged(MouseEvent event) {
        caret = indexAt(event.x);
        setDirty(true);
    }

    /*
    ** Layout and drawing
    */

    Rect interior() {
        Rect r = localBounds();
        if (border != null) {
            border.computeInteriorRect(r, r);
        }
        r.x += 2;
        r.width -= 4;
        return r;
    }

    boolean singleLine() {
        return string.indexOf('\n') < 0 && !wrapsContents;
    }

    /** The lines shown: the text split at newlines and, when wrapping, at the width. */
    ArrayList<String> lines(int width) {
        ArrayList<String> lines = new ArrayList<String>();
        FontMetrics fm = font.fontMetrics();
        String[] parts = string.split("\n", -1);
        for (int i = 0; i < parts.length; i++) {
            String line = parts[i];
            while (wrapsContents && line.length() > 1 && fm.stringWidth(line) > width) {
                int cut = line.length() - 1;
                while (cut > 1 && fm.stringWidth(line.substring(0, cut)) > width) {
                    cut--;
                }
                int space = line.lastIndexOf(' ', cut);
                if (space > 0) {
                    cut = space + 1;
                }
                lines.add(line.substring(0, cut));
                line = line.substring(cut);
            }
            lines.add(line);
        }
        return lines;
    }

    /** The x of the start of a one-line text, scrolled to keep the caret in view while focused. */
    int textX(Rect r) {
        FontMetrics fm = font.fontMetrics();
        int tw = fm.stringWidth(string);
        if (tw <= r.width) {
            scrollX = 0;
            if (justification == 1) {
                return r.x + (r.width - tw) / 2;
            } else if (justification == 2) {
                return r.x + r.width - tw;
            }
            return r.x;
        }
        if (focused) {
            int cx = fm.stringWidth(string.substring(0, Math.min(caret, string.length())));
            if (cx - scrollX > r.width) {
                scrollX = cx - r.width;
            } else if (cx < scrollX) {
                scrollX = cx;
            }
        } else {
            scrollX = 0;
        }
        return r.x - scrollX;
    }

    int indexAt(int x) {
        FontMetrics fm = font.fontMetrics();
        int x0 = textX(interior());
        int best = 0, bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i <= string.length(); i++) {
            int d = Math.abs(x0 + fm.stringWidth(string.substring(0, i)) - x);
            if (d < bestDistance) {
                best = i;
                bestDistance = d;
            }
        }
        return best;
    }

    public Size minSize() {
        FontMetrics fm = font.fontMetrics();
        String[] parts = string.split("\n", -1);
        int w = 0;
        for (int i = 0; i < parts.length; i++) {
            w = Math.max(w, fm.stringWidth(parts[i]));
        }
        int mw = 4, mh = 2;
        if (border != null) {
            mw += border.leftMargin() + border.rightMargin();
            mh += border.topMargin() + border.bottomMargin();
        }
        return new Size(w + mw, parts.length * fm.stringHeight() + mh);
    }

    public void drawView(Graphics g) {
        int w = width(), h = height();
        if (!transparent) {
            g.setColor(backgroundColor);
            g.fillRect(0, 0, w, h);
        }
        if (border != null) {
            border.drawInRect(g, 0, 0, w, h);
        }
        Rect r = interior();
        if (r.width <= 0 || r.height <= 0) {
            return;
        }
        FontMetrics fm = font.fontMetrics();
        int lh = fm.stringHeight();
        java.awt.Graphics2D a = (java.awt.Graphics2D) g.awt().create();
        try {
            a.clipRect(r.x - 2, r.y, r.width + 4, r.height);
            a.setFont(font.awtFont());
            java.awt.Color color = enabled ? textColor.awtColor() : java.awt.Color.gray;
            if (singleLine()) {
                int x0 = textX(r);
                int y = r.y + (r.height - lh) / 2;
                int s = Math.min(anchor, caret), e = Math.max(anchor, caret);
                e = Math.min(e, string.length());
                if (focused && s < e) {
                    int sx = x0 + fm.stringWidth(string.substring(0, s));
                    a.setColor(SELECTION);
                    a.fillRect(sx, y, fm.stringWidth(string.substring(s, e)), lh);
                }
                a.setColor(color);
                a.drawString(string, x0, y + fm.ascent());
                if (focused && editing && s == e) {
                    int cx = x0 + fm.stringWidth(string.substring(0, Math.min(caret, string.length())));
                    a.setColor(java.awt.Color.black);
                    a.fillRect(cx, y, 1, lh);
                }
            } else {
                ArrayList<String> lines = lines(r.width);
                int y = r.y + Math.max(0, (r.height - lines.size() * lh) / 2);
                a.setColor(color);
                for (int i = 0; i < lines.size(); i++) {
                    String line = lines.get(i);
                    int tw = fm.stringWidth(line);
                    int x = justification == 1 ? r.x + (r.width - tw) / 2
                        : justification == 2 ? r.x + r.width - tw : r.x;
                    a.drawString(line, x, y + fm.ascent());
                    y += lh;
                }
            }
        } finally {
            a.dispose();
        }
    }
}
