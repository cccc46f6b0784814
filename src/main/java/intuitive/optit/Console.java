/*
 * Shows the profiled VM process's output in a read-only, scrolling, single-font text view. Stdout
 * is shown in black, stderr in red, and process status and log lines in blue. The constructor
 * registers this view as an observer of the application's VMProcess, and dispose removes it.
 * computeVMProcessNotification routes each notification by its bits to the append methods.
 * updateConsoleForStdout, updateConsoleForStderr, appendProcessStatus and appendLog each call
 * trimConsole, which keeps the text to at most maxLineCount paragraphs by removing paragraphs from
 * the top.
 */
package intuitive.optit;

import netscape.application.Application;
import netscape.application.Color;
import netscape.application.Font;
import netscape.application.Range;
import netscape.application.Rect;
import netscape.application.ScrollGroup;
import netscape.application.Target;
import netscape.application.TextView;
import netscape.util.Hashtable;
import netscape.util.Vector;

public class Console extends BrowserView implements Target, VMProcessObserver {

    TextView        console;
    ScrollGroup       consoleSG;

    // flags
    boolean isPaused = false;

    /**
     * Kept so that dispose removes this observer from the same process it was added to, and so
     * status checks read from it.
     */
    VMProcess vmp;

    /*
    ** Constants
    */
    final static int maxLineCount = 512;
    /*
    ** Methods
    */

    public Console() {
        this(0,0,0,0);
    }

    public Console(int x, int y, int w, int h) {
        super(x,y,w,h);

        // create scroll view
        consoleSG = new ScrollGroup(0,0,0,0);
        consoleSG.setVertScrollBarDisplay(1);
        consoleSG.setHorizScrollBarDisplay(0);

        // set resize instructions
        consoleSG.setAutoResizeSubviews(true);

        // tweak colors
        consoleSG.setBackgroundColor(Color.white);
        consoleSG.scrollView().setBuffered(true);


        // create console (text view)
        this.console = new TextView();
        this.console.setUseSingleFont(true);
        this.console.setFont(new Font("Courier", 0, 12));
        // Not editable but still selectable, so output can be copied but not typed over.
        this.console.setEditable(false);
        this.console.setSelectable(true);

        // tweak text view
        consoleSG.setContentView(this.console);

        // add all subviews
        addSubview(consoleSG);

        // layout
        layout();

        // start receiving notifications from the Virtual Machine process
        vmp = ((OptIt)Application.application()).VMProcess();
        // Registration comes after the text view is built, because each notification handler
        // writes to console.
        vmp.addObserver(this);

    }

    public void layout() {

        Rect bbounds = this.localBounds();

        // The scroll group fills this view first, and the text view then takes the scroll view's
        // bounds. This order matters because those bounds depend on the scroll group's new size.
        this.consoleSG.setBounds(0,0,bbounds.width,bbounds.height);

        Rect bbounds2 = this.consoleSG.scrollView().localBounds();
        this.console.setBounds(bbounds2);
    }

    public void didSizeBy(int dw, int dh) {
        // Each resize reruns layout and marks the view dirty so the new sizes are redrawn.
        super.didSizeBy(dw, dh);

        // layout views
        layout();

        // set dirty
        setDirty(true);
    }

    public void initWithState(Object aState) {
    }

    public boolean isRealTime() {
        return true;
    }

    public void didBecomeVisible() {
        ((OptIt)Application.application()).setBrowserTitle("Console");
    }

    public void willBecomeHidden() {

    }

    public void dispose() {
        // Removing the observer here stops the process from sending notifications to a disposed
        // view.
        vmp.removeObserver(this);
        super.dispose();
    }

    public long VMProcessNotificationInterest() {
        // stdout (4), stderr (8), process status (1) and snapshot done (0x100000)
        return 0x100000L | 8L | 4L | 1L;
    }

	public void computeVMProcessNotification(VMProcess process, long notifID, Object params)
	{
		// This is an else-if chain, so a notifID with several bits set is handled only for the
		// first match, in the order stdout, stderr, status, snapshot.
		if ((notifID & 4L) > 0)
		{
			updateConsoleForStdout((byte[])params);
		}
		else if ((notifID & 8L) > 0)
		{
			updateConsoleForStderr((byte[])params);
		}
		else if ((notifID & 1L) > 0)
		{
            switch(vmp.status()) {
                case 0: // exited
                    appendProcessStatus("exited");
                    isPaused = false;
                    break;
                case 1: // running
                    // isPaused tells a fresh start from a resume. Status 1 after status 2 prints
                    // "resumed", otherwise it prints "started", and an exit clears the flag.
                    if(isPaused) {
                        appendProcessStatus("resumed");
                    }
                    else {
                        appendProcessStatus("started");
                    }
                    break;
                case 2: // paused
                    appendProcessStatus("paused");
                    isPaused = true;
                    break;
            }
		}
		else if (((notifID & 0x100000L) > 0))
		{
	  		// Snapshot notifications carry a Hashtable of string fields, while the output
	  		// notifications carry byte arrays.
	  		displaySignature((Hashtable)params);
		}
	}


