package intuitive.table;

import intuitive.optit.OptIt;

import java.io.IOException;

import netscape.application.Application;
import netscape.application.ApplicationObserver;
import netscape.application.Button;
import netscape.application.Color;
import netscape.application.ExtendedTarget;
import netscape.application.ExternalWindow;
import netscape.application.InternalWindow;
import netscape.application.Rect;
import netscape.application.Size;
import netscape.application.TextField;
import netscape.application.TextFieldOwner;
import netscape.application.View;
import netscape.application.Window;
import netscape.constructor.Plan;

/**
 * Find window that searches the focused FindTarget view of the current document window, which is
 * looked up again for each command.
 */
public class FindPanel implements ExtendedTarget, TextFieldOwner, ApplicationObserver {

	ExternalWindow window;

	View mainView;
	
	Button nextButton;
	Button previousButton;
	
	Button closeButton;
	Button ignoreCase;
	
	TextField status;
	TextField patternField;
	
	// Indicates whether the last findPattern request delivered
	// was not actually found. This is used to a) implement wrapping
	// find behavior (when pattern not found and "find next" is clicked
	// the search will start from the beginning of the document, b)
	// lets the user know the pattern was not found by displaying a
	// "Not found" message in the status area of the panel.
	
	boolean notFound = false;
	FindTarget lastTarget;
	String lastPattern;

	public FindPanel() {
		boolean calculatedInitialPosition = true;
		
		// Load the UI
		try {
			Plan plan = ((OptIt)Application.application()).loadInterface("FindPanel", this);
			
			// Replace archived targets with ourselves
			plan.unarchiveObjects(this);
			
			// Extract main view
			mainView = plan.viewWithContents();
			
			// Extract interesting objects and prepare them for action
			nextButton = (Button)plan.componentNamed("nextButton");
			previousButton = (Button)plan.componentNamed("previousButton");
			
			closeButton = (Button)plan.componentNamed("closeButton");
			ignoreCase = (Button)plan.componentNamed("ignoreCase");
			
			status = (TextField)plan.componentNamed("status");
		
			patternField = (TextField)plan.componentNamed("patternField");
			// Owning the field makes edits revalidate the buttons and lets the end of editing
			// trigger a search.
			patternField.setOwner(this);
			}
		catch(IOException e) {}
		
		// Set up a window to host it
		window = new ExternalWindow();
		
		window.rootView().setColor(Color.lightGray);
		window.setTitle("Find");

		Size windowSize = window.windowSizeForContentSize(mainView.width(), mainView.height());

		window.setResizable(false);
		window.setContainsDocument(false);

		Rect r = ((OptIt)Application.application()).preferences().rectValue("FindPanelWindowBounds");

		// A stored rect with zero width and height means no saved position. Only the saved origin
		// is reused, because the size always comes from the current content.
		if ((r.width != 0) || (r.height != 0)) {
			r.width = windowSize.width;
			r.height = windowSize.height;
			// A saved position that no longer touches the screen is dropped, and the window is
			// centred instead.
			if (((OptIt)Application.application()).screenRect().intersects(r)) {
				window.setBounds(r);
				calculatedInitialPosition = false;
				}
			}

		if (calculatedInitialPosition) {
			window.setBounds(0, 0, windowSize.width, windowSize.height);
			window.center();
			}

		// Add main view to window
		window.rootView().addSubview(mainView);
		mainView.moveTo(0, 0);
		
		// Activate view
		patternField.setStringValue(((OptIt)Application.application()).preferences().stringValue("FindPanelPattern"));
		ignoreCase.setState(((OptIt)Application.application()).preferences().booleanValue("FindPanelIgnoreCase", true));
		
		// Observing the application saves the bounds on stop and revalidates the buttons when
		// focus or the document changes.
		Application.application().addObserver(this);
		}

	/**
	 * Find next and find previous are offered only with a non-empty pattern and a current find
	 * target.
	 */
	public boolean canPerformCommand(String command) {
		if (command.equals("close"))
			return true;
		else if (command.equals("findNext") || command.equals("findPrevious")) {
			if ((patternField.stringValue().length() > 0) && (currentFindTarget() != null))
				return true;
			return false;
			}
		else if (command.equals("ignoreCaseChanged"))
			return true;
		return false;
		}

	public void performCommand(String command, Object arg) {
		if (command.equals("close"))
			window.hide();
		else if (command.equals("findNext"))
			find(true);
		else if (command.equals("findPrevious"))
			find(false);
		else if (command.equals("ignoreCaseChanged"))
			((OptIt)Application.application()).preferences().setBooleanValue("FindPanelIgnoreCase", ignoreCase.state());
		}
		
