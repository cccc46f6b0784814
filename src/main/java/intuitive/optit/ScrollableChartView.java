/*
 * Scroll group wrapping a TimeBasedChartView, with a read-only transparent label laid over its top
 * left corner. Every constructor chains into the last one; those not given a chart create one 5
 * pixels narrower than the group, with option flags 1 unless flags are passed. Commands and
 * background colour go straight to the chart, and each resize refits it.
 */
package intuitive.optit;

import netscape.application.Color;
import netscape.application.Rect;
import netscape.application.ScrollGroup;
import netscape.application.Target;
import netscape.application.TextField;

public class ScrollableChartView extends ScrollGroup implements Target {
    TextField label;

    public ScrollableChartView() {
	this(0,0,250,150,1);
    }

    public ScrollableChartView(Rect frame) {
	this(frame.x,frame.y,frame.width,frame.height,
	     1);
    }

    public ScrollableChartView(int optionFlags) {
	this(0,0,0,0,optionFlags);
    }

    public ScrollableChartView(int x,int y,int width,int height,
			       int optionFlags) {
	// The chart is placed at 0,0 inside the group and given the group's height.
	this(x, y, width, height, new TimeBasedChartView(0, 0, 
							 width-5, height,
							 optionFlags));
    }

    public ScrollableChartView(TimeBasedChartView muhContent) {
	this(0,0,0,0, muhContent);
    }

    public ScrollableChartView(int x,int y,int width,int height,
			       TimeBasedChartView muhContent) {
	super(x, y, width, height);
    	setHorizResizeInstruction(2);
	setVertResizeInstruction(16);
	setVertScrollBarDisplay(0);
	setHorizScrollBarDisplay(1);
	setContentView(muhContent);

	label = new TextField();
	// The very wide frame keeps long label text from being clipped by the label itself; the
	// group's bounds still limit what shows.
	label.setBounds(6, 2, 20000, 20);
	label.setTransparent(true);
	label.setBorder(null);
	label.setEditable(false);
    	addSubview(label);
    }

    /**
     * Set the label to the given value.
     */
    public void setLabel(String value) {
	label.setStringValue(value);
    }
    
    public String label() {
	return label.stringValue();
    }

    public void setBackgroundColor(Color color) {
	chartView().setBackgroundColor(color);

    }

    public TimeBasedChartView chartView() {
	return (TimeBasedChartView) contentView();
    }

    public void performCommand(String cmdString, Object info) {
	chartView().performCommand(cmdString,info);
    }

  /**
   * The chart refits only after the superclass has applied the new size, so it fits the new
   * bounds.
   */
  public void didSizeBy(int w,int h){
    super.didSizeBy(w,h);
    chartView().sizeToFit();
  }//end did size.

}