    /**
     * Display signature to the Console
     */
    public void displaySignature(Hashtable params) {
        console.appendString("\n\n");
        console.appendString("Snapshot info");
        console.appendString("\n-------------\n");
        appendLog("Hostname: "+params.get("hostname")+"\n");
        appendLog("User:     "+params.get("username")+"\n");
        appendLog("Date:     "+params.get("timestamp"));
        console.appendString("Section:  [");
        String memory = (String)params.get("memory");
        // A section name is printed only when its value is exactly "t". A missing key or any other
        // value leaves it out, so with none set the line reads "Section:  []".
        if ((memory != null) && (memory.equals("t"))) {
            console.appendString("Memory");
        }
        String references = (String)params.get("heapdump");
        if ((references != null) && (references.equals("t"))) {
            console.appendString(" References");
        }
        String cpu = (String)params.get("cpu");
        if ((cpu != null) && (cpu.equals("t"))) {
            console.appendString(" CPU");
        }
        console.appendString("]\n");
        String comment = (String)params.get("comment");
        // A missing comment key prints a fixed "No notes available." line instead of the notes
        // block.
        if (comment != null) {
            console.appendString("\nNotes:\n");
            console.appendString("------\n");
            console.appendString(comment);
        }
        else {
            console.appendString("\n\nNo notes available.\n");
        }
    }

    /**
     * Update the Console when something is coming from stderr
     */
    public void updateConsoleForStderr(byte[] output) {

        // The deprecated String(byte[], hibyte, offset, count) constructor with hibyte 0 maps each
        // byte to one char from 0 to 255 with no charset decoding; byte 0x41, for example, becomes
        // 'A'.
        String s = new String(output, 0, 0, output.length);

        Range aRange = console.appendString(s);
        // Only the newly appended range is colored, so earlier text keeps its own color.
        console.addAttributeForRange("TextColorKey", Color.red, aRange);

        trimConsole();

        console.scrollRangeToVisible(aRange);
    }

    /**
     * Update the Console when something is coming from stdout
     */
    public void updateConsoleForStdout(byte[] output) {

        String s = new String(output, 0, 0, output.length);
        Range aRange = console.appendString(s);
        console.addAttributeForRange("TextColorKey", Color.black, aRange);

        trimConsole();
        console.scrollRangeToVisible(aRange);
    }

    /**
     * Append notification to console with the proper formatting
     */
    void appendProcessStatus(String statusString) {
        // Snapshot processes add no status lines to the console.
        if (vmp.isSnapshot()) {
            return;
        }
        Range aRange;
        if (vmp.isApplet()) {
            aRange = console.appendString("\nApplet "+vmp.appletHTMLFile()+" "+statusString+".\n");
        }
        else {
            aRange = console.appendString("\nApplication "+vmp.applicationClass()+" "+statusString+".\n");
        }

        console.addAttributeForRange("TextColorKey", Color.blue, aRange);

        trimConsole();
        console.scrollRangeToVisible(aRange);
    }

    /**
     * Append text to console with the proper formatting
     */
    public void appendLog(String text) {
        Range aRange = console.appendString(text);
        console.addAttributeForRange("TextColorKey", Color.blue, aRange);

        trimConsole();
    }

    /**
     * Clear the console
     */
    public void clear() {
        // Replacing the range from 0 to length with an empty string empties the whole view.
        console.replaceRangeWithString(new Range(0, console.length()), "");
    }

    /**
     * The inspector is named by its fully qualified class name as a string.
     */
    public String inspectorClassName() {
        return "intuitive.optit.ConsoleInspector";
    }

    public String helpFile() {
        return "Chapter7.html";
    }

    /**
     * Trim console for lines that are more than maxLineCount
     */
    void trimConsole() {
        int lineCount = console.paragraphCount();
        // Each pass removes the paragraph at offset 0 and counts down instead of recounting. For
        // example, 515 paragraphs take three passes to reach 512. The loop exits if no paragraph
        // is found at offset 0.
        while (lineCount > maxLineCount) {
            Vector lines = console.paragraphsForRange(new Range(0,1));
            if (lines.count() > 0) {
                console.replaceRangeWithString((Range)lines.elementAt(0), "");
                lineCount--;
            }
            else {
                break;
            }
        }
    }
}
