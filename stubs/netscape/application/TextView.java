// Stand-in for Netscape IFC's netscape.application.TextView, written on java.awt.
package netscape.application;

import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import netscape.util.Vector;

/**
 * Multi-line styled text. Each character carries its attributes (font, color, attachment baseline
 * offset, link, attachment, paragraph indent); a TextAttachment takes one character of the text.
 * Lines wrap at the view's width and, inside a ScrollView, the view's height follows its text (at
 * least the scroll view's height). The text can be selectable (mouse selection, "copy") and
 * editable (caret, typing, "cut"/"paste"); links imported from HTML are drawn underlined in blue
 * and a click on one is reported to the owner.
 */
public class TextView extends View implements Target {
    private static final char ATTACHMENT_CHAR = '\uFFFC';
    private static final int HMARGIN = 3;
    private static final int VMARGIN = 2;
    private static final int LIST_INDENT = 20;
    private static final java.awt.Color SELECTION_COLOR = new java.awt.Color(184, 207, 229);

    private StringBuilder text = new StringBuilder();
    private ArrayList<Attr> attrs = new ArrayList<Attr>();
    private int newlineCount;
    private Font font;
    private Color backgroundColor = Color.white;
    private boolean transparent;
    private boolean editable = true;
    private boolean selectable = true;
    private boolean useSingleFont;
    private TextViewOwner owner;

    // selection: from anchor to caret, in either order
    private int anchor;
    private int caret;
    private boolean focused;
    private boolean editing;

    // mouse
    private Range pressedLink;
    private String pressedUrl;
    private boolean dragged;
    private int downX, downY;

    // layout
    private ArrayList<Line> lines = new ArrayList<Line>();
    private int textHeight;
    private boolean layoutValid;
    private boolean layoutPosted;
    private boolean fitting;
    private IdentityHashMap<TextAttachment, Rect> placed = new IdentityHashMap<TextAttachment, Rect>();
    private Attr lastAttr;
    private Metrics lastMetrics;

    public TextView() {
        super();
    }

