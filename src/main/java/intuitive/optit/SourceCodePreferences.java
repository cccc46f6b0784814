/*
 * Preferences page that shows the default source code path as a read-only list. The layout comes
 * from an interface plan, and a ListDisplay replaces its placeholder view. The field path is the
 * working copy: loaded from preferences on construction and on revert(), replaced by edit()
 * through the shared SourcePathChooser, and written back only by commit(). The page also serves as
 * the list's data source through stringCount and stringAtIndex.
 */
package intuitive.optit;

import java.io.File;
import java.io.IOException;

import netscape.application.Application;
import netscape.application.Color;
import netscape.application.Rect;
import netscape.application.Target;
import netscape.application.View;
import netscape.constructor.Plan;
import netscape.util.Vector;

public class SourceCodePreferences extends PreferencesView 
    implements Target, ListDisplayDataSource 
{
    ListDisplay pathDisplay;
    Vector path;

    public SourceCodePreferences() {
	//
	// compute the common size for views:
	//
	Plan plan;
	View placeHolder = null;
	try {
	    plan = ((OptIt)Application.application()).loadInterface("SourceCodePreferences",
	    this);
	    plan.unarchiveObjects(this);
	    plan.sizeToFit();
	    Rect bbox = plan.boundingRect();
	    sizeTo(bbox.width,bbox.height);
	    plan.addContentsToView(this);
	    placeHolder=(View)plan.componentNamed("placeholder");
	} catch (IOException e) {
	    throw new RuntimeException("Cannot load SourceCodePreferences interface: " + e);
	};
	setHorizResizeInstruction(2);
	setVertResizeInstruction(16);
	setAutoResizeSubviews(true);
	//
	// Populate the views
	//
	path = ((OptIt)Application.application()).preferences().
				sourceCodePath();
	//
	// Source code path display
	//
	pathDisplay = new ListDisplay();
	pathDisplay.setTitleEnabled(false);
	pathDisplay.setBackgroundColor(Color.lightGray);
	// The list takes the placeholder's bounds and parent, and the placeholder is then removed, so
	// the plan only fixes its position.
	pathDisplay.setBounds(placeHolder.x(),
	    placeHolder.y(),placeHolder.width(),placeHolder.height());
	pathDisplay.setDataSource(this);
	pathDisplay.setHorizResizeInstruction(2);
	pathDisplay.setVertResizeInstruction(16);
	// Disabled, so the list only displays; changes go through edit().
	pathDisplay.setEnabled(false);
	placeHolder.superview().addSubview(pathDisplay);
	placeHolder.removeFromSuperview();
	
    }
    public boolean isResizable() {
	return true;
    }

    /**
        * Commit changes 
    */
    public void commit() {
	Preferences prefs = ((OptIt)Application.application()).preferences();
	// Stores the vector itself, not a copy, then flushes the preferences.
	prefs.setSourceCodePath(path);
	prefs.flush();
    }
    /**
        * Revert changes
    */
    public void revert() {
	path = ((OptIt)Application.application()).preferences().
				sourceCodePath();
	pathDisplay.dataChanged();
    }
    public void performCommand(String command, Object arg) {
	if (command.equals("edit")) {
	    edit();
	}
    }
    public void edit() {
	SourcePathChooser pc = SourcePathChooser.sharedInstance();
	pc.setTitle("Edit default source path");
	// The list is joined with the platform path separator for the chooser, and the result is split
	// back the same way; when show() returns false, path keeps its old value.
	pc.setSourcePath(OptItUtil.componentsUnionBy(path, File.pathSeparatorChar));
	rootView().externalWindow().moveToBack();
	if (pc.show()) {
	    path = OptItUtil.componentsSeparatedBy(pc.sourcePath(), 
		File.pathSeparatorChar);
	    pathDisplay.dataChanged();
	}
	rootView().externalWindow().moveToFront();
    }

    public int stringCount(ListDisplay ld) {
	return path.count();
    }
    public String stringAtIndex(ListDisplay ld, int i) {
	return (String)path.elementAt(i);
    }
}
