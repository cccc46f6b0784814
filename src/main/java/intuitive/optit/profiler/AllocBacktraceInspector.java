/*
 * Inspector panel for an AllocBacktrace view, laid out from the AllocBacktraceInspector interface
 * plan with a since-last-mark button and a precision popup. initWithBrowserView has to be called
 * before performCommand, because each command ends with initFromDisplay, which reads display. A
 * command pushes the changed control's state into the view, and initFromDisplay then reloads each
 * control's enabled flag and state from the view.
 */
package intuitive.optit.profiler;

import intuitive.optit.BrowserView;
import intuitive.optit.InspectorView;
import intuitive.optit.OptIt;

import java.io.IOException;

import netscape.application.Application;
import netscape.application.Button;
import netscape.application.Popup;
import netscape.application.Size;
import netscape.application.Target;
import netscape.application.View;
import netscape.constructor.Plan;

public class AllocBacktraceInspector extends View implements InspectorView,Target {
  AllocBacktrace display;
  Button sinceLastMark;
  Popup precision;

 public AllocBacktraceInspector () {
  try {
    final Plan plan = ((OptIt)Application.application()).loadInterface("AllocBacktraceInspector", this);
    final Size sizeBox=plan.size();
     sizeTo(sizeBox.width,sizeBox.height);
    plan.addContentsToView(this);
    sinceLastMark=(Button)plan.componentNamed("sinceLastMark");
    precision=(Popup)plan.componentNamed("precision");
    } 
  catch (final IOException e) { throw new RuntimeException("Unable to load AllocBacktraceInspector interface: " + e); }    
  }
  
  public void initWithBrowserView (BrowserView aView) {
   display=(AllocBacktrace)aView;
   initFromDisplay();
  }

  public void abortEditing() {}

  public String title() { return "Backtrace inspector";}

  public boolean isTransparent() {return true;}

  public void performCommand(final String command,final Object target) {
	  if (command.equals("sinceLastMarkChanged")) {
	    if(display!=null) display.setDisplaySinceLastMark(sinceLastMark.state());
	    }
      else if (command.equals("precisionChanged")) {
    	if(display!=null) {
	    // Popup index 0 means method precision and index 1 means line precision, the same mapping
	    // initFromDisplay uses.
	    if(precision.selectedIndex()==0) display.setMethodPrecision(true);
	    else display.setMethodPrecision(false);
	    }
	}
     // Runs for every command, including unrecognised ones, so the controls always reflect the
     // view afterwards.
     initFromDisplay();
  }

void initFromDisplay () {
  if(display.canChangeDisplaySinceMark()) {
    sinceLastMark.setEnabled(true);
    }
  else sinceLastMark.setEnabled(false);   
  if(display.canChangeMethodPrecision()) {
    precision.setEnabled(true);
    }
  else precision.setEnabled(false);   

  sinceLastMark.setState(display.displaySinceLastMark());
  if(display.methodPrecision()) precision.selectItemAt(0);
  else precision.selectItemAt(1);
 }

}