    public TextView(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    /*
    ** Content
    */

    public void setString(String string) {
        if (string == null) {
            string = "";
        }
        Attr[] a = new Attr[string.length()];
        Arrays.fill(a, Attr.PLAIN);
        replace(0, text.length(), string, Arrays.asList(a));
        anchor = caret = 0;
    }

    public String string() {
        return text.toString();
    }

    public int length() {
        return text.length();
    }

    public Range appendString(String string) {
        int start = text.length();
        if (string == null) {
            string = "";
        }
        replace(start, start, string, null);
        return new Range(start, string.length());
    }

    public void replaceRangeWithString(Range range, String string) {
        int start = clampStart(range);
        replace(start, clampEnd(range, start), string == null ? "" : string, null);
    }

    public void replaceRangeWithTextAttachment(Range range, TextAttachment attachment) {
        int start = clampStart(range);
        int end = clampEnd(range, start);
        if (attachment == null) {
            replace(start, end, "", null);
            return;
        }
        attachment.setOwner(this);
        Attr a = inheritedAttr(start).with(Attr.ATTACHMENT, attachment);
        ArrayList<Attr> list = new ArrayList<Attr>();
        list.add(a);
        replace(start, end, String.valueOf(ATTACHMENT_CHAR), list);
    }

    public void addAttributeForRange(String key, Object value, Range range) {
        int start = clampStart(range);
        int end = clampEnd(range, start);
        Range r = new Range(start, end - start);
        if (owner != null) {
            owner.attributesWillChange(this, r);
        }
        IdentityHashMap<Attr, Attr> done = new IdentityHashMap<Attr, Attr>();
        for (int i = start; i < end; i++) {
            Attr old = attrs.get(i);
            Attr a = done.get(old);
            if (a == null) {
                a = old.with(key, value);
                done.put(old, a);
            }
            attrs.set(i, a);
        }
        if ("TextColorKey".equals(key)) {
            setDirty(true);
        } else {
            textDidChangeLayout();
        }
        if (owner != null) {
            owner.attributesDidChange(this, r);
        }
    }

    public int paragraphCount() {
        return newlineCount + 1;
    }

    /**
     * The paragraphs the range touches, each a Range that includes its ending newline.
     */
    public Vector paragraphsForRange(Range range) {
        Vector v = new Vector();
        int n = text.length();
        int s = clampStart(range);
        int e = clampEnd(range, s);
        int p = s == 0 ? 0 : text.lastIndexOf("\n", s - 1) + 1;
        do {
            int q = text.indexOf("\n", p);
            q = q < 0 ? n : q + 1;
            v.addElement(new Range(p, q - p));
            p = q;
        } while (p < e);
        return v;
    }

    /**
     * One rect per line the range covers, in the view's coordinates, as high as the line.
     */
    public Vector rectsForRange(Range range) {
        ensureLayout();
        Vector v = new Vector();
        int s = clampStart(range);
        int e = clampEnd(range, s);
        int first = lineForIndex(s);
        for (int i = first; i < lines.size(); i++) {
            Line l = lines.get(i);
            if (i > first && l.start >= e) {
                break;
            }
            int x1 = xOf(l, Math.max(s, l.start));
            int x2 = xOf(l, Math.min(e, l.end));
            v.addElement(new Rect(x1, l.y, x2 - x1, l.height));
        }
        return v;
    }

    public void scrollRangeToVisible(Range range) {
        Vector v = rectsForRange(range);
        if (v.count() == 0) {
            return;
        }
        Rect r = new Rect((Rect) v.elementAt(0));
        for (int i = 1; i < v.count(); i++) {
            Rect o = (Rect) v.elementAt(i);
            int x2 = Math.max(r.x + r.width, o.x + o.width);
            int y2 = Math.max(r.y + r.height, o.y + o.height);
            r.x = Math.min(r.x, o.x);
            r.y = Math.min(r.y, o.y);
            r.width = x2 - r.x;
            r.height = y2 - r.y;
        }
        if (r.width < 1) {
            r.width = 1;
        }
        scrollRectToVisible(r);
    }

    /*
    ** Settings
    */

    public void setFont(Font font) {
        this.font = font;
        lastAttr = null;
        textDidChangeLayout();
    }

    public void setUseSingleFont(boolean flag) {
        useSingleFont = flag;
        lastAttr = null;
        textDidChangeLayout();
    }

    public void setBackgroundColor(Color color) {
        backgroundColor = color;
        setDirty(true);
    }

    public void setTransparent(boolean flag) {
        transparent = flag;
        setDirty(true);
    }

    public boolean isTransparent() {
        return transparent;
    }

    public void setEditable(boolean flag) {
        editable = flag;
        if (flag) {
            selectable = true;
        }
        setDirty(true);
    }

    public void setSelectable(boolean flag) {
        selectable = flag;
        if (!flag) {
            editable = false;
            if (anchor != caret) {
                setSelection(caret, caret);
            }
        }
        setDirty(true);
    }

    public void setOwner(TextViewOwner owner) {
        this.owner = owner;
    }

    /*
    ** Commands: cut, copy and paste through the AWT clipboard
    */

    public void performCommand(String command, Object data) {
        editCommand(command);
    }

    private void editCommand(String command) {
        if ("copy".equals(command) || "cut".equals(command)) {
            int s = selStart();
            int e = selEnd();
            if (s == e || !selectable) {
                return;
            }
            String str = text.substring(s, e).replace(String.valueOf(ATTACHMENT_CHAR), "");
            try {
                Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
                cb.setContents(new StringSelection(str), null);
            } catch (Exception ex) {
                return;
            }
            if ("cut".equals(command) && editable) {
                typeString("");
            }
        } else if ("paste".equals(command) && editable) {
            String str;
            try {
                Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
                str = (String) cb.getData(DataFlavor.stringFlavor);
            } catch (Exception ex) {
                return;
            }
            if (str != null) {
                typeString(str.replace("\r\n", "\n").replace('\r', '\n'));
            }
        }
    }

    /*
    ** HTML
    */

    /**
     * Replaces the range with the HTML read from the stream: P, BR, A HREF, B/STRONG, I/EM,
     * CODE/TT/KBD/SAMP, PRE, UL/OL/DIR/MENU with LI, H1..H6, the common entities; other tags are
     * ignored. An unterminated tag or comment throws HTMLParsingException.
     */
    public void importHTMLInRange(InputStream inputStream, Range range, URL baseURL, Object unused)
            throws IOException, HTMLParsingException {
        Reader r = new InputStreamReader(inputStream);
        StringBuilder src = new StringBuilder();
        char[] buf = new char[4096];
        int k;
        while ((k = r.read(buf)) > 0) {
            src.append(buf, 0, k);
        }
        HTMLReader h = new HTMLReader(baseURL);
        h.parse(src.toString());
        int start = clampStart(range);
        replace(start, clampEnd(range, start), h.out.toString(), h.outAttrs);
    }

    /*
    ** Drawing
    */

    public void drawView(Graphics g) {
        ensureLayoutWithoutFit();
        View sv = superview();
        if (sv instanceof ScrollView && height() != Math.max(textHeight, sv.height())) {
            postLayout(); // the scroll view was resized
        }
        Rect clip = g.clipRect();
        if (clip == null) {
            clip = localBounds();
        }
        Graphics2D g2 = (Graphics2D) g.awt().create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                                RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
            if (!transparent && backgroundColor != null) {
                g2.setColor(backgroundColor.awtColor());
                g2.fillRect(clip.x, clip.y, clip.width, clip.height);
            }
            int bottom = clip.y + clip.height;
            for (int i = lineAtY(clip.y); i < lines.size(); i++) {
                Line l = lines.get(i);
                if (l.y >= bottom) {
                    break;
                }
                drawLine(g, g2, l);
            }
        } finally {
            g2.dispose();
        }
    }

