/*
 * Drives a modal, multi-step wizard in one window. It holds a sequence of steps, which are either
 * InstallerView objects or class names that it creates on first use and caches. setCurrentView()
 * swaps the shown step: it asks the old step to commit, adds and reverts the new one, then sets
 * the title and the three buttons from the step's labels. Button commands come back through
 * performCommand() and are forwarded to the current step. The step then calls selectNextView(),
 * selectPreviousView() or hide(), and the value passed to hide() becomes the result of show().
 * Steps share data through the values table.
 */
package intuitive.optit;

import intuitive.optit.wizard.WizardStep;

import java.io.IOException;

import netscape.application.Application;
import netscape.application.Button;
import netscape.application.ContainerView;
import netscape.application.ExtendedTarget;
import netscape.application.InternalWindow;
import netscape.application.RootView;
import netscape.application.Size;
import netscape.application.TextField;
import netscape.application.View;
import netscape.application.Window;
import netscape.constructor.Plan;
import netscape.util.Hashtable;
import netscape.util.Vector;

/**
 *
 * Model of the InstallerView calls -> windows manager
 */
public class Installer implements ExtendedTarget
{
    /**
     * Views built from class names, keyed by name. A revisited step gets the same instance back,
     * with its state (for example InstLicense.licenseRead).
     */
    Hashtable			instanceCache;
    View			content;
    Window			window;

    Vector			sequence; // Array of String or InstallerView
    /**
     * Updated only after a step change succeeds. processedSequenceIndex is set as soon as a change
     * starts, and currentSequenceIndex() returns that one.
     */
    int				currentSequenceIndex;
    Hashtable			values;

    TextField			title;
    ContainerView		contentView;
    Button			def, alt1, alt2;
    InstallerView		currentView;
    /**
     * Written by hide() and returned by show() once the modal window returns.
     */
    boolean			returnValue;
    ContainerView		imageContainer;
    int				processedSequenceIndex;// index of the view shown by setCurrentView()
    
    public Installer()
    {
	Plan		plan;
	
	try {
	    plan = ((OptIt)Application.application()).loadInterface("Installer", this);
	    plan.unarchiveObjects(this);
	    content = plan.viewWithContents();
	    
	    window = OptIt.createModalWindow();
	    Size wsize = window.windowSizeForContentSize(content.width(),content.height()); 
	    window.setBounds(0,0,wsize.width-4,wsize.height);
	    content.moveTo(0,0);
	    window.addSubview(content);
	    window.setResizable(false);
	    
	    title = (TextField)plan.componentNamed("title");
	    contentView = (ContainerView)plan.componentNamed("contentView");
	    def = (Button)plan.componentNamed("default");
	    alt1 = (Button)plan.componentNamed("alt1");
	    alt2 = (Button)plan.componentNamed("alt2");
	    imageContainer = (ContainerView)plan.componentNamed("imageContainer");
	    imageContainer.setImage(OptIt.loadBitmap("OptimizeIt") );
	} catch (IOException e) {
	}
    }

    public void setRootView(RootView root) {
	if (window instanceof InternalWindow)
	    ((InternalWindow)window).setRootView(root);
    }

    /**
     * Validates command buttons based on target's and button's commands.
     * <p>If the target's command verification returns false, the button
     * is disabled, and visa versa.  This is all based on the
     * ExtendedTarget protocol, in which the method canPerformCommand is
     * invoked on the target.  If the target does not implement the
     * ExtendedTarget protocol, the button is enabled.
     */
    void validateButton(Button button) {
	// A target that is an ExtendedTarget decides through canPerformCommand(); any other target, or
	// none, leaves the button enabled.
	if ((button.target() != null) &&
	    (button.target() instanceof ExtendedTarget)) {
	
	    button.setEnabled(((ExtendedTarget)button.target()).canPerformCommand(button.command()));
	} else {
	    button.setEnabled(true);
	}
    }
    
    /**
     * Sets the enable state of the visible buttons from their targets and commands.
     */
    public void validateButtons() {
	// A button is checked only while it is in the view hierarchy. Buttons removed because the step
	// gave a null label are skipped.
	if (def.superview() != null) {
	    validateButton(def);
	}
	if (alt1.superview() != null) {
	    validateButton(alt1);
	}
	if (alt2.superview() != null) {
	    validateButton(alt2);
	}
    }
    
