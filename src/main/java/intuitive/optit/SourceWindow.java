/*
 * Owns the source code window and passes display requests to its title label and SourceViewer.
 * sharedInstance keeps one window per application on the OptIt object. The constructor builds an
 * external window holding a SourceWindowView, with a label above a scroll group whose content is
 * the viewer. Each display method sets the label, then hands the request to the viewer. As an
 * application observer it saves the window bounds when the application stops, and the first show
 * restores them.
 */
package intuitive.optit;

import netscape.application.Application;
import netscape.application.ApplicationObserver;
import netscape.application.Color;
import netscape.application.ExternalWindow;
import netscape.application.Font;
import netscape.application.Rect;
import netscape.application.ScrollGroup;
import netscape.application.Size;
import netscape.application.TextField;
import netscape.application.View;
import netscape.application.Window;
import netscape.util.Vector;

public class SourceWindow
    implements ApplicationObserver
{

    ExternalWindow window;
    SourceWindowView swv;
    SourceViewer viewer;
    TextField label;
    ScrollGroup sg;
    /**
     * True until the first show, which restores saved bounds and runs the first layout.
     */
    boolean firstShow = true;

    /**
     * SourceWindowObserver objects, told after each show in the order they were added.
     */
    Vector observers = new Vector();

    public static SourceWindow sharedInstance()
    {
	OptIt app = ((OptIt)Application.application());
	if (app.sharedSourceWindow == null)
	    app.sharedSourceWindow = new SourceWindow();
	return app.sharedSourceWindow;
    }

    public SourceWindow()
    {
        Application.application().addObserver(this);
	window = new ExternalWindow(1);
	window.setTitle("Source code viewer");
	window.rootView().setBuffered(true);
	window.rootView().setColor(Color.lightGray);
	Size size = window.windowSizeForContentSize(640, 400);
	// park the window off screen until it is first shown
	window.setBounds(-9999, -9999, size.width, size.height);

	swv = new SourceWindowView(this);
	window.rootView().addSubview(swv);

	swv.setBounds(0, 0, window.rootView().width(), window.rootView().height());
	swv.setHorizResizeInstruction(2);
	swv.setVertResizeInstruction(16);

	sg = new ScrollGroup();
	sg.setVertScrollBarDisplay(1);
	sg.setHorizScrollBarDisplay(0);
	sg.setBackgroundColor(Color.white);
        sg.scrollView().setBuffered(true);
	swv.addSubview(sg);

	viewer = new SourceViewer(0, 0, 0, 0);
	sg.setContentView(viewer);

	label = new TextField();
	label.setEditable(false);
	label.setSelectable(false);
	label.setFont(new Font("Helvetica", Font.BOLD, 14));
	label.setBorder(null);
	label.setBackgroundColor(Color.lightGray);
	swv.addSubview(label);

        window.rootView().setAutoResizeSubviews(true);

	// Starts with the placeholder label and an empty viewer.
	clearDisplay();
    }

    public void cleanCache()
    {
	viewer.cleanCache();
    }

    public void addObserver(SourceWindowObserver swo)
    {
	observers.addElement(swo);
    }

    public void removeObserver(SourceWindowObserver swo)
    {
	observers.removeElement(swo);
    }

    void sourceWindowDidShow()
    {
	int count = observers.count();
	for (int i = 0; i < count; i++)
	    ((SourceWindowObserver)observers.elementAt(i)).sourceWindowDidShow();
    }

    public boolean isVisible()
    {
	return window.isVisible();
    }

    /**
     * On the first show, saved bounds are used only if they are at least 10 pixels each way and
     * meet the screen; otherwise the window is centred.
     */
    public void show()
    {
	if (firstShow == true)
	{
	    Rect r = ((OptIt)Application.application()).preferences().rectValue("SourceWindowBounds");
	    if (r.width >= 10 && r.height >= 10 && ((OptIt)Application.application()).screenRect().intersects(r))
		window.setBounds(r);
	    else
		window.center();
	}
	window.show();
	sourceWindowDidShow();
	if (firstShow == true)
	{
	    layout();
	    firstShow = false;
	}
    }

    /**
     * Puts the label in a 20 pixel strip inset 4 pixels and gives the scroll group the rest, from
     * y 26 to 4 pixels above the bottom. The viewer matches the scroll view's width and keeps its
     * height, so text wraps to the visible width. The guard covers calls from SourceWindowView
     * made before the label and viewer exist.
     */
    public void layout()
    {
	if (swv == null || label == null || viewer == null)
	    return;

	Rect r = swv.bounds();
	Rect r1 = new Rect();

	r1.x = 4;
	r1.y = 4;
	r1.width = r.width - 8;
	r1.height = 20;
	label.setBounds(r1);

	r1.x = 4;
	r1.y += 22;
	r1.width = r.width - 8;
	r1.height = r.height - 4 - r1.y;
	sg.setBounds(r1);
	viewer.setBounds(viewer.x(), viewer.y(), sg.scrollView().width(), viewer.height());
    }

    public void displaySourceMissingMessage(String className, String methodName)
    {
	label.setStringValue((new StringBuffer("No source code information for method ")).append(methodName).toString());
	viewer.clear();
    }

    public void displaySourceMissingMessage(String className)
    {
	label.setStringValue("No source code information.");
	viewer.displaySourceMissingMessage(className);
    }

    /**
     * A null class name or filename appears as "null".
     */
    private void setLabelValue(String className, String filename)
    {
	label.setStringValue((new StringBuffer(String.valueOf(className))).append(" - ").append(filename).toString());
    }

    public void displaySourceCodeForLine(String className, String filename, int lineNumber)
    {
	setLabelValue(className, filename);
	viewer.showSourceCodeForLine(className, filename, lineNumber);
    }

    public void displaySourceCodeForLines(String className, String filename, int lineNumbers[])
    {
	setLabelValue(className, filename);
	viewer.showSourceCodeForLines(className, filename, lineNumbers);
    }

    public void displaySourceCodeForMethod(String className, String filename, int firstLineNumber, int lastLineNumber)
    {
	setLabelValue(className, filename);
	viewer.showSourceCodeForMethod(className, filename, firstLineNumber, lastLineNumber);
    }

    public void displayExpectingMessage()
    {
	label.setStringValue("");
	viewer.displayExpectingMessage();
    }

    public void clearDisplay()
    {
	label.setStringValue("No source code selected");
	viewer.clear();
    }

    /**
     * Stores the window bounds and flushes preferences so the next session's first show can
     * restore them.
     */
    public void applicationDidStop(Application app)
    {
	((OptIt)app).preferences().setRectValue("SourceWindowBounds", window.bounds());
	((OptIt)app).preferences().flush();
    }
    
    public void applicationDidStart(Application app) {}
    public void focusDidChange(Application app, View focusedView) {}
    public void currentDocumentDidChange(Application app, Window currentDocument) {}
    public void applicationDidPause(Application app) {}
    public void applicationDidResume(Application app) {}
}