    private void drawLine(Graphics g, Graphics2D g2, Line l) {
        int s = selStart();
        int e = selEnd();
        if (selectable && s != e && s <= l.end && e >= l.start && (s < l.end || l.start == l.end)) {
            int x1 = xOf(l, Math.max(s, l.start));
            int x2;
            if (e > l.end || (e == l.end && l.end > l.start && text.charAt(l.end - 1) == '\n')) {
                x2 = width() - HMARGIN;
            } else {
                x2 = xOf(l, Math.min(e, l.end));
            }
            if (x2 > x1) {
                g2.setColor(SELECTION_COLOR);
                g2.fillRect(x1, l.y, x2 - x1, l.height);
            }
        }
        int base = l.y + l.ascent;
        int x = l.x0;
        int i = l.start;
        while (i < l.end) {
            char c = text.charAt(i);
            Attr a = attrs.get(i);
            if (c == '\n') {
                break;
            }
            if (c == '\t') {
                x += advance(c, i, x - l.x0);
                i++;
                continue;
            }
            if (c == ATTACHMENT_CHAR && a.attachment != null) {
                TextAttachment t = a.attachment;
                t.drawInRect(g, new Rect(x, base - t.height() + a.offset, t.width(), t.height()));
                x += t.width();
                i++;
                continue;
            }
            int j = i + 1;
            int w = advance(c, i, 0);
            while (j < l.end) {
                char d = text.charAt(j);
                if (attrs.get(j) != a || d == '\n' || d == '\t' || d == ATTACHMENT_CHAR) {
                    break;
                }
                w += advance(d, j, 0);
                j++;
            }
            Metrics m = metrics(a);
            g2.setFont(m.font);
            Color color = a.color != null ? a.color : (a.link != null ? Color.blue : Color.black);
            g2.setColor(color.awtColor());
            g2.drawString(text.substring(i, j), x, base);
            if (a.link != null) {
                g2.drawLine(x, base + 1, x + w - 1, base + 1);
            }
            x += w;
            i = j;
        }
        if (editable && focused && s == e && lines.get(lineForIndex(s)) == l) {
            int cx = xOf(l, s);
            g2.setColor(java.awt.Color.black);
            g2.drawLine(cx, l.y, cx, l.y + l.height - 1);
        }
    }

    /*
    ** Size and layout
    */

    public void didSizeBy(int deltaWidth, int deltaHeight) {
        super.didSizeBy(deltaWidth, deltaHeight);
        if (text == null) {
            return; // called from View's constructor
        }
        if (deltaWidth != 0) {
            layoutValid = false;
        }
        if (!fitting) {
            ensureLayout();
        }
    }

    /** Lays out now if the text, the fonts or the width changed, then fits the height. */
    private void ensureLayout() {
        ensureLayoutWithoutFit();
        fitHeight();
    }

    private void ensureLayoutWithoutFit() {
        if (layoutValid) {
            return;
        }
        layoutValid = true;
        layoutLines();
        placeAttachments();
        setDirty(true);
    }

    /** Inside a ScrollView the height is the text's, at least the scroll view's. */
    private void fitHeight() {
        View sv = superview();
        if (fitting || !(sv instanceof ScrollView)) {
            return;
        }
        int h = Math.max(textHeight, sv.height());
        if (h != height()) {
            fitting = true;
            try {
                sizeTo(width(), h);
            } finally {
                fitting = false;
            }
            setDirty(true);
        }
    }

    private void textDidChangeLayout() {
        if (text == null) {
            return;
        }
        layoutValid = false;
        setDirty(true);
        postLayout();
    }