    public boolean canPerformCommand(String command) {
	// Only an ExtendedInstallerView step can veto a command. Any other step, or an unknown
	// command, answers true.
	if (currentView != null && currentView instanceof ExtendedInstallerView) {
	    if (command.equals("defaultCommand")) {
		return ((ExtendedInstallerView)currentView).canPerformDefaultAction();
	    }
	    if (command.equals("altCommandOne")) {
		return ((ExtendedInstallerView)currentView).canPerformFirstAltAction();
	    }
	    if (command.equals("altCommandTwo")) {
		return ((ExtendedInstallerView)currentView).canPerformSecondAltAction();
	    }
	}
	return true;
    }

    public void performCommand(String command, Object arg) {
	// Unknown commands are ignored.
	if (command.equals("defaultCommand")) {
	    performDefaultAction();
	    return;
	}
	if (command.equals("altCommandOne")) {
	    performFirstAltAction();
	    return;
	}
	if (command.equals("altCommandTwo")) {
	    performSecondAltAction();
	    return;
	}
    }

    public void performDefaultAction() {
	if (currentView != null) {
	    currentView.performDefaultAction();
	}
    }

    public void performFirstAltAction() {
	if (currentView != null) {
	    currentView.performFirstAltAction();
	}
    }
    
    public void performSecondAltAction() {
	if (currentView != null) {
	    currentView.performSecondAltAction();
	}
    }

    public void setSequence(Vector sequence, Hashtable values) {
	this.sequence = sequence;
	this.values = values;
    }

    public Hashtable values() {
	return values;
    }
    
    public boolean booleanValue(String name, boolean defaultValue) {
	String		value;
	
	// Only the exact string "true" counts as true; for example "TRUE" gives false. A missing key
	// returns the default.
	value = (String)values.get(name);
	if (value == null) {
	    return defaultValue;
	} else if (value.equals("true")) {
	    return true;
	} else {
	    return false;
	}
    }

    public boolean booleanValue(String name) {
	return booleanValue(name, false);
    }

    public void setBooleanValue(String name, boolean value) {
	values.put(name, value? "true" : "false");
    }
    
    public void setObjectValue(String name, Object value) {
	// Storing null removes the key, so objectValue() then returns its default.
	if (value != null) {
	    values.put(name, value);
	} else {
	    values.remove(name);
	}
    }
    
    public Object objectValue(String name, Object defaultValue) {
	Object		value;
	
	value = values.get(name);
	if (value == null) {
	    return defaultValue;
	} else {
	    return value;
	}
    }

    public Object objectValue(String name) {
	return objectValue(name, null);
    }
    
    public void hide(boolean returnValue) {
	// Stored before the window hides so show() returns it.
	this.returnValue = returnValue;
	window.hide();
    }
    
    /**
     * Show the installer window  
     */
    public boolean show() {
	// Starts at the first step without asking any view to commit, and resets the result to false.
	// Unless a step calls hide(true), show() returns false.
	currentSequenceIndex = 0;
	setCurrentView(0, false);
	window.center();
	returnValue = false;
	window.showModally();
	return returnValue;
    }
    
    public void selectViewAtIndex(int index) {
	// Jumps without the commit check.
	setCurrentView(index, false);
	currentSequenceIndex = index;
    }
    
    public int currentSequenceIndex() {
	return processedSequenceIndex;
    }

    public int sequenceLength() {
	return sequence.count();
    }
    
    public Object installerViewAtIndex(int index) {
	return sequence.elementAt(index);
    }

    /**
     * Called by views
     */
    public void selectNextView() {
	// Moves one step on from the shown step, with the commit check. If the current step refuses,
	// neither index changes and the page stays.
	if (setCurrentView(currentSequenceIndex()+1, true)) {
	    currentSequenceIndex += 1;
	}
    }

