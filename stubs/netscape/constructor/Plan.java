// Stand-in for Netscape IFC Constructor's netscape.constructor.Plan: reads a ui/<Name>.planb text plan (Deserializer syntax).
package netscape.constructor;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;

import netscape.application.*;
import netscape.util.*;

/**
 * A window layout read from a text file in the Deserializer syntax:
 * <pre>
 * { size = "w h"; views = ( { class = Button; name = ok; bounds = "x y w h"; ... }, ... ); }
 * </pre>
 * View keys: class (View, ContainerView, Button, TextField, TextView, Popup, ListView,
 * ScrollGroup, or a full class name with a no-argument constructor), name, bounds, resize
 * ("horizontal vertical" resize instructions), autoResize, kind (Button: push, check, radio;
 * TextField: label), title, text, font ("name style size"), color, backgroundColor (a color name or
 * "r g b"), border (loweredBezel, raisedButtonBezel, blackLine, empty), image (an IFC built-in image
 * name), command, items (Popup titles, each sending command), editable, selectable, transparent,
 * wraps (TextField: wrap long lines), enabled, state, scrollBars ("horizontal vertical" display),
 * contentView (ScrollGroup: one view table), subviews. Components with a command send it to the
 * plan's target.
 */
public class Plan {
    Size size;
    Vector views = new Vector();
    Hashtable named = new Hashtable();
    Vector targeted = new Vector();
    Target target;
    View contents;

    public Plan(String planPath) throws IOException {
        this(planPath, null);
    }

    /** Throws IOException when the file cannot be read, IllegalArgumentException when it is no plan. */
    public Plan(String planPath, Target target) throws IOException {
        Object root;
        FileInputStream in = new FileInputStream(planPath);
        try {
            root = new Deserializer(new BufferedInputStream(in)).readObject();
        } catch (DeserializationException e) {
            throw new IllegalArgumentException(planPath + ": " + e.getMessage());
        } finally {
            in.close();
        }
        if (!(root instanceof Hashtable)) {
            throw new IllegalArgumentException(planPath + ": not a plan");
        }
        Hashtable plan = (Hashtable) root;
        try {
            Vector list = (Vector) plan.get("views");
            int n = list == null ? 0 : list.count();
            for (int i = 0; i < n; i++) {
                views.addElement(viewFrom((Hashtable) list.elementAt(i)));
            }
        } catch (RuntimeException e) {
            throw new IllegalArgumentException(planPath + ": " + e, e);
        }
        int[] s = ints((String) plan.get("size"), 2);
        if (s != null) {
            size = new Size(s[0], s[1]);
        } else {
            Rect r = boundingRect();
            size = new Size(r.x + r.width, r.y + r.height);
        }
        unarchiveObjects(target);
    }

    /** The component archived under name, or null. */
    public Object componentNamed(String name) {
        return named.get(name);
    }

    /** Makes target the target of every component of the plan that sends a command. */
    public void unarchiveObjects(Target target) {
        this.target = target;
        int n = targeted.count();
        for (int i = 0; i < n; i++) {
            Object o = targeted.elementAt(i);
            if (o instanceof Button) {
                ((Button) o).setTarget(target);
            } else if (o instanceof TextField) {
                ((TextField) o).setTarget(target);
            } else if (o instanceof Popup) {
                ((Popup) o).setTarget(target);
            } else if (o instanceof ListView) {
                ((ListView) o).setTarget(target);
            }
        }
    }

    public void addContentsToView(View view) {
        int n = views.count();
        for (int i = 0; i < n; i++) {
            view.addSubview((View) views.elementAt(i));
        }
    }

    /** A view of the plan's size holding the top-level views (the same view on every call). */
    public View viewWithContents() {
        if (contents == null) {
            contents = new View(0, 0, size.width, size.height);
            addContentsToView(contents);
        }
        return contents;
    }

    public Size size() {
        return new Size(size.width, size.height);
    }

    /** The union of the top-level views' bounds. */
    public Rect boundingRect() {
        Rect r = null;
        int n = views.count();
        for (int i = 0; i < n; i++) {
            Rect b = ((View) views.elementAt(i)).bounds();
            if (r == null) {
                r = new Rect(b);
            } else {
                r.unionWith(b);
            }
        }
        return r == null ? new Rect() : r;
    }