	public void show() {
		window.show();
		validateUIState();
		patternField.setFocusedView();
		patternField.selectText();
		}
		
	void validateUIState() {
		if (notFound)
			status.setStringValue("Not found");
		else
			status.setStringValue("");
		nextButton.setEnabled(canPerformCommand("findNext"));
		previousButton.setEnabled(canPerformCommand("findPrevious"));
		}
		
	 /**
	  * direction true searches forward, false backward.
	  */
	 void find(boolean direction) {
	 	FindTarget findTarget = currentFindTarget();
	 	
	 	// If the find target isn't ready to be searched (all relevant data fetched and loaded) then
	 	// show user busy status and reschedule the search.
	 	if (findTarget != null && !findTarget.findTargetReady()) {
	 		status.setStringValue("Fetching data...");
			// Paints the status right away, because the thread sleeps or searches before the next
			// normal redraw.
			status.draw();
			try {
				((Thread)Thread.currentThread()).sleep(1000L);
				}
			catch (InterruptedException ie) {}
			Application.application().performCommandLater(this, direction ? "findNext" : "findPrevious", null, true);
			return;
	 		}
		
		status.setStringValue("Searching...");
		status.draw();
		
		boolean freshStart = false;
		
		// After a failed search, repeating the same pattern on the same target restarts from the
		// beginning. lastPattern is never null here, because notFound is only set after
		// lastPattern is assigned.
		if (notFound && (lastTarget == findTarget) && lastPattern.equals(patternField.stringValue())) {
			notFound = false;
			freshStart = true;
			}
			
		// Send message
		if (findTarget != null) {
			lastTarget = findTarget;
			lastPattern = patternField.stringValue();
			if (!findTarget.findPattern(patternField.stringValue(), ignoreCase.state(), direction, freshStart))
				notFound = true;
			else
				notFound = false;
			validateUIState();
			}
			
		// Revalidate window and text field playing field
		patternField.setFocusedView();
		patternField.selectText();
		}

	// Retrieve the current find target, if there is one whose pattern can be set
	// (a view in the current window implementing FindTarget - null if not such view exists)

	FindTarget currentFindTarget() {
		Application application = Application.application();

		if (application.modalView() == null) {
			View v;
			Window w = application.currentDocumentWindow();
				if (w != null) {
					if (w instanceof InternalWindow)
						v = ((InternalWindow)w).focusedView();
					else
						v = ((ExternalWindow)w).rootView().focusedView();
					if (v instanceof FindTarget)
						return (FindTarget)v;
				}
			}				
		return null;
		}
		
	public void textEditingDidBegin(TextField textField) {
		}
		
	public void textWasModified(TextField textField) {
		validateUIState();
		}
			
		public boolean textEditingWillEnd(TextField textField, int reason, boolean shouldEnd) {
			return true;
			}
			
		/**
		 * The pattern is saved to preferences every time editing ends; for end reason 2 a
		 * find-next follows if allowed.
		 */
		public void textEditingDidEnd(TextField textField, int reason, boolean endedSuccessfully) {
			((OptIt)Application.application()).preferences().setStringValue("FindPanelPattern", textField.stringValue());
			if ((reason == 2) && canPerformCommand("findNext"))
				performCommand("findNext", null);
			}
		
	public void applicationDidStart(Application application)
		{
		}

	/**
	 * Window bounds are saved and flushed here and read back by the constructor.
	 */
	public void applicationDidStop(Application application)
		{
		Rect r = window.bounds();
		((OptIt)application).preferences().setRectValue("FindPanelWindowBounds", r);
		((OptIt)application).preferences().flush();
		}

	public void applicationDidPause(Application application)
		{
		}

	public void applicationDidResume(Application application)
		{
		}

	public void focusDidChange(Application application, View newFocus)
		{
		validateUIState();
		}

	public void currentDocumentDidChange(Application application, Window newDocumentWindow)
		{
		validateUIState();
		}

	// Return true if string matches pattern, false otherwise
	
	public static boolean stringMatchesPattern(String string, String pattern, boolean ignoreCase) {
		
		if (ignoreCase) {
			if (string.toUpperCase().indexOf(pattern.toUpperCase()) == -1)
				return false;
			else
				return true;
			}
		else {
			if (string.indexOf(pattern) == -1)
				return false;
			else
				return true;
			}
		}

	}	// End of class FindPanel