    public void selectPreviousView() {
	// The step before the shown one. If it is still a class name, it is shown directly.
	int		seqIndex = currentSequenceIndex() - 1;
	InstallerView	view;
	
	if (!(installerViewAtIndex(seqIndex) instanceof String)) {
	    // Walks back past WizardStep views that are not reversible, stopping at index 0. For
	    // example, with [A, B non-reversible, C] and C shown, this lands on A.
	    for (seqIndex=currentSequenceIndex()-1,view = (InstallerView)installerViewAtIndex(seqIndex);
		 ((view instanceof WizardStep) && !(((WizardStep)view).isReversible()) && (seqIndex > 0));
		 seqIndex--,view = (InstallerView)installerViewAtIndex(seqIndex)) 
	    {
		System.out.println("Loop");
	    }

	    if (setCurrentView(seqIndex, false)) {
		currentSequenceIndex = seqIndex;
	    }
	} else if (setCurrentView(seqIndex, false)) {
	    currentSequenceIndex = seqIndex;
	}
    }

    /**
     * Returns true if successful; false if the current view refused to commit.
     */
    public boolean setCurrentView(int index, boolean verifyCommit) {
	if (currentView != null) {
	    // commit() runs even when verifyCommit is false, because it is the left operand; only its
	    // result is ignored. So going back still runs the step's commit, including any alerts it
	    // shows.
	    if (currentView.commit() || !verifyCommit) {
		((View)currentView).removeFromSuperview();
	    } else {
		return false;
	    }
	}

	processedSequenceIndex = index;
	if (sequence.elementAt(index) instanceof String) {
	    // A class name that cannot be instantiated yields null. The title and buttons are then
	    // left as they were.
	    currentView = instantiateInstallerView((String)sequence.elementAt(index));
	} else {
	    currentView = (InstallerView)sequence.elementAt(index);
	}

	// Re-enabled for every step before revert() runs below, so a step may disable it from its
	// revert().
	setDefaultButtonEnabled(true);

	if (currentView != null) {
	    String	defTitle, alt1Title, alt2Title;

	    currentView.setInstaller(this);
	    contentView.addSubview((View)currentView);
	    ((View)currentView).setBounds(contentView.interiorRect());
	    // Runs after the view is added and sized, so revert() can give focus to its own subviews.
	    currentView.revert();
	    content.setDirty(true);

	    title.setStringValue(currentView.title());
	    // A null label removes the button. A non-null label re-adds a button that an earlier step
	    // removed.
	    if ((defTitle = currentView.defaultButton()) != null) {
		if (def.superview() == null) {
		    content.addSubview(def);
		}
		def.setTitle(defTitle);
	    } else {
		def.removeFromSuperview();
	    }
	    if ((alt1Title = currentView.alt1Button()) != null) {
		if (alt1.superview() == null) {
		    content.addSubview(alt1);
		} 
		alt1.setTitle(alt1Title);
	    } else {
		alt1.removeFromSuperview();
	    }
	    if ((alt2Title = currentView.alt2Button()) != null) {
		if (alt2.superview() == null) {
		    content.addSubview(alt2);
		} 
		alt2.setTitle(alt2Title);
	    } else {
		alt2.removeFromSuperview();
	    }
	    //-------------- button validation ------------------------
	    validateButtons();
	    //---------------------------------------------------------
	}
	return true;
    }
    
    public InstallerView instantiateInstallerView(String className) {
	Class		theClass;
	InstallerView	view = null;

	// The class needs an accessible no-argument constructor. Failures are printed and return null,
	// and null is not cached, so the same name is tried again next time.
	if (instanceCache == null) {
	    instanceCache = new Hashtable();
	}

	view = (InstallerView)instanceCache.get(className);
	if (view != null) {
	    return view;
	}

	try {
	    theClass = Class.forName(className);
	    if (theClass != null) {
		view = (InstallerView)theClass.newInstance();
	    }
	} catch (ClassNotFoundException e) {
	    System.err.println("class " + className + " not found");
	} catch (InstantiationException e) {
	    System.err.println("class " + className + " instantiation exception");
	} catch (IllegalAccessException e) {
	    System.err.println("class " + className + " illegalAccess");
	}
	if (view != null) {
	    instanceCache.put(className, view);
	}
	return view;
    }

    public Window window() {
	return window;
    }
    
    public void setDefaultButtonEnabled(boolean value)
    {
        def.setEnabled(value);
    }
}
