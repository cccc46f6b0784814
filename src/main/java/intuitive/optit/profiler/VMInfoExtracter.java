/*
 * Exports the VM monitoring charts of a VMInfo source (heap, thread count, class count and garbage
 * collector load) either as a timed text table or, for an HTMLEncoder, as chart images. The mode
 * chosen at construction picks one chart or all of them, and the same selection switch is repeated
 * in prepareData and in both branches of encodeDataImplementation. prepareData renders copies of
 * the chosen charts into the image fields, which the HTML branch then writes out, so prepareData
 * has to run before HTML encoding. When the source has no GC chart, GC_MODE falls through to the
 * ALL_MODE output without the GC column.
 */
package intuitive.optit.profiler;

import intuitive.optit.DataEncoder;
import intuitive.optit.GenericExtracter;
import intuitive.optit.HTMLEncoder;
import intuitive.optit.ImageGrabber;
import intuitive.optit.TimeBasedChartView;
import intuitive.optit.TimeBasedDataSource;

import java.awt.Image;
import java.io.IOException;

class VMInfoExtracter extends GenericExtracter {
    VMInfo source;
    /**
     * Set once in the constructor to one of the five *_MODE constants; it selects which charts
     * every switch in this class handles.
     */
    int mode;
    /**
     * Stay null until prepareData grabs them, and it grabs only the charts the mode shows.
     */
    Image memoryImage, gcImage, threadImage, classImage;
    final static int HEAP_MODE = 0;
    final static int THREAD_COUNT_MODE = 1;
    final static int CLASS_COUNT_MODE = 2;
    final static int GC_MODE = 3;
    /**
     * GC_MODE also ends up here whenever the source has no GC chart.
     */
    final static int ALL_MODE = 4;

    public VMInfoExtracter(VMInfo aSource, int aMode) {
        source = aSource;
        mode = aMode;
    }

