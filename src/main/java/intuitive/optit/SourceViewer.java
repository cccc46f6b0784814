/*
 * Shows a class's source text in a read-only text view and marks requested lines with yellow
 * bands. The show methods store each request in the input fields. When that class's text is not
 * loaded yet, they show a loading message and defer the work through performCommandLater to
 * performCommand, which replays the stored input. Text comes from the application's source code
 * manager and is cached by class name. rangesForLines turns line numbers into character ranges,
 * highlightRectFromRange turns ranges into band rectangles, and layoutButtons adds up and down
 * buttons for jumping between bands.
 */
package intuitive.optit;

import netscape.application.Application;
import netscape.application.Bitmap;
import netscape.application.Color;
import netscape.application.Font;
import netscape.application.Graphics;
import netscape.application.Range;
import netscape.application.Rect;
import netscape.application.ScrollView;
import netscape.application.Target;
import netscape.application.TextView;
import netscape.util.Vector;

public class SourceViewer extends TextView
                          implements Target
{
    /**
     * Cache key of the text now in the view; null means nothing is cached, so the next show
     * request loads the text again.
     */
    private String currentClassName;
    private String currentFilename;
    /**
     * Text from the last successful load; rangesForLines counts lines in it rather than in the
     * view, which may be showing a message instead.
     */
    private String currentString;
    /**
     * Band rectangles in view coordinates, drawn by drawView and used to place buttons;
     * highlightRanges keeps the character ranges they came from so didSizeBy can rebuild them
     * after the text rewraps.
     */
    private Vector highlightRects = new Vector();
    private Vector highlightRanges = new Vector();
    private Color selectionColor = new Color(241, 223, 26);
    /**
     * The input fields hold the last request, which performCommand and browseSourceFile read later
     * to replay it; inputIsForMethod picks which of the two show paths they feed.
     */
    private boolean inputIsForMethod;
    private String inputClassName;
    private String inputFilename;
    private int inputFirstLineNumber;
    private int inputLastLineNumber;
    private int inputLineNumbers[];
    private BrowseButton browseButton;
    /**
     * Outcome of the last load, returned on a cache hit, so an unavailable class is not looked up
     * again until the cache key is cleared.
     */
    private boolean isLoaded;
    /**
     * Scroll buttons currently added as subviews, kept so layoutButtons can remove them before
     * building new ones.
     */
    private Vector buttons = new Vector();
    private Font messageFont;
    private Font boldMessageFont;
    private static int BUTTON_WIDTH = 16;
    private static int BUTTON_HEIGHT = 13;

    /**
     * Code is drawn in 12 point Courier and messages in 16 point plain and bold Helvetica faces;
     * the view can't be edited or selected, so the bands drawn by drawView are the only marking.
     */
    public SourceViewer(int i, int j, int k, int l)
    {
	super(i, j, k, l);
        setFont(new Font("Courier", Font.PLAIN, 12));
        Font font = Font.fontNamed("Helvetica", Font.PLAIN, 12);
        messageFont = new Font(font.name(), Font.PLAIN, 16);
        boldMessageFont = new Font(font.name(), Font.BOLD, 16);
        setEditable(false);
        setSelectable(false);
	setTransparent(true);
    }

    /**
     * Forgets the cached class so the next show request fetches the text again; the view's
     * contents stay until then.
     */
    public void cleanCache()
    {
	currentClassName = null;
	currentFilename = null;
    }

    /**
     * Puts the class's text in the view, or the unavailable notice, and returns whether text is
     * shown. A cache hit is decided by the class name alone, as long as some filename is recorded,
     * and returns the earlier outcome without calling the manager.
     */
    private boolean readSourceForClassName(String className, String filename)
    {
        if(currentClassName != null && currentFilename != null && currentClassName.equals(className) && currentFilename != null)
            return isLoaded;
        String str = ((OptIt)Application.application()).sourceCodeManager().sourceCodeForClass(className, filename);
	if (str != null)
	{
	    setString(str);
	    currentClassName = className;
	    currentFilename = filename;
	    currentString = str;
	    isLoaded = true;
	    return true;
	}
	// The key is recorded on failure too, so a repeat request returns false at once;
	// displayUnavailableMessage reads currentClassName for its text, so it must be set first.
	currentClassName = className;
	currentFilename = filename;
        displayUnavailableMessage();
        isLoaded = false;
        return false;
    }

    /**
     * Marks each non-empty band for repaint; callers run it before clearing the list, to erase old
     * bands, and after filling it, to paint new ones.
     */
    void dirtyHighlightRects()
    {
        int i = highlightRects.count();
        for(int j = 0; j < i; j++)
        {
            Rect rect = (Rect)highlightRects.elementAt(j);
            if(rect.width > 0 && rect.height > 0)
                addDirtyRect(rect);
        }
    }

    /**
     * Returns the band with the smallest y, or null when there are none; on a tie the earlier band
     * is kept.
     */
    Rect firstHighlightRect()
    {
        Rect rect = null;
        int i = highlightRects.count();
        for(int j = 0; j < i; j++)
        {
            Rect rect1 = (Rect)highlightRects.elementAt(j);
            if(rect == null)
                rect = rect1;
            else
            if(rect.y > rect1.y)
                rect = rect1;
        }

        return rect;
    }

    /**
     * Highlights a method as one band from the start of its first line to the end of its last.
     * rangesForLines gives two ranges, joined here by union, unless the lines are adjacent and
     * merged into one; one range is left when the last line lies past the text, and none when the
     * first does.
     */
    public void _showSourceCodeForMethod(String className, String filename, int firstLineNumber, int lastLineNumber)
    {
        Range range;
	if (readSourceForClassName(className, filename))
        {
            int ai[] = new int[2];
            ai[0] = firstLineNumber;
            ai[1] = lastLineNumber;
            Vector vector = rangesForLines(currentString, ai);
            if(vector.count() == 2)
            {
                range = (Range)vector.elementAt(0);
                range.unionWith((Range)vector.elementAt(1));
            } else
            if(vector.count() == 1)
                range = (Range)vector.elementAt(0);
            else
                range = new Range();
            dirtyHighlightRects();
            highlightRects.removeAllElements();
            highlightRanges.removeAllElements();
            // Removes the old bands' buttons; the call after the band is added rebuilds them, and
            // with a single band it adds none.
            layoutButtons();
            if(!range.isNullRange())
            {
                // A null rect means an end of the range has no layout rect; then nothing is
                // highlighted or scrolled.
                Rect rect = highlightRectFromRange(range);
                if(rect != null)
                {
                    highlightRects.addElement(rect);
                    highlightRanges.addElement(range);
                    layoutButtons();
                    centerRectToVisible(firstHighlightRect());
                    dirtyHighlightRects();
                }
            }
        }
    }

    /**
     * Highlights each requested line as its own band, with runs of consecutive lines merged by
     * rangesForLines, then centres the topmost band. A range with no rect is dropped from both
     * lists so they stay in step.
     */
    public void _showSourceCodeForLines(String className, String filename, int lineNumbers[])
    {
	if (readSourceForClassName(className, filename))
	{
            dirtyHighlightRects();
            highlightRects.removeAllElements();
            highlightRanges.removeAllElements();
            Vector vector = rangesForLines(currentString, lineNumbers);
            int i = vector.count();
            for(int j = 0; j < i; j++)
            {
                Range range = (Range)vector.elementAt(j);
                Rect rect = highlightRectFromRange(range);
                if(rect != null)
                {
                    highlightRects.addElement(rect);
                    highlightRanges.addElement(range);
                }
            }

            layoutButtons();
            if(highlightRects.count() > 0)
            {
                centerRectToVisible(firstHighlightRect());
                dirtyHighlightRects();
            }
	}
    }

    /**
     * Recomputes band rectangles from the given ranges after the text is laid out again;
     * highlightRanges itself is left unchanged.
     */
    public void makeHightlightRectFromRanges(Vector vector)
    {
        dirtyHighlightRects();
        highlightRects.removeAllElements();
        int i = vector.count();
        for(int j = 0; j < i; j++)
        {
            Rect rect = highlightRectFromRange((Range)vector.elementAt(j));
            if(rect != null)
                highlightRects.addElement(rect);
        }

        dirtyHighlightRects();
        layoutButtons();
    }

    public void showSourceCodeForLine(String className, String filename, int i)
    {
        int ai[] = new int[1];
        ai[0] = i;
        showSourceCodeForLines(className, filename, ai);
    }

    /**
     * The request is stored in every case. When the class is cached the bands are drawn now;
     * otherwise a loading message appears and _showSourceCodeForLines runs later. displayMessage
     * clears the cache key, so the deferred call fetches the text again, and it reads the input
     * fields when it runs, so a newer request made in between replaces this one.
     */
    public void showSourceCodeForLines(String className, String filename, int lineNumbers[])
    {
        if(currentClassName != null && currentFilename != null && currentClassName.equals(className) && currentFilename != null)
        {
            inputIsForMethod = false;
            inputClassName = className;
            inputFilename = filename;
            inputLineNumbers = lineNumbers;
            _showSourceCodeForLines(className, filename, lineNumbers);
        } else
        {
            inputIsForMethod = false;
            inputClassName = className;
            inputFilename = filename;
            inputLineNumbers = lineNumbers;
            Application.application().performCommandLater(this, "_showSourceCodeForLines", null, false);
            displayMessage((new StringBuffer("Loading ")).append(filename).append("...").toString());
        }
    }

    /**
     * Same flow as showSourceCodeForLines, storing the first and last line and deferring
     * _showSourceCodeForMethod when the class is not cached.
     */
    public void showSourceCodeForMethod(String className, String filename, int firstLineNumber, int lastLineNumber)
    {
        if(currentClassName != null && currentFilename != null && currentClassName.equals(className) && currentFilename != null)
        {
            inputIsForMethod = true;
            inputClassName = className;
            inputFilename = filename;
            inputFirstLineNumber = firstLineNumber;
            inputLastLineNumber = lastLineNumber;
            _showSourceCodeForMethod(className, filename, firstLineNumber, lastLineNumber);
        } else
        {
            inputIsForMethod = true;
            inputClassName = className;
            inputFilename = filename;
            inputFirstLineNumber = firstLineNumber;
            inputLastLineNumber = lastLineNumber;
            Application.application().performCommandLater(this, "_showSourceCodeForMethod", null, false);
            displayMessage((new StringBuffer("Loading ")).append(filename).append("...").toString());
        }
    }

    /**
     * The two deferred show commands ignore obj and use the stored input; the scroll commands
     * receive the clicked ScrollButton as obj. Any other command is ignored.
     */
    public void performCommand(String command, Object obj)
    {
        if(command.equals("_showSourceCodeForLines"))
            _showSourceCodeForLines(inputClassName, inputFilename, inputLineNumbers);
        else
        if(command.equals("_showSourceCodeForMethod"))
            _showSourceCodeForMethod(inputClassName, inputFilename, inputFirstLineNumber, inputLastLineNumber);
        else
        if(command.equals("browse"))
            browseSourceFile();
        else
        if(command.equals("scrollToPreviousRect"))
            scrollToPreviousRect((ScrollButton)obj);
        else
        if(command.equals("scrollToNextRect"))
            scrollToNextRect((ScrollButton)obj);
    }

    /**
     * On a non-null result from the manager, the cache key is cleared so the text is fetched
     * again, and the last request is replayed through the path that made it.
     */
    void browseSourceFile()
    {
	if (((OptIt)Application.application()).sourceCodeManager().browseSourceCodeForClass(inputClassName, inputFilename, this) != null)
	{
            currentClassName = null;
            currentFilename = null;
            if(inputIsForMethod)
                _showSourceCodeForMethod(inputClassName, inputFilename, inputFirstLineNumber, inputLastLineNumber);
            else
                _showSourceCodeForLines(inputClassName, inputFilename, inputLineNumbers);
	}
    }

    /**
     * Shows the message after a leading newline, all in the message font; clearing the cache key
     * makes the next show request reload the text.
     */
    private void displayMessage(String s)
    {
        setString((new StringBuffer("\n")).append(s).toString());
        addAttributeForRange("FontKey", messageFont, new Range(0, length()));
        currentClassName = null;
        currentFilename = null;
        highlightRects.removeAllElements();
        layoutButtons();
    }

    /**
     * Builds the notice piece by piece so only the class name is bold, then inserts the browse
     * button as a text attachment at the end, with a baseline offset of 4 on its one character.
     * The same BrowseButton is reused across calls.
     */
    private void displayUnavailableMessage()
    {
        setString("");
        Range range = appendString("\nSource code for class ");
        addAttributeForRange("FontKey", messageFont, range);
        range = appendString(currentClassName);
        addAttributeForRange("FontKey", boldMessageFont, range);
        range = appendString(" unavailable.");
        addAttributeForRange("FontKey", messageFont, range);
        range = appendString("\nPress the following button to locate the source file: ");
        addAttributeForRange("FontKey", messageFont, range);
        Range range1 = new Range(range.index + range.length, 0);
        if(browseButton == null)
            browseButton = new BrowseButton(this);
        replaceRangeWithTextAttachment(range1, browseButton);
        addAttributeForRange("TextAttachmentBaselineOffsetKey", new Integer(4), new Range(range.index + range.length, 1));
        highlightRects.removeAllElements();
        layoutButtons();
    }

    private BrowseButton browseButton()
    {
        if(browseButton == null)
            browseButton = new BrowseButton(this);
        return browseButton;
    }

    /**
     * Makes a band from the rects of the range's first and last characters, stretched to the view
     * width less 2 pixels on each side; the two y steps move it down 1 pixel in all. Returns null
     * if either character yields no rect.
     */
    public Rect highlightRectFromRange(Range range)
    {
        Rect rect = null;
        Rect rect1 = null;
        Vector vector = rectsForRange(new Range(range.index, 1));
        if(vector.count() > 0)
            rect = (Rect)vector.elementAt(0);
        vector = rectsForRange(new Range(range.index + range.length - 1, 1));
        if(vector.count() > 0)
            rect1 = (Rect)vector.elementAt(0);
        Rect rect2 = null;
        if(rect != null && rect1 != null)
        {
            rect2 = rect;
            rect2.unionWith(rect1);
            rect2.x = 2;
            rect2.width = localBounds().width - 4;
            rect2.y--;
            rect2.y += 2;
        }
        return rect2;
    }

    /**
     * A width change rewraps the text and moves lines, so the bands are rebuilt from their ranges;
     * a change in height alone keeps them.
     */
    public void didSizeBy(int i, int j)
    {
        super.didSizeBy(i, j);
        if(i != 0 && highlightRects != null && highlightRects.count() > 0)
            makeHightlightRectFromRanges(highlightRanges);
    }

    /**
     * Needs a non-null rect and a ScrollView superview. Example: a band at y 500, 30 high, in a
     * 400 pixel visible area gives 500 - 185 = 315, so the view scrolls to -315 and the band
     * starts 185 pixels below the top.
     */
    public void centerRectToVisible(Rect rect)
    {
        Rect rect1 = new Rect();
        computeVisibleRect(rect1);
        int i = rect.y - (rect1.height - rect.height) / 2;
        ((ScrollView)superview()).scrollTo(x(), -i);
    }

    /**
     * With a class name, asks for a -g compile and shows the class name in bold; with null, it
     * shows an empty message.
     */
    public void displaySourceMissingMessage(String className)
    {
        if(className != null)
        {
            setString("No source code information available.\nUse -g to compile ");
            addAttributeForRange("FontKey", messageFont, new Range(0, length()));
            Range range = appendString(className);
            addAttributeForRange("FontKey", boldMessageFont, range);
            currentClassName = null;
            currentFilename = null;
            highlightRects.removeAllElements();
            layoutButtons();
        } else
        {
            displayMessage("");
        }
    }

    public void displayExpectingMessage()
    {
        displayMessage("Expecting source location...");
    }

    /**
     * Empties the text and resets the cache key, bands, ranges and buttons, repainting the area
     * the old bands covered.
     */
    public void clear()
    {
        Range range = new Range(0, length());
        replaceRangeWithString(range, "");
        currentClassName = null;
        currentFilename = null;
        dirtyHighlightRects();
        highlightRects.removeAllElements();
        highlightRanges.removeAllElements();
        layoutButtons();
    }

    /**
     * Sorts ascending in place, so the caller's array changes: each pass swaps any later smaller
     * value into position j, taking quadratic time.
     */
    void sortIntArray(int ai[])
    {
        int i = ai.length;
        for(int j = 0; j < i; j++)
        {
            for(int l = j; l < i; l++)
                if(j != l && ai[l] < ai[j])
                {
                    int i1 = ai[j];
                    ai[j] = ai[l];
                    ai[l] = i1;
                }

        }

    }

    /**
     * Maps 1-based line numbers to ranges in s that exclude the newline. The numbers are sorted in
     * place first, then s is walked once. A line directly after the previous one extends the last
     * range, and a line past the end stops the walk, dropping it and any later line. Example: in
     * "a\nbb\nccc", lines {3, 2} sort to {2, 3} and give one range at index 2, length 6.
     */
    public Vector rangesForLines(String s, int ai[])
    {
        char ac[] = s.toCharArray();
        Vector vector = new Vector();
        int i = 0;
        int j = ac.length;
        sortIntArray(ai);
        for(int l = 0; l < ai.length; l++)
        {
            int i1 = ai[l];
            // i1 counts the newlines to skip: the line minus one for the first number, then the
            // gap from the previous number. A repeated line gives 0 and adds an empty range at the
            // previous line's end.
            if(l > 0)
                i1 -= ai[l - 1];
            else
                i1--;
            for(int j1 = 0; j1 < i1; j1++)
            {
                // After a line, i rests on its newline, so a single skip moves to the start of the
                // next line.
                for(; i < j && ac[i] != '\n'; i++) { }
                if(++i >= j)
                    return vector;
            }

            if(i1 == 1 && vector.count() > 0)
            {
                Range range = (Range)vector.lastElement();
                for(; i < j && ac[i] != '\n'; i++) { }
                range.length = i - range.index;
            } else
            {
                Range range1 = new Range();
                range1.index = i;
                for(; i < j && ac[i] != '\n'; i++) { }
                range1.length = i - range1.index;
                vector.addElement(range1);
            }
        }

        return vector;
    }

    /**
     * Fills the dirty area white, draws each band that meets it in yellow with a black outline,
     * then lets the text view draw the text on top.
     */
    public void drawView(Graphics graphics)
    {
        graphics.setColor(Color.white);
        graphics.fillRect(graphics.clipRect());
        if(highlightRects.count() > 0)
        {
            int i = highlightRects.count();
            for(int j = 0; j < i; j++)
            {
                Rect rect = (Rect)highlightRects.elementAt(j);
                if(rect.intersects(graphics.clipRect()))
                {
                    graphics.setColor(selectionColor);
                    graphics.fillRect(rect);
                    graphics.setColor(Color.black);
                    graphics.drawRect(rect);
                }
            }

        }
        super.drawView(graphics);
    }

    /**
     * Scrolls by the gap between the two regions' up-button positions, so the target's buttons
     * land where the source's buttons were. Example: source buttons at y 100 and target buttons at
     * y 600 move the view by -500.
     */
    void scrollRectToMatch(Rect rect, Rect rect1)
    {
        Rect rect2 = upButtonRectForRegion(rect);
        Rect rect3 = upButtonRectForRegion(rect1);
        ((ScrollView)superview()).scrollTo(x(), y() + (rect3.y - rect2.y));
    }

    /**
     * For a region at x 2 that is 600 wide, the up button goes at x 559 and the down button at x
     * 578; both are centred vertically in the region.
     */
    Rect upButtonRectForRegion(Rect rect)
    {
        return new Rect(rect.x + rect.width - BUTTON_WIDTH * 2 - BUTTON_WIDTH / 2 - 3, rect.y + (rect.height - BUTTON_HEIGHT) / 2, BUTTON_WIDTH, BUTTON_HEIGHT);
    }

    Rect downButtonRectForRegion(Rect rect)
    {
        return new Rect(rect.x + rect.width - BUTTON_WIDTH - BUTTON_WIDTH / 2, rect.y + (rect.height - BUTTON_HEIGHT) / 2, BUTTON_WIDTH, BUTTON_HEIGHT);
    }

    /**
     * Each band after the first gets an up button and each band before the last a down button.
     * Each button holds its band's rect, which the scroll methods match to find its position.
     */
    public void layoutButtons()
    {
        Bitmap bitmap = Bitmap.bitmapNamed("netscape/application/ScrollUpArrowActive.gif", true, true);
        Bitmap bitmap1 = Bitmap.bitmapNamed("netscape/application/ScrollDownArrowActive.gif", true, true);
        int i = buttons.count();
        for(int j = 0; j < i; j++)
            ((ScrollButton)buttons.elementAt(j)).removeFromSuperview();

        buttons.removeAllElements();
        i = highlightRects.count();
        for(int k = 0; k < i; k++)
        {
            Rect rect = (Rect)highlightRects.elementAt(k);
            if(k > 0)
            {
                ScrollButton scrollbutton = new ScrollButton(upButtonRectForRegion(rect));
                scrollbutton.setRect(rect);
                scrollbutton.setTarget(this);
                scrollbutton.setCommand("scrollToPreviousRect");
                scrollbutton.setEnabled(true);
                scrollbutton.setImage(bitmap);
                scrollbutton.setAltImage(bitmap);
                buttons.addElement(scrollbutton);
                addSubview(scrollbutton);
            }
            if(k < i - 1)
            {
                ScrollButton scrollbutton1 = new ScrollButton(downButtonRectForRegion(rect));
                scrollbutton1.setRect(rect);
                scrollbutton1.setTarget(this);
                scrollbutton1.setCommand("scrollToNextRect");
                scrollbutton1.setEnabled(true);
                scrollbutton1.setImage(bitmap1);
                scrollbutton1.setAltImage(bitmap1);
                buttons.addElement(scrollbutton1);
                addSubview(scrollbutton1);
            }
        }

    }

    /**
     * Finds the clicked button's band as the first rect equal to the button's, then moves the band
     * before it to the same screen position; on the first band nothing happens.
     */
    public void scrollToPreviousRect(ScrollButton scrollbutton)
    {
        Rect rect = scrollbutton.rect();
        int i = highlightRects.count();
        for(int j = 0; j < i; j++)
        {
            Rect rect1 = (Rect)highlightRects.elementAt(j);
            if(rect1.equals(rect))
            {
                if(j > 0)
                    scrollRectToMatch((Rect)highlightRects.elementAt(j - 1), rect);
                return;
            }
        }

    }

    /**
     * Mirror of scrollToPreviousRect for the next band; on the last band nothing happens.
     */
    public void scrollToNextRect(ScrollButton scrollbutton)
    {
        Rect rect = scrollbutton.rect();
        int i = highlightRects.count();
        for(int j = 0; j < i; j++)
        {
            Rect rect1 = (Rect)highlightRects.elementAt(j);
            if(rect1.equals(rect))
            {
                if(j < i - 1)
                    scrollRectToMatch((Rect)highlightRects.elementAt(j + 1), rect);
                return;
            }
        }

    }

}