    /** Moves the top-level views so that their union starts at 0,0 and makes it the plan's size. */
    public void sizeToFit() {
        Rect r = boundingRect();
        moveBy(-r.x, -r.y);
        size = new Size(r.width, r.height);
    }

    public void moveBy(int dx, int dy) {
        int n = views.count();
        for (int i = 0; i < n; i++) {
            View v = (View) views.elementAt(i);
            v.moveTo(v.x() + dx, v.y() + dy);
        }
    }

    View viewFrom(Hashtable p) {
        String cls = string(p, "class", "View");
        String kind = string(p, "kind", "");
        int[] b = ints((String) p.get("bounds"), 4);
        if (b == null) {
            b = new int[4];
        }
        View v;
        if (cls.equals("Button") && kind.equals("check")) {
            v = Button.createCheckButton(b[0], b[1], b[2], b[3]);
        } else if (cls.equals("TextField") && kind.equals("label")) {
            v = TextField.createLabel(string(p, "text", ""), font(p));
        } else {
            v = (View) instantiate(cls.indexOf('.') < 0 ? "netscape.application." + cls : cls);
        }
        v.setBounds(b[0], b[1], b[2], b[3]);
        String name = (String) p.get("name");
        if (name != null) {
            named.put(name, v);
        }
        int[] resize = ints((String) p.get("resize"), 2);
        if (resize != null) {
            v.setHorizResizeInstruction(resize[0]);
            v.setVertResizeInstruction(resize[1]);
        }
        if (p.get("autoResize") != null) {
            v.setAutoResizeSubviews(bool(p, "autoResize"));
        }
        String command = (String) p.get("command");
        Color color = color((String) p.get("color"));
        Color background = color((String) p.get("backgroundColor"));

        if (v instanceof Button) {
            Button button = (Button) v;
            if (kind.equals("radio")) {
                button.setType(2);
            }
            if (p.get("title") != null) {
                button.setTitle(string(p, "title", ""));
            }
            if (p.get("image") != null) {
                button.setImage(builtInImage(string(p, "image", "")));
            }
            if (color != null) {
                button.setTitleColor(color);
            }
            if (p.get("transparent") != null) {
                button.setTransparent(bool(p, "transparent"));
            }
            if (p.get("state") != null) {
                button.setState(bool(p, "state"));
            }
            if (p.get("enabled") != null) {
                button.setEnabled(bool(p, "enabled"));
            }
            if (command != null) {
                button.setCommand(command);
            }
        } else if (v instanceof TextField) {
            TextField field = (TextField) v;
            if (!kind.equals("label")) {
                if (p.get("font") != null) {
                    field.setFont(font(p));
                }
                if (p.get("text") != null) {
                    field.setStringValue(string(p, "text", ""));
                }
            }
            if (p.get("editable") != null) {
                field.setEditable(bool(p, "editable"));
            }
            if (p.get("wraps") != null) {
                field.setWrapsContents(bool(p, "wraps"));
            }
            if (p.get("selectable") != null) {
                field.setSelectable(bool(p, "selectable"));
            }
            if (p.get("transparent") != null) {
                field.setTransparent(bool(p, "transparent"));
            }
            if (color != null) {
                field.setTextColor(color);
            }
            if (background != null) {
                field.setBackgroundColor(background);
            }
            if (p.get("border") != null) {
                field.setBorder(border(string(p, "border", "")));
            }
            if (p.get("enabled") != null) {
                field.setEnabled(bool(p, "enabled"));
            }
            if (command != null) {
                field.setCommand(command);
            }
        } else if (v instanceof TextView) {
            TextView text = (TextView) v;
            if (p.get("font") != null) {
                text.setFont(font(p));
            }
            if (p.get("text") != null) {
                text.setString(string(p, "text", ""));
            }
            if (p.get("editable") != null) {
                text.setEditable(bool(p, "editable"));
            }
            if (p.get("selectable") != null) {
                text.setSelectable(bool(p, "selectable"));
            }
            if (p.get("transparent") != null) {
                text.setTransparent(bool(p, "transparent"));
            }
            if (background != null) {
                text.setBackgroundColor(background);
            }
        } else if (v instanceof Popup) {
            Popup popup = (Popup) v;
            Vector items = (Vector) p.get("items");
            int n = items == null ? 0 : items.count();
            for (int i = 0; i < n; i++) {
                popup.addItem((String) items.elementAt(i), command);
            }
            if (n > 0) {
                popup.selectItemAt(0);
            }
            if (p.get("enabled") != null) {
                popup.setEnabled(bool(p, "enabled"));
            }
        } else if (v instanceof ListView) {
            if (command != null) {
                ((ListView) v).setCommand(command);
            }
        } else if (v instanceof ScrollGroup) {
            ScrollGroup group = (ScrollGroup) v;
            int[] bars = ints((String) p.get("scrollBars"), 2);
            if (bars != null) {
                group.setHorizScrollBarDisplay(bars[0]);
                group.setVertScrollBarDisplay(bars[1]);
            }
            if (p.get("border") != null) {
                group.setBorder(border(string(p, "border", "")));
            }
            if (background != null) {
                group.setBackgroundColor(background);
            }
            Hashtable content = (Hashtable) p.get("contentView");
            if (content != null) {
                group.setContentView(viewFrom(content));
            }
        } else if (v instanceof ContainerView) {
            ContainerView box = (ContainerView) v;
            if (p.get("border") != null) {
                box.setBorder(border(string(p, "border", "")));
            }
            if (p.get("title") != null) {
                box.setTitle(string(p, "title", ""));
            }
            if (p.get("image") != null) {
                box.setImage(builtInImage(string(p, "image", "")));
            }
        }
        if (command != null) {
            targeted.addElement(v);
        }
        Vector subviews = (Vector) p.get("subviews");
        int n = subviews == null ? 0 : subviews.count();
        for (int i = 0; i < n; i++) {
            v.addSubview(viewFrom((Hashtable) subviews.elementAt(i)));
        }
        return v;
    }