    /**
     * Writes either a header plus one row per sample or a list of titled images, depending on the
     * encoder type; for images the content comes from the fields that prepareData filled.
     */
    public void encodeDataImplementation(DataEncoder anEncoder) {
	String showID;
        
        try {

            // Non-HTML encoders get a text table; HTML encoders get the images rendered earlier.
            if (!(anEncoder instanceof HTMLEncoder)) {
                TimeBasedDataSource memorySource, threadSource, classSource, gcSource;
                String[] values = null;
    	
                // All four views are fetched, but only the memory view supplies the sample count,
                // sampling period and marks, so the other views are read with the same sample
                // index i.
                memorySource = source.memoryChart().chartView();
                threadSource = source.threadCountChart.chartView();
                classSource = source.classCountChart.chartView();
                gcSource = source.gcChart.chartView();
                switch (mode) {
                    case HEAP_MODE:
                        anEncoder.appendText("Heap Size");
                        anEncoder.appendText("");
                        anEncoder.beginTable(new String[] {"Time",
                            "Size", "Used"});
                        values = new String[3];
                        break;
                    case THREAD_COUNT_MODE:
                        anEncoder.appendText("Thread count");
                        anEncoder.appendText("");
                        anEncoder.beginTable(new String[] {"Time",
                            "Thread", "Active"});
                        values = new String[3];
                        break;
                    case CLASS_COUNT_MODE:
                        anEncoder.appendText("Class");
                        anEncoder.appendText("");
                        anEncoder.beginTable(new String[] {"Time",
			    "Class count"});
                        values = new String[2];
	                break;
                    case GC_MODE:
                        // Without GC data, fall through to the full table.
                        if (source.gcChartEnabled()) {
                            anEncoder.appendText("Garbage collector");
                            anEncoder.appendText("");
                            anEncoder.beginTable(new String[] {"Time",
                                "GC Load Factor"});
                            values = new String[2];
                            break;
                        }
                    case ALL_MODE:
                        {
                            anEncoder.appendText("Virtual machine data");
                            anEncoder.appendText("");
                            // The GC column is added only when the source has GC data, giving 7
                            // columns with it and 6 without; values is sized to match.
                            if (source.gcChartEnabled()) {
                                anEncoder.beginTable(new String[] {"Time",
                                    "Heap Size", "Heap Used", "GC Load Factor",
                                    "Thread", "Active", "Class"});
                                values = new String[7];
                            }
                            else {
                                anEncoder.beginTable(new String[] {"Time",
                                    "Heap Size", "Heap Used",
                                    "Thread", "Active", "Class"});
                                values = new String[6];
                            }
                        }
                        break;
                }
                // time is the row's offset, advanced by samplingPeriod per row and read by getTime
                // as milliseconds; with a 500 ms period, row 3 has time 1500 and shows as
                // 00:00:01.
                int time = 0;
                int[] marks = memorySource.getMarks();
                int nbMarks;
                int currentMarkIndex;
                int samplingPeriod;
    
                nbMarks = memorySource.getMarkCount();
                currentMarkIndex = 0;
                samplingPeriod = memorySource.getSamplingPeriod();
                for (int i = 0; i < memorySource.getSampleCount(); i++) {
                    values[0] = getTime(time);
                    // Marked samples are prefixed with '*'.
                    if ((currentMarkIndex < nbMarks) 
                        && (marks[currentMarkIndex] == i)) {
    		    
                        values[0] = new StringBuffer("*").append(
                            values[0]).toString();
                        // Marks are consumed in order by this single cursor, so they have to be
                        // ascending sample indices; a row matches only the next unused mark.
                        currentMarkIndex++;
                    }
                    else {
                        // Unmarked rows get a leading space so every time cell has the same width
                        // as a marked one.
                        values[0] = new StringBuffer(" ").append(
                            values[0]).toString();
                    }

                    switch (mode) {
                        case HEAP_MODE:
                            // Series 1 fills the Size column and series 0 the Used column, the
                            // same order used for Heap Size and Heap Used in ALL_MODE.
                            values[1] = String.valueOf(
                                memorySource.getValueAt(1, i));
                            values[2] = String.valueOf(
                                memorySource.getValueAt(0, i));
                            break;
                        case THREAD_COUNT_MODE:
                            values[1] = String.valueOf(
                                threadSource.getValueAt(0, i));
                            values[2] = String.valueOf(
                                threadSource.getValueAt(1, i));
                            break;
                        case CLASS_COUNT_MODE:
                            values[1] = String.valueOf(
                                classSource.getValueAt(0, i));
                            break;
                        case GC_MODE:
                            // Same fall-through as the header switch: without GC data this mode
                            // fills an ALL_MODE row, so the row length still matches the header.
                            if (source.gcChartEnabled()) {
                                values[1] = String.valueOf(
                                    gcSource.getValueAt(0, i));
    		    	    break;
    		        }
                        case ALL_MODE:
                            {
                                // index walks the columns in header order and skips the GC slot
                                // when GC is disabled, ending at 7 or 6 to match the length chosen
                                // for values.
                                int index = 1;
                                values[index++] = String.valueOf(
                                    memorySource.getValueAt(1, i));
                                values[index++] = String.valueOf(
                                    memorySource.getValueAt(0, i));
                                if (source.gcChartEnabled()) {
                                    values[index++] = String.valueOf(
                                        gcSource.getValueAt(0, i));
                                }
                                values[index++] = String.valueOf(
                                    threadSource.getValueAt(0, i));
                                values[index++] = String.valueOf(
                                    threadSource.getValueAt(1, i));
                                values[index++] = String.valueOf(
                                    classSource.getValueAt(0, i));
                            }
                            break;
    	        }
                // The same values array is reused for every row, with each cell overwritten before
                // it is appended.
                anEncoder.appendRow(values);
                time += samplingPeriod;
            }
            anEncoder.endTable();
	    }
            else {
                // The current time in milliseconds prefixes each image name, so exports made at
                // different moments get distinct file names.
                showID = String.valueOf(System.currentTimeMillis());

                switch (mode) {
                    case HEAP_MODE:
                        anEncoder.appendText("Heap size\n");
                        anEncoder.appendImage(memoryImage, showID + "memory.gif");
                        break;
                    case THREAD_COUNT_MODE:
                        anEncoder.appendText("Threads\n");
                        anEncoder.appendImage(threadImage, showID + "threads.gif");
                        break;
                    case CLASS_COUNT_MODE:
                        anEncoder.appendText("Classes\n");
                        anEncoder.appendImage(classImage, showID + "classes.gif");
                        break;
                    case GC_MODE:
                        if (source.gcChartEnabled()) {
                            anEncoder.appendText(
                                "Garbage collector load factor (%)\n");
                            anEncoder.appendImage(gcImage, showID + "gc.gif");
                            break;
                        }
                    // Reached directly or from GC_MODE without GC data; it writes the heap, GC (if
                    // enabled), thread and class images in the same order as the table columns.
                    case ALL_MODE:
                        anEncoder.appendText("Heap size\n");
                        anEncoder.appendImage(memoryImage, showID + "memory.gif");
                        if (source.gcChartEnabled()) {
                            anEncoder.appendText(
                                "Garbage collector load factor (%)\n");
                            anEncoder.appendImage(gcImage, showID + "gc.gif");
                        }
                        anEncoder.appendText("Threads\n");
                        anEncoder.appendImage(threadImage, showID + "threads.gif");
                        anEncoder.appendText("Classes\n");
                        anEncoder.appendImage(classImage, showID + "classes.gif");
                }
            }
        }
	catch (IOException anException) {
            // An IOException from the encoder stops the export at that point and is reported
            // through its string form.
            reportError(String.valueOf(anException));
        }
    }