    private void postLayout() {
        if (layoutPosted) {
            return;
        }
        layoutPosted = true;
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                layoutPosted = false;
                ensureLayout();
            }
        });
    }

    private void layoutLines() {
        lines.clear();
        lastAttr = null;
        int n = text.length();
        int avail = width() - 2 * HMARGIN;
        boolean wrap = avail > 0;
        int y = VMARGIN;
        int i = 0;
        while (i < n) {
            int pEnd = text.indexOf("\n", i);
            pEnd = pEnd < 0 ? n : pEnd + 1;
            int indent = attrs.get(i).indent;
            int ls = i;
            do {
                int x = 0;
                int j = ls;
                int brk = -1;
                while (j < pEnd) {
                    char c = text.charAt(j);
                    if (c == '\n') {
                        j++;
                        break;
                    }
                    int w = advance(c, j, x);
                    if (wrap && c != ' ' && j > ls && indent + x + w > avail) {
                        if (brk > ls) {
                            j = brk;
                        }
                        break;
                    }
                    x += w;
                    j++;
                    if (c == ' ' || c == '\t') {
                        brk = j;
                    }
                }
                y += addLine(ls, j, y, indent);
                ls = j;
            } while (ls < pEnd);
            i = pEnd;
        }
        if (n == 0 || text.charAt(n - 1) == '\n') {
            y += addLine(n, n, y, 0);
        }
        textHeight = y + VMARGIN;
    }

    private int addLine(int start, int end, int y, int indent) {
        int asc = 0;
        int desc = 0;
        int lead = 0;
        if (start == end) {
            Metrics m = metrics(start > 0 ? attrs.get(start - 1) : Attr.PLAIN);
            asc = m.ascent;
            desc = m.descent;
            lead = m.leading;
        }
        Attr prev = null;
        for (int i = start; i < end; i++) {
            Attr a = attrs.get(i);
            if (a == prev) {
                continue;
            }
            prev = a;
            Metrics m = metrics(a);
            asc = Math.max(asc, m.ascent);
            desc = Math.max(desc, m.descent);
            lead = Math.max(lead, m.leading);
            if (a.attachment != null) {
                asc = Math.max(asc, a.attachment.height() - a.offset);
                desc = Math.max(desc, a.offset);
            }
        }
        Line l = new Line();
        l.start = start;
        l.end = end;
        l.y = y;
        l.ascent = asc;
        l.height = asc + desc + lead;
        l.x0 = HMARGIN + indent;
        lines.add(l);
        return l.height;
    }

    /** Tells the attachments where they are now, and those that left the text that they did. */
    private void placeAttachments() {
        IdentityHashMap<TextAttachment, Rect> now = new IdentityHashMap<TextAttachment, Rect>();
        int n = text.length();
        for (int i = text.indexOf(String.valueOf(ATTACHMENT_CHAR)); i >= 0 && i < n;
             i = text.indexOf(String.valueOf(ATTACHMENT_CHAR), i + 1)) {
            Attr a = attrs.get(i);
            if (a.attachment == null || now.containsKey(a.attachment)) {
                continue;
            }
            Line l = lines.get(lineForIndex(i));
            TextAttachment t = a.attachment;
            now.put(t, new Rect(xOf(l, i), l.y + l.ascent - t.height() + a.offset, t.width(), t.height()));
        }
        Iterator<Map.Entry<TextAttachment, Rect>> it = placed.entrySet().iterator();
        while (it.hasNext()) {
            TextAttachment t = it.next().getKey();
            if (!now.containsKey(t)) {
                it.remove();
                t.willBecomeInvisible();
            }
        }
        for (Map.Entry<TextAttachment, Rect> en : now.entrySet()) {
            TextAttachment t = en.getKey();
            Rect r = en.getValue();
            Rect old = placed.get(t);
            placed.put(t, r);
            if (old == null) {
                t.willBecomeVisibleWithBounds(new Rect(r));
            } else if (old.x != r.x || old.y != r.y || old.width != r.width || old.height != r.height) {
                t.boundsDidChange(new Rect(r));
            }
        }
    }

    /** Index of the line holding the character index (the last line starting at or before it). */
    private int lineForIndex(int index) {
        int lo = 0;
        int hi = lines.size() - 1;
        while (lo < hi) {
            int mid = (lo + hi + 1) >>> 1;
            if (lines.get(mid).start <= index) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return lo;
    }

    private int lineAtY(int y) {
        int lo = 0;
        int hi = lines.size() - 1;
        while (lo < hi) {
            int mid = (lo + hi + 1) >>> 1;
            if (lines.get(mid).y <= y) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return lo;
    }

    /** x of the left edge of the character index on line l. */
    private int xOf(Line l, int index) {
        int x = 0;
        for (int i = l.start; i < index && i < l.end; i++) {
            x += advance(text.charAt(i), i, x);
        }
        return l.x0 + x;
    }

    /** The caret position nearest to the point. */
    private int indexAt(int px, int py) {
        ensureLayout();
        if (py < VMARGIN) {
            return 0;
        }
        int li = lineAtY(py);
        Line l = lines.get(li);
        if (py >= l.y + l.height && li == lines.size() - 1) {
            return text.length();
        }
        int limit = l.end;
        if (limit > l.start && (text.charAt(limit - 1) == '\n' || li < lines.size() - 1)) {
            limit--;
        }
        int x = l.x0;
        for (int i = l.start; i < limit; i++) {
            int w = advance(text.charAt(i), i, x - l.x0);
            if (px < x + w / 2) {
                return i;
            }
            x += w;
        }
        return limit;
    }

    /** The character under the point, or -1. */
    private int charAt(int px, int py) {
        ensureLayout();
        Line l = lines.get(lineAtY(py));
        if (py < l.y || py >= l.y + l.height) {
            return -1;
        }
        int x = l.x0;
        for (int i = l.start; i < l.end; i++) {
            int w = advance(text.charAt(i), i, x - l.x0);
            if (px >= x && px < x + w) {
                return i;
            }
            x += w;
        }
        return -1;
    }

    private int advance(char c, int index, int x) {
        if (c == '\n') {
            return 0;
        }
        Attr a = attrs.get(index);
        if (c == ATTACHMENT_CHAR && a.attachment != null) {
            return a.attachment.width();
        }
        if (c == '\t') {
            int tab = 8 * Math.max(1, metrics(Attr.PLAIN).widths[' ']);
            return (x / tab + 1) * tab - x;
        }
        Metrics m = metrics(a);
        return c < 256 ? m.widths[c] : m.fm.charWidth(c);
    }

    private Metrics metrics(Attr a) {
        if (a == lastAttr && lastMetrics != null) {
            return lastMetrics;
        }
        Font f = useSingleFont || a.font == null ? viewFont() : a.font;
        lastAttr = a;
        lastMetrics = Metrics.of(f.awtFont());
        return lastMetrics;
    }

    private Font viewFont() {
        if (font == null) {
            font = Font.fontNamed("Helvetica", Font.PLAIN, 12);
        }
        return font;
    }

    /*
    ** Changes
    */

    private int clampStart(Range range) {
        if (range == null) {
            return 0;
        }
        return Math.max(0, Math.min(range.index, text.length()));
    }

    private int clampEnd(Range range, int start) {
        if (range == null) {
            return start;
        }
        long end = (long) range.index + range.length;
        return (int) Math.max(start, Math.min(end, text.length()));
    }

    /** Attributes of text inserted at index: those of the character before (or after), as text. */
    private Attr inheritedAttr(int index) {
        Attr a = Attr.PLAIN;
        if (index > 0) {
            a = attrs.get(index - 1);
        } else if (index < attrs.size()) {
            a = attrs.get(index);
        }
        return a.asText();
    }

    /** Replaces [start, end) with s; newAttrs null means inherited attributes. */
    private void replace(int start, int end, String s, List<Attr> newAttrs) {
        if (newAttrs == null) {
            Attr[] a = new Attr[s.length()];
            Arrays.fill(a, inheritedAttr(start));
            newAttrs = Arrays.asList(a);
        }
        if (owner != null) {
            owner.textWillChange(this, new Range(start, end - start));
        }
        for (int i = start; i < end; i++) {
            if (text.charAt(i) == '\n') {
                newlineCount--;
            }
        }
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\n') {
                newlineCount++;
            }
        }
        text.replace(start, end, s);
        attrs.subList(start, end).clear();
        attrs.addAll(start, newAttrs);
        int delta = s.length() - (end - start);
        anchor = adjust(anchor, start, end, delta);
        caret = adjust(caret, start, end, delta);
        textDidChangeLayout();
        if (owner != null) {
            owner.textDidChange(this, new Range(start, s.length()));
        }
    }

    private static int adjust(int p, int start, int end, int delta) {
        if (p <= start) {
            return p;
        }
        if (p >= end) {
            return p + delta;
        }
        return end + delta;
    }

    /*
    ** Selection, mouse and keys
    */

    private int selStart() {
        return Math.min(anchor, caret);
    }

    private int selEnd() {
        return Math.max(anchor, caret);
    }

    private void setSelection(int newAnchor, int newCaret) {
        int n = text.length();
        newAnchor = Math.max(0, Math.min(newAnchor, n));
        newCaret = Math.max(0, Math.min(newCaret, n));
        if (newAnchor == anchor && newCaret == caret) {
            return;
        }
        anchor = newAnchor;
        caret = newCaret;
        setDirty(true);
        if (owner != null) {
            owner.selectionDidChange(this);
        }
    }

    private void scrollCaretToVisible() {
        scrollRangeToVisible(new Range(caret, 0));
    }

    public int cursorForPoint(int x, int y) {
        int i = charAt(x, y);
        if (i >= 0 && attrs.get(i).link != null) {
            return java.awt.Cursor.HAND_CURSOR;
        }
        return selectable ? java.awt.Cursor.TEXT_CURSOR : java.awt.Cursor.DEFAULT_CURSOR;
    }

    public boolean mouseDown(MouseEvent event) {
        pressedLink = linkRangeAt(event.x, event.y);
        dragged = false;
        downX = event.x;
        downY = event.y;
        if (!selectable) {
            return pressedLink != null;
        }
        if (!focused) {
            setFocusedView();
        }
        int i = indexAt(event.x, event.y);
        if (event.clickCount() == 2) {
            int s = i;
            int e = i;
            while (s > 0 && isWordChar(text.charAt(s - 1))) {
                s--;
            }
            while (e < text.length() && isWordChar(text.charAt(e))) {
                e++;
            }
            setSelection(s, e);
        } else if (event.clickCount() > 2) {
            Range p = (Range) paragraphsForRange(new Range(i, 0)).elementAt(0);
            setSelection(p.index, p.index + p.length);
        } else if ((event.modifiers() & MouseEvent.SHIFT_MASK) != 0) {
            setSelection(anchor, i);
        } else {
            setSelection(i, i);
        }
        return true;
    }

    public void mouseDragged(MouseEvent event) {
        if (Math.abs(event.x - downX) > 2 || Math.abs(event.y - downY) > 2) {
            dragged = true;
        }
        if (!selectable || !dragged) {
            return;
        }
        setSelection(anchor, indexAt(event.x, event.y));
        scrollRectToVisible(new Rect(event.x, event.y, 1, 1));
    }

    public void mouseUp(MouseEvent event) {
        Range link = pressedLink;
        pressedLink = null;
        if (link == null || dragged || owner == null) {
            return;
        }
        Range r = linkRangeAt(event.x, event.y);
        if (r != null && r.index == link.index && r.length == link.length) {
            owner.linkWasSelected(this, link, pressedUrl);
        }
    }

    /** The whole link under the point (pressedUrl gets its url), or null. */
    private Range linkRangeAt(int x, int y) {
        int i = charAt(x, y);
        if (i < 0 || attrs.get(i).link == null) {
            return null;
        }
        String url = attrs.get(i).link;
        int s = i;
        int e = i + 1;
        while (s > 0 && attrs.get(s - 1).link == url) {
            s--;
        }
        while (e < attrs.size() && attrs.get(e).link == url) {
            e++;
        }
        pressedUrl = url;
        return new Range(s, e - s);
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    void startFocus() {
        focused = true;
        if (editable) {
            editing = true;
            if (owner != null) {
                owner.textEditingDidBegin(this);
            }
        }
        setDirty(true);
    }

    void stopFocus() {
        focused = false;
        if (editing) {
            editing = false;
            if (owner != null) {
                owner.textEditingDidEnd(this);
            }
        }
        setDirty(true);
    }

    void keyDown(KeyEvent event) {
        int key = event.key;
        if ((event.modifiers & (MouseEvent.CONTROL_MASK | MouseEvent.META_MASK)) != 0) {
            // command keys that no menu took
            if (key == 'c' || key == 'x' || key == 'v') {
                editCommand(key == 'c' ? "copy" : key == 'x' ? "cut" : "paste");
            } else if (key == 'a' && selectable) {
                setSelection(0, text.length());
            }
            return;
        }
        if (!editable) {
            return;
        }
        boolean shift = (event.modifiers & MouseEvent.SHIFT_MASK) != 0;
        int s = selStart();
        int e = selEnd();
        ensureLayout();
        int li = lineForIndex(caret);
        Line l = lines.get(li);
        switch (key) {
        case KeyEvent.LEFT_ARROW_KEY:
            moveCaret(s != e && !shift ? s : caret - 1, shift);
            return;
        case KeyEvent.RIGHT_ARROW_KEY:
            moveCaret(s != e && !shift ? e : caret + 1, shift);
            return;
        case KeyEvent.UP_ARROW_KEY:
            moveCaret(li == 0 ? 0 : indexAt(xOf(l, caret), lines.get(li - 1).y), shift);
            return;
        case KeyEvent.DOWN_ARROW_KEY:
            moveCaret(li == lines.size() - 1 ? text.length()
                      : indexAt(xOf(l, caret), lines.get(li + 1).y), shift);
            return;
        case KeyEvent.HOME_KEY:
            moveCaret(l.start, shift);
            return;
        case KeyEvent.END_KEY:
            int end = l.end;
            if (end > l.start && (text.charAt(end - 1) == '\n' || li < lines.size() - 1)) {
                end--;
            }
            moveCaret(end, shift);
            return;
        case KeyEvent.PAGE_UP_KEY:
        case KeyEvent.PAGE_DOWN_KEY:
            Rect vis = new Rect();
            computeVisibleRect(vis);
            int dy = Math.max(l.height, vis.height - l.height);
            moveCaret(indexAt(xOf(l, caret), l.y + (key == KeyEvent.PAGE_UP_KEY ? -dy : dy)), shift);
            return;
        case 8:
            if (s == e && s > 0) {
                anchor = s - 1;
            }
            typeString("");
            return;
        case 127:
            if (s == e && e < text.length()) {
                caret = e + 1;
            }
            typeString("");
            return;
        case 10:
        case 13:
            typeString("\n");
            return;
        case 9:
            typeString("\t");
            return;
        default:
            if (key >= 32 && key != 127 && key <= 0xffff) {
                typeString(String.valueOf((char) key));
            }
        }
    }

    private void moveCaret(int to, boolean extend) {
        to = Math.max(0, Math.min(to, text.length()));
        setSelection(extend ? anchor : to, to);
        scrollCaretToVisible();
    }

    /** Replaces the selection with s, as typed, and puts the caret after it. */
    private void typeString(String s) {
        int start = selStart();
        replace(start, selEnd(), s, null);
        setSelection(start + s.length(), start + s.length());
        scrollCaretToVisible();
    }

    /*
    ** Helper classes
    */

    /** Attributes of a character; immutable, shared by runs of characters. */
    private static final class Attr {
        static final String ATTACHMENT = "TextAttachment";
        static final Attr PLAIN = new Attr(null, null, 0, null, null, 0);

        final Font font;
        final Color color;
        final int offset;
        final String link;
        final TextAttachment attachment;
        final int indent;
        private Attr text;

        Attr(Font font, Color color, int offset, String link, TextAttachment attachment, int indent) {
            this.font = font;
            this.color = color;
            this.offset = offset;
            this.link = link;
            this.attachment = attachment;
            this.indent = indent;
        }

        /**
         * Only the font, text color, attachment baseline offset and attachment keys change
         * anything in this stub. Any other key returns the same attributes unchanged, so
         * addAttributeForRange has no visible effect for it. IFC's TextView also accepts other
         * attribute keys, such as those for links and paragraph formats.
         */
        Attr with(String key, Object value) {
            if ("FontKey".equals(key)) {
                return new Attr((Font) value, color, offset, link, attachment, indent);
            } else if ("TextColorKey".equals(key)) {
                return new Attr(font, (Color) value, offset, link, attachment, indent);
            } else if ("TextAttachmentBaselineOffsetKey".equals(key)) {
                int o = value instanceof Number ? ((Number) value).intValue() : 0;
                return new Attr(font, color, o, link, attachment, indent);
            } else if (ATTACHMENT.equals(key)) {
                return new Attr(font, color, offset, link, (TextAttachment) value, indent);
            }
            return this;
        }

        /** These attributes without link, attachment and offset: for inserted text. */
        Attr asText() {
            if (link == null && attachment == null && offset == 0) {
                return this;
            }
            if (text == null) {
                text = new Attr(font, color, 0, null, null, indent);
            }
            return text;
        }
    }

    /** One laid-out line: characters [start, end), top y, height, baseline ascent, left x. */
    private static final class Line {
        int start;
        int end;
        int y;
        int height;
        int ascent;
        int x0;
    }

    /** Font measures, cached per AWT font. */
    private static final class Metrics {
        private static final HashMap<java.awt.Font, Metrics> cache = new HashMap<java.awt.Font, Metrics>();
        private static Graphics2D scratch;

        java.awt.Font font;
        java.awt.FontMetrics fm;
        int[] widths;
        int ascent;
        int descent;
        int leading;

        static Metrics of(java.awt.Font f) {
            Metrics m = cache.get(f);
            if (m == null) {
                if (scratch == null) {
                    scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
                }
                m = new Metrics();
                m.font = f;
                m.fm = scratch.getFontMetrics(f);
                m.widths = m.fm.getWidths();
                m.ascent = m.fm.getAscent();
                m.descent = m.fm.getDescent();
                m.leading = m.fm.getLeading();
                cache.put(f, m);
            }
            return m;
        }
    }

    /** Turns the HTML subset into text and attributes (out, outAttrs). */
    private final class HTMLReader {
        final StringBuilder out = new StringBuilder();
        final ArrayList<Attr> outAttrs = new ArrayList<Attr>();
        private final URL base;
        private final HashMap<String, Attr> shared = new HashMap<String, Attr>();
        private int bold, italic, mono, pre, heading, list;
        private String link;
        private Attr current = Attr.PLAIN;
        private Attr spaceAttr;

        HTMLReader(URL base) {
            this.base = base;
        }

        void parse(String s) throws HTMLParsingException {
            int n = s.length();
            int i = 0;
            while (i < n) {
                char c = s.charAt(i);
                if (c == '<' && i + 1 < n && (Character.isLetter(s.charAt(i + 1)) || s.charAt(i + 1) == '/'
                                              || s.charAt(i + 1) == '!')) {
                    if (s.startsWith("<!--", i)) {
                        int e = s.indexOf("-->", i + 4);
                        if (e < 0) {
                            throw new HTMLParsingException("unterminated comment");
                        }
                        i = e + 3;
                        continue;
                    }
                    i = tag(s, i + 1);
                } else if (c == '&') {
                    int e = s.indexOf(';', i);
                    String ent = e > i && e - i <= 10 ? s.substring(i + 1, e) : null;
                    char r = entity(ent);
                    if (r != 0) {
                        character(r);
                        i = e + 1;
                    } else {
                        character('&');
                        i++;
                    }
                } else {
                    character(c);
                    i++;
                }
            }
        }

        /** Reads the tag after '<' at i, acts on it, returns the index after '>'. */
        private int tag(String s, int i) throws HTMLParsingException {
            int n = s.length();
            boolean end = s.charAt(i) == '/';
            if (end) {
                i++;
            }
            int k = i;
            while (k < n && (Character.isLetterOrDigit(s.charAt(k)) || s.charAt(k) == '!')) {
                k++;
            }
            String name = s.substring(i, k).toUpperCase();
            HashMap<String, String> params = new HashMap<String, String>();
            for (;;) {
                while (k < n && Character.isWhitespace(s.charAt(k))) {
                    k++;
                }
                if (k >= n) {
                    throw new HTMLParsingException("unterminated tag <" + name);
                }
                char c = s.charAt(k);
                if (c == '>') {
                    k++;
                    break;
                }
                int a = k;
                while (k < n && "=> \t\r\n".indexOf(s.charAt(k)) < 0) {
                    k++;
                }
                String key = s.substring(a, k).toUpperCase();
                String value = "";
                while (k < n && Character.isWhitespace(s.charAt(k))) {
                    k++;
                }
                if (k < n && s.charAt(k) == '=') {
                    k++;
                    while (k < n && Character.isWhitespace(s.charAt(k))) {
                        k++;
                    }
                    if (k < n && (s.charAt(k) == '"' || s.charAt(k) == '\'')) {
                        int q = s.indexOf(s.charAt(k), k + 1);
                        if (q < 0) {
                            throw new HTMLParsingException("unterminated value in tag <" + name);
                        }
                        value = s.substring(k + 1, q);
                        k = q + 1;
                    } else {
                        a = k;
                        while (k < n && "> \t\r\n".indexOf(s.charAt(k)) < 0) {
                            k++;
                        }
                        value = s.substring(a, k);
                    }
                } else if (k == a) {
                    k++; // a stray character such as '/'
                }
                params.put(key, value);
            }
            act(name, end, params);
            return k;
        }

        private void act(String name, boolean end, HashMap<String, String> params) {
            int d = end ? -1 : 1;
            if (name.equals("P")) {
                breakLines(end ? 1 : 2);
            } else if (name.equals("BR")) {
                spaceAttr = null;
                append('\n');
            } else if (name.equals("B") || name.equals("STRONG")) {
                bold = Math.max(0, bold + d);
            } else if (name.equals("I") || name.equals("EM")) {
                italic = Math.max(0, italic + d);
            } else if (name.equals("CODE") || name.equals("TT") || name.equals("KBD") || name.equals("SAMP")) {
                mono = Math.max(0, mono + d);
            } else if (name.equals("PRE")) {
                breakLines(1);
                pre = Math.max(0, pre + d);
                mono = Math.max(0, mono + d);
            } else if (name.length() == 2 && name.charAt(0) == 'H' && name.charAt(1) >= '1' && name.charAt(1) <= '6') {
                breakLines(end ? 1 : 2);
                heading = end ? 0 : name.charAt(1) - '0';
            } else if (name.equals("A")) {
                if (end) {
                    link = null;
                } else if (params.get("HREF") != null) {
                    link = resolve(params.get("HREF"));
                }
            } else if (name.equals("UL") || name.equals("OL") || name.equals("DIR") || name.equals("MENU")) {
                breakLines(1);
                list = Math.max(0, list + d);
            } else if (name.equals("LI") && !end) {
                breakLines(1);
                update();
                out.append("\u2022 ");
                outAttrs.add(current);
                outAttrs.add(current);
            } else if (name.equals("DIV") || name.equals("TR") || name.equals("HR") || name.equals("DL")
                       || name.equals("DT") || name.equals("DD") || name.equals("BLOCKQUOTE")) {
                breakLines(1);
            }
            update();
        }

        private String resolve(String href) {
            if (base == null) {
                return href;
            }
            try {
                return new URL(base, href).toString();
            } catch (MalformedURLException e) {
                return href;
            }
        }

        /** Computes the attributes of the text that follows. */
        private void update() {
            int style = (bold > 0 || heading > 0 ? Font.BOLD : 0) | (italic > 0 ? 2 : 0); // 2: italic
            int delta = heading == 1 ? 8 : heading == 2 ? 4 : heading == 3 ? 2 : 0;
            String key = style + " " + mono + " " + delta + " " + list + " " + link;
            Attr a = shared.get(key);
            if (a == null) {
                Font f = null;
                if (style != 0 || mono > 0 || delta != 0) {
                    Font v = viewFont();
                    f = new Font(mono > 0 ? "Courier" : v.name(), style, v.size() + delta);
                }
                a = new Attr(f, link != null ? Color.blue : null, 0, link, null, list * LIST_INDENT);
                shared.put(key, a);
            }
            current = a;
        }

        private void character(char c) {
            if (pre > 0) {
                if (c != '\r') {
                    append(c);
                }
                return;
            }
            if (c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f') {
                char last = out.length() > 0 ? out.charAt(out.length() - 1) : '\n';
                if (spaceAttr == null && last != '\n' && last != ' ') {
                    spaceAttr = current;
                }
                return;
            }
            if (spaceAttr != null) {
                out.append(' ');
                outAttrs.add(spaceAttr);
                spaceAttr = null;
            }
            append(c);
        }

        private void append(char c) {
            out.append(c);
            outAttrs.add(c == '\n' ? current.asText() : current);
        }

        /** Ends the text so far with at least count newlines (nothing at the very start). */
        private void breakLines(int count) {
            spaceAttr = null;
            if (out.length() == 0) {
                return;
            }
            int have = 0;
            for (int i = out.length() - 1; i >= 0 && out.charAt(i) == '\n' && have < count; i--) {
                have++;
            }
            for (; have < count; have++) {
                append('\n');
            }
        }

        private char entity(String e) {
            if (e == null || e.length() == 0) {
                return 0;
            }
            if (e.charAt(0) == '#') {
                try {
                    int v = e.length() > 1 && (e.charAt(1) == 'x' || e.charAt(1) == 'X')
                        ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1));
                    return v > 0 && v < 0xffff ? (char) v : 0;
                } catch (NumberFormatException ex) {
                    return 0;
                }
            }
            String[] names = {"lt", "gt", "amp", "quot", "nbsp", "apos", "copy", "reg"};
            char[] chars = {'<', '>', '&', '"', '\u00a0', '\'', '\u00a9', '\u00ae'};
            for (int i = 0; i < names.length; i++) {
                if (names[i].equalsIgnoreCase(e)) {
                    return chars[i];
                }
            }
            return 0;
        }
    }
}