    static Object instantiate(String className) {
        try {
            Constructor<?> c = Class.forName(className).getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot create a " + className + ": " + e, e);
        }
    }

    static String string(Hashtable p, String key, String otherwise) {
        Object o = p.get(key);
        return o == null ? otherwise : o.toString();
    }

    static boolean bool(Hashtable p, String key) {
        return "true".equals(p.get(key));
    }

    /** count integers separated by spaces, or null for a null string. */
    static int[] ints(String s, int count) {
        if (s == null) {
            return null;
        }
        java.util.StringTokenizer t = new java.util.StringTokenizer(s);
        int[] r = new int[count];
        for (int i = 0; i < count; i++) {
            r[i] = Integer.parseInt(t.nextToken());
        }
        return r;
    }

    static Font font(Hashtable p) {
        String s = (String) p.get("font");
        if (s == null) {
            return Font.fontNamed("Helvetica", Font.PLAIN, 12);
        }
        java.util.StringTokenizer t = new java.util.StringTokenizer(s);
        String name = t.nextToken();
        int style = Integer.parseInt(t.nextToken());
        return Font.fontNamed(name, style, Integer.parseInt(t.nextToken()));
    }

    static Color color(String s) {
        if (s == null) {
            return null;
        }
        if (Character.isDigit(s.charAt(0))) {
            int[] c = ints(s, 3);
            return new Color(c[0], c[1], c[2]);
        }
        if (s.equals("black")) return Color.black;
        if (s.equals("blue")) return Color.blue;
        if (s.equals("darkGray")) return Color.darkGray;
        if (s.equals("gray")) return Color.gray;
        if (s.equals("green")) return Color.green;
        if (s.equals("lightGray")) return Color.lightGray;
        if (s.equals("red")) return Color.red;
        if (s.equals("white")) return Color.white;
        if (s.equals("yellow")) return Color.yellow;
        throw new IllegalArgumentException("unknown color " + s);
    }

    static Border border(String s) {
        if (s.equals("loweredBezel")) return BezelBorder.loweredBezel();
        if (s.equals("raisedButtonBezel")) return BezelBorder.raisedButtonBezel();
        if (s.equals("blackLine")) return LineBorder.blackLine();
        if (s.equals("empty")) return new EmptyBorder();
        throw new IllegalArgumentException("unknown border " + s);
    }

    static Image builtInImage(String name) {
        return Bitmap.bitmapNamed("netscape/application/" + name + ".gif", true, true);
    }
}