    /**
     * Formats a millisecond offset as hh:mm:ss with zero padding. For example, 3,725,000 ms gives
     * 3725 s, hours 1, minutes 62 % 60 = 2 and seconds 3725 % 3600 % 60 = 5, which is "01:02:05".
     * Hours are not wrapped, so 100 hours or more shows three digits.
     */
    String getTime(int aTime) {
	int hours;
	int minutes;
	int seconds;
	
	seconds = aTime / 1000;
	hours = seconds / (60 * 60);
	minutes = seconds / 60 % 60;
	seconds = seconds % (60 * 60) % 60;
	return new StringBuffer(String.valueOf(hours < 10 ? "0" : "")).
	append(hours).append(":").append(minutes < 10 ? "0" : "").
	append(minutes).append(":").
	append(seconds < 10 ? "0" : "").append(seconds).toString();
    }

    /**
     * Renders the charts selected by mode into the image fields, using the same fall-through from
     * GC_MODE to ALL_MODE as the encoder. Each chart gets a new view initialised from the live
     * chart's view and its colours, sized to 1000 by 300 pixels and captured by ImageGrabber.
     */
    public boolean prepareData() {
	TimeBasedChartView tempView;
	boolean showHeap, showThreads, showClasses, showGC;
	
        showHeap = showThreads = showClasses = showGC = false;
        switch (mode) {
	    case HEAP_MODE:
                showHeap = true;
                break;
            case THREAD_COUNT_MODE:
                showThreads = true;
                break;
            case CLASS_COUNT_MODE:
                showClasses = true;
	        break;
	    case GC_MODE:
                if (source.gcChartEnabled()) {
                    showGC = true;
                    break;
                }
            case ALL_MODE:
                showHeap = showThreads = showClasses = true;
	        if (source.gcChartEnabled()) {
                    showGC = true;
                }
	        break;
	}
		
	if (showHeap) {
	    tempView = new TimeBasedChartView () {
	        // Heap axis labels are shown in kilobytes by integer division; for example, 2,097,152
	        // is labelled 2048K.
	        protected String stringForYGraduation (int aValue) {
		    return new StringBuffer().append(aValue / 1024).
		    append("K").toString();
                }
	    };
	    tempView.setShowsYGraduation(true);
	    tempView.initFrom(source.memoryChart().chartView());
	    tempView.setColors(source.memoryChart().chartView().getColors());
	    // The sample width is fitted to 1000 pixels before sizing, and sizeToFit then settles the
	    // final bounds that are grabbed.
	    tempView.setSampleWidthToFitWidth(1000);
	    tempView.sizeTo(1000, 300);
	    tempView.sizeToFit();
	    memoryImage = ImageGrabber.imageByGrabbingView(tempView);
	}

	if (showThreads) {
	    tempView = new TimeBasedChartView ();
	    tempView.setShowsYGraduation(true);
	    tempView.initFrom(source.threadCountChart.chartView());
	    tempView.setColors(source.threadCountChart.chartView().getColors());
	    tempView.setSampleWidthToFitWidth(1000);
	    tempView.sizeTo(1000, 300);
	    tempView.sizeToFit();
	    threadImage = ImageGrabber.imageByGrabbingView(tempView);
	}
		
	if (showClasses) {
	    tempView = new TimeBasedChartView ();
	    tempView.setShowsYGraduation(true);
	    tempView.initFrom(source.classCountChart.chartView());
	    tempView.setColors(source.classCountChart.chartView().getColors());
	    tempView.setSampleWidthToFitWidth(1000);
	    tempView.sizeTo(1000, 300);
	    tempView.sizeToFit();
	    classImage = ImageGrabber.imageByGrabbingView(tempView);
	}

	if (showGC) {
	    tempView = new TimeBasedChartView();
	    tempView.setShowsYGraduation(true);
	    tempView.initFrom(source.gcChart.chartView());
	    tempView.setColors(source.gcChart.chartView().getColors());
	    tempView.setSampleWidthToFitWidth(1000);
	    tempView.sizeTo(1000, 300);
	    tempView.sizeToFit();
	    gcImage = ImageGrabber.imageByGrabbingView(tempView);
	}
	
	// Always returns true, whatever the mode.
	return (true);
    }
}
