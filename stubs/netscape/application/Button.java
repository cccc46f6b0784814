// Stand-in for Netscape IFC's netscape.application.Button, written on java.awt.
package netscape.application;

import netscape.util.Vector;

/**
 * A push button (type 0), check button (type 1, from createCheckButton) or radio button (type 2).
 * A click (press and release inside) sends the command to the target with the button as data;
 * check buttons toggle their state, radio buttons turn on and turn off the other radio buttons of
 * the same superview. A push button's state is on while it is held down. Check and radio buttons
 * without an image draw a box or a circle before the title; with an image they look like push
 * buttons that stay pushed in while on. The alternate image shows while pushed in.
 */
public class Button extends View {
    static final int PUSH = 0, TOGGLE = 1, RADIO = 2;
    static final int GLYPH = 12;

    String title = "";
    Font font = Font.fontNamed("Helvetica", Font.PLAIN, 12);
    Color titleColor = Color.black;
    Color disabledTitleColor = Color.gray;
    Image image;
    Image altImage;
    int imagePosition;
    String command;
    Target target;
    boolean enabled = true;
    boolean state;
    int type = PUSH;
    boolean bordered = true;
    boolean transparent;
    boolean highlighted;

    public Button() {
        super();
    }

    public Button(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    /** A button with a check box before its title, toggled by each click. */
    public static Button createCheckButton(int x, int y, int width, int height) {
        Button button = new Button(x, y, width, height);
        button.type = TOGGLE;
        button.bordered = false;
        button.transparent = true;
        return button;
    }

    public void setTitle(String title) {
        this.title = title == null ? "" : title;
        setDirty(true);
    }

    public String title() {
        return title;
    }

    public void setTitleColor(Color color) {
        titleColor = color;
        setDirty(true);
    }

    public void setDisabledTitleColor(Color color) {
        disabledTitleColor = color;
        setDirty(true);
    }

    public void setImage(Image image) {
        this.image = image;
        setDirty(true);
    }

    public void setAltImage(Image image) {
        altImage = image;
        setDirty(true);
    }

    /** 0: the image left of the title (the only position the project uses). */
    public void setImagePosition(int position) {
        imagePosition = position;
        setDirty(true);
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String command() {
        return command;
    }

    public void setTarget(Target target) {
        this.target = target;
    }

    public Target target() {
        return target;
    }

    public void setEnabled(boolean flag) {
        enabled = flag;
        if (!flag) {
            highlighted = false;
        }
        setDirty(true);
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Turning a radio button on turns off the other radio buttons of its superview. */
    public void setState(boolean flag) {
        if (flag && type == RADIO && superview() != null) {
            Vector views = superview().subviews();
            for (int i = 0; i < views.count(); i++) {
                Object v = views.elementAt(i);
                if (v != this && v instanceof Button && ((Button) v).type == RADIO
                    && ((Button) v).state) {
                    ((Button) v).state = false;
                    ((Button) v).setDirty(true);
                }
            }
        }
        if (state != flag) {
            state = flag;
            setDirty(true);
        }
    }

    public boolean state() {
        return state;
    }

    /** 0 push, 1 check, 2 radio. */
    public void setType(int type) {
        this.type = type;
        setDirty(true);
    }

    public int type() {
        return type;
    }

    public void setBordered(boolean flag) {
        bordered = flag;
        setDirty(true);
    }

    public void setTransparent(boolean flag) {
        transparent = flag;
        setDirty(true);
    }

    public boolean isTransparent() {
        return transparent || (type != PUSH && image == null);
    }

    /** Sends the command to the target, with this button as data. */
    public void sendCommand() {
        if (target != null && command != null) {
            target.performCommand(command, this);
        }
    }

    public boolean mouseDown(MouseEvent event) {
        if (!enabled) {
            return false;
        }
        if (type == PUSH) {
            setState(true);
        } else {
            highlighted = true;
            setDirty(true);
        }
        return true;
    }

    public void mouseDragged(MouseEvent event) {
        boolean inside = enabled && localBounds().contains(event.x, event.y);
        if (type == PUSH) {
            setState(inside);
        } else if (highlighted != inside) {
            highlighted = inside;
            setDirty(true);
        }
    }

    public void mouseUp(MouseEvent event) {
        boolean inside = enabled && localBounds().contains(event.x, event.y);
        highlighted = false;
        if (type == PUSH) {
            setState(false);
        } else if (inside) {
            setState(type == RADIO ? true : !state);
        }
        setDirty(true);
        if (inside) {
            sendCommand();
        }
    }

    boolean hasGlyph() {
        return type != PUSH && image == null;
    }

    boolean pushedIn() {
        return type == PUSH ? state : state || highlighted;
    }

    public Size minSize() {
        FontMetrics fm = font.fontMetrics();
        int tw = title.length() > 0 ? fm.stringWidth(title) : 0;
        int th = fm.stringHeight();
        if (hasGlyph()) {
            return new Size(GLYPH + 8 + tw, Math.max(GLYPH, th) + 4);
        }
        int iw = image == null ? 0 : image.width();
        int ih = image == null ? 0 : image.height();
        int gap = iw > 0 && tw > 0 ? 3 : 0;
        int margin = bordered ? 8 : 2;
        return new Size(iw + gap + tw + 2 * margin, Math.max(ih, th) + 2 * (bordered ? 4 : 1));
    }

    public void drawView(Graphics g) {
        int w = width(), h = height();
        boolean down = pushedIn();
        FontMetrics fm = font.fontMetrics();
        if (!isTransparent()) {
            g.setColor(Color.lightGray);
            g.fillRect(0, 0, w, h);
        }
        if (hasGlyph()) {
            int gy = (h - GLYPH) / 2;
            drawGlyph(g, 2, gy, down);
            drawTitle(g, fm, 2 + GLYPH + 5, h);
            return;
        }
        if (bordered) {
            if (down) {
                BezelBorder.drawLoweredButtonBezel(g, 0, 0, w, h);
            } else {
                BezelBorder.raisedButtonBezel().drawInRect(g, 0, 0, w, h);
            }
        }
        Image img = down && altImage != null ? altImage : image;
        int tw = title.length() > 0 ? fm.stringWidth(title) : 0;
        int iw = img == null ? 0 : img.width();
        int gap = iw > 0 && tw > 0 ? 3 : 0;
        int x = (w - iw - gap - tw) / 2;
        int shift = down && bordered ? 1 : 0;
        if (img != null) {
            img.drawAt(g, x + shift, (h - img.height()) / 2 + shift);
        }
        if (tw > 0) {
            drawTitle(g, fm, x + iw + gap + shift, h + 2 * shift);
        }
    }

    void drawTitle(Graphics g, FontMetrics fm, int x, int h) {
        if (title.length() == 0) {
            return;
        }
        g.setFont(font);
        g.setColor(enabled ? titleColor : disabledTitleColor);
        g.drawString(title, x, (h - fm.stringHeight()) / 2 + fm.ascent());
    }

    /** The check box or radio circle, GLYPH pixels square, at x, y. */
    void drawGlyph(Graphics g, int x, int y, boolean down) {
        java.awt.Graphics2D a = g.awt();
        java.awt.Color mark = enabled ? java.awt.Color.black : java.awt.Color.gray;
        java.awt.Color face = highlighted || !enabled ? java.awt.Color.lightGray : java.awt.Color.white;
        if (type == RADIO) {
            Object aa = a.getRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING);
            a.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING,
                java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
            a.setColor(face);
            a.fillOval(x, y, GLYPH, GLYPH);
            a.setColor(java.awt.Color.gray);
            a.drawArc(x, y, GLYPH - 1, GLYPH - 1, 45, 180);
            a.setColor(java.awt.Color.white);
            a.drawArc(x, y, GLYPH - 1, GLYPH - 1, 225, 180);
            a.setColor(java.awt.Color.darkGray);
            a.drawArc(x + 1, y + 1, GLYPH - 3, GLYPH - 3, 45, 180);
            if (state) {
                a.setColor(mark);
                a.fillOval(x + 3, y + 3, GLYPH - 6, GLYPH - 6);
            }
            a.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, aa);
        } else {
            a.setColor(face);
            a.fillRect(x, y, GLYPH, GLYPH);
            BezelBorder.loweredBezel().drawInRect(g, x, y, GLYPH, GLYPH);
            if (state) {
                a.setColor(mark);
                for (int i = 0; i < 2; i++) {
                    a.drawLine(x + 3, y + 5 + i, x + 5, y + 7 + i);
                    a.drawLine(x + 5, y + 7 + i, x + 9, y + 3 + i);
                }
            }
        }
    }
}
