/*
 * Shows live statistics of the profiled VM as scrolling time charts for Java heap, GC activity,
 * threads and loaded classes, and offers that data for export. It observes the application's
 * ProfilerProcess. Status-change notifications start, stop or pause a repeating timer. Each tick
 * asks the process for VM info, and the answer notification appends one sample to every chart. The
 * first answer after a start is used only to learn whether the VM reports GC data, which picks
 * between the heap-plus-GC split and the heap chart alone. Sampling period, update-when-hidden and
 * the GC choice are read from and written back to Preferences.
 */
package intuitive.optit.profiler;

import intuitive.msg.VMInfoAnswer;
import intuitive.optit.BrowserView;
import intuitive.optit.DataExtracter;
import intuitive.optit.ExportDataSource;
import intuitive.optit.ExportPanel;
import intuitive.optit.HorizSplitView;
import intuitive.optit.OptIt;
import intuitive.optit.Preferences;
import intuitive.optit.ScrollableChartView;
import intuitive.optit.SplitView;
import intuitive.optit.TimeBasedChartView;
import intuitive.optit.VMProcess;
import intuitive.optit.VMProcessObserver;

import netscape.application.Application;
import netscape.application.Color;
import netscape.application.Point;
import netscape.application.Rect;
import netscape.application.Target;
import netscape.application.Timer;

public class VMInfo extends BrowserView implements Target, VMProcessObserver, ExportDataSource {
	/**
	 * Used heap bytes from the most recent answer.
	 */
	int lastMem;
	SplitView mainSplit;
	Timer tickTimer;
	ScrollableChartView memoryChart;
	ScrollableChartView	memoryChartSingle;
	ScrollableChartView	gcChart;			
	ScrollableChartView	classCountChart;
	ScrollableChartView	threadCountChart;
	HorizSplitView topSplit;
	int lastClassCount;
	ProfilerProcess vmp;
	/**
	 * Milliseconds between ticks, shared by the timer and every chart; the constructor overwrites
	 * it from preferences before any chart exists.
	 */
	int samplingPeriod = TimeBasedChartView.DEFAULT_SAMPLING_PERIOD;
	/**
	 * Reused sample buffer: index 0 is used heap bytes, index 1 is total heap bytes; tick replays
	 * it when the VM is not queried.
	 */
	int[] mem = new int[2];
        int[] threadCount = new int[2];      // 0 : total thread count, 1 : active thread count
	/**
	 * Lets a status change to running tell a resume after pause (keep the charts) from a fresh
	 * start (clear them and redetect GC support).
	 */
	boolean vmWasPaused = false;
        /**
         * True until the charts have been scrolled to their right edge once in the current VM run;
         * a stop sets it back to true.
         */
        boolean scrollToVisible = true;

        boolean updatesWhenInvisible = false;
        
        /**
         * GC load factor of the last answer, replayed by tick when the VM is not queried.
         */
        int              lastGCValueDisplayed;
        /**
         * Starts at -1 so the first GC generation reported always counts as new.
         */
        int              lastGCGeneration = -1;
        /**
         * Starts high so the first recorded GC time becomes the minimum; GCMaxTime starts at 0 for
         * the same reason.
         */
        int              GCMinTime = 99999999;
        int              lastGCTime;
        int              GCMaxTime;

        /**
         * False until the first VM info answer after a start has been used to detect GC support;
         * that answer adds no samples.
         */
        boolean vmVersionReceived = false;
        
        //
        // GC chart is enabled/disabled at runtime depending
        // on the VM capabilities.
        //
        boolean gcChartEnabled = false;
        
        /**
         * Runs inside the constructor before any chart or timer exists, so setSamplingPeriod here
         * only stores and persists the value.
         */
        void initFromPreferences() {
          Preferences preferences = ((OptIt)Application.application()).preferences();
              
          setSamplingPeriod(preferences.VMInfoSamplingPeriod());
          setUpdatesWhenInvisible(preferences.VMInfoShouldUpdateWhenInvisible());
          gcChartEnabled = preferences.displayGCChart();
        }

	public VMInfo() {
		this(0, 0, 0, 0);
	}

	public VMInfo(int aLeft, int aTop, int aWidth, int aHeight) {
		super(aLeft, aTop, aWidth, aHeight);
                
                initFromPreferences();

		// The view registers as an observer of the shared process and must be removed in dispose.
		vmp = (ProfilerProcess) ((OptIt) Application.application()).VMProcess();

		vmp.addObserver(this);

		// set fields

		setHorizResizeInstruction(2);
		setVertResizeInstruction(16);

		mainSplit = new SplitView(0, 0, 0, 0);

		mainSplit.setArchiveRatioWithString("VMInfo.mainSplit");
                
		topSplit = new HorizSplitView(0, 0, 0, 0);
		topSplit.setArchiveRatioWithString("VMInfo.topSplit");
      	// The two-series memory chart sits on the left of the top split; its tooltip is raised 20
      	// pixels above the pointer but never above y=20.
      	topSplit.setLeftView(memoryChart = new ScrollableChartView(new TimeBasedChartView(2) {
            public Point toolTipLocationForPoint(Point aLocation) {
                return(new Point(aLocation.x, Math.max(aLocation.y - 20, 20)));
            }
            public String labelForPoint(Point aLocation) {
                if (XIsInChart(aLocation.x)) {
                    // Converts the pointer height to a value on the chart scale: with height 100,
                    // y 25 and max 4096000 it is floor(0.75 * 4096000) = 3072000, shown as 3000K.
                    int aValue = (int)Math.floor((double)(height() - aLocation.y) / height() * getMax());
                    return(aValue / 1024 + "K");
                }
                return(null);
            }
        } ));

        //
        // Memory chart shown alone when the GC chart is disabled
        //
        memoryChartSingle =  new ScrollableChartView(new TimeBasedChartView(2) {
            public Point toolTipLocationForPoint(Point aLocation) {
                return(new Point(aLocation.x, Math.max(aLocation.y - 20, 20)));
            }
            public String labelForPoint(Point aLocation) {
                if (XIsInChart(aLocation.x)) {
                    int aValue = (int)Math.floor((double)(height() - aLocation.y) / height() * getMax());
                    return(aValue / 1024 + "K");
                }
                return(null);
            }
        } );

      	// Single-series GC chart labelled in percent, shown to the right of the heap chart when GC
      	// data is available.
      	topSplit.setRightView(gcChart = new ScrollableChartView(new TimeBasedChartView(1) {
            public Point toolTipLocationForPoint(Point aLocation) {
                return(new Point(aLocation.x, Math.max(aLocation.y - 20, 20)));
            }
            public String labelForPoint(Point aLocation) {
                if (XIsInChart(aLocation.x)) {
                    int aValue = (int)Math.floor((double)(height() - aLocation.y) / height() * getMax());
                    return(aValue + "%");
                }
                return(null);
            }
        } ));
		// The GC chart plots a percentage, so its maximum is pinned at 100 and automatic
		// adjustment of the maximum is turned off.
		gcChart.chartView().setMax(100);
		gcChart.chartView().setCanAdjustMaxValue(false);
                // Initial layout follows the stored preference; the first VM answer may swap it
                // once the real VM capability is known.
                if (gcChartEnabled)
                  mainSplit.setTopView(topSplit);
                else
                  mainSplit.setTopView(memoryChartSingle);
                
		HorizSplitView bottomSplit = new HorizSplitView(0, 0, 0, 0);
                bottomSplit.setArchiveRatioWithString("VMInfo.bottomSplit");
		mainSplit.setBottomView(bottomSplit);
		// Two-series thread chart (total and active), labelled in threads; the class chart beside
		// it has one series.
		bottomSplit.setLeftView(threadCountChart = new ScrollableChartView(new TimeBasedChartView(2) {
            public Point toolTipLocationForPoint(Point aLocation) {
                return(new Point(aLocation.x, Math.max(aLocation.y - 20, 20)));
            }
            public String labelForPoint(Point aLocation) {
                if (XIsInChart(aLocation.x)) {
                    int aValue = (int)Math.floor((double)(height() - aLocation.y) / height() * getMax());
                    return(aValue + " threads");
                }
                return(null);
            }
        } ));
		bottomSplit.setRightView(classCountChart = new ScrollableChartView(new TimeBasedChartView(1) {
            public Point toolTipLocationForPoint(Point aLocation) {
                return(new Point(aLocation.x, Math.max(aLocation.y - 20, 20)));
            }
            public String labelForPoint(Point aLocation) {
                if (XIsInChart(aLocation.x)) {
                    int aValue = (int)Math.floor((double)(height() - aLocation.y) / height() * getMax());
                    return(aValue + " classes");
                }
                return(null);
            }
        } ));

		// The same two colors are given to every chart, one per series position.
		Color[] c = new Color[] {
			new Color(107, 158, 132),
			new Color(214, 40, 8)
		};
		memoryChart.chartView().setColors(c);
                memoryChartSingle.chartView().setColors(c);
		gcChart.chartView().setColors(c);
		classCountChart.chartView().setColors(c);
		threadCountChart.chartView().setColors(c);

		addSubview(mainSplit);

		memoryChart.setLabel("Java Heap");
                memoryChartSingle.setLabel("Java Heap");
		classCountChart.setLabel("Loaded classes");
		threadCountChart.setLabel("Threads");
		gcChart.setLabel("GC Activity");
                
		// Sizes the split to the view before the charts are configured further.
		layout();
		// The period loaded from preferences is applied to the charts here because they did not
		// exist when initFromPreferences ran.
		memoryChart.chartView().setSamplingPeriod(samplingPeriod);
		memoryChartSingle.chartView().setSamplingPeriod(samplingPeriod);
		gcChart.chartView().setSamplingPeriod(samplingPeriod);
		classCountChart.chartView().setSamplingPeriod(samplingPeriod);
		threadCountChart.chartView().setSamplingPeriod(samplingPeriod);
		// The repeating timer sends the "tick" command to performCommand every samplingPeriod
		// milliseconds; it is started only by a status change to running.
		tickTimer = new Timer(this, "tick", samplingPeriod);
		tickTimer.setRepeats(true);
		// Every chart forwards its double action to the application: the thread chart with
		// showCPU, the others with showMemory.
		memoryChart.chartView().setDoubleTarget((OptIt)Application.application());
		memoryChart.chartView().setDoubleCommand("showMemory");
                memoryChartSingle.chartView().setDoubleTarget((OptIt)Application.application());
		memoryChartSingle.chartView().setDoubleCommand("showMemory");
		gcChart.chartView().setDoubleTarget((OptIt)Application.application());
		gcChart.chartView().setDoubleCommand("showMemory");
		classCountChart.chartView().setDoubleTarget((OptIt)Application.application());
		classCountChart.chartView().setDoubleCommand("showMemory");
		threadCountChart.chartView().setDoubleTarget((OptIt)Application.application());
		threadCountChart.chartView().setDoubleCommand("showCPU");
		// status 0 : stopped, notification 1 : status change
		if (vmp.status() != VMProcess.STATUS_IDLE)
			computeVMProcessNotification(vmp, 1L, null);
	}

	/**
	 * The main split always fills the whole view.
	 */
	public void layout() {
		Rect r = localBounds();
		mainSplit.setBounds(0, 0, r.width, r.height);
	}

	/**
	 * After a resize, layout is redone and the view is marked for redraw.
	 */
	public void didSizeBy(int deltaWidth, int deltaHeight) {
		super.didSizeBy(deltaWidth, deltaHeight) ;
		layout();
		setDirty(true);
	}

	public void initWithState(Object data) {
	}

	/**
	 * Stops sampling and unregisters from the process so no notification reaches a disposed view.
	 */
	public void dispose() {
		if (tickTimer.isRunning())
			tickTimer.stop();
		vmp.removeObserver(this);
		super.dispose();
	}

	// BrowserView methods
	public boolean isRealTime() {
		return(true);
	}

	public void didBecomeVisible() {
		((OptIt)Application.application()).setBrowserTitle("Virtual Machine Information");
                // Only the memory chart currently shown (from memoryChart()) is scrolled, along
                // with the GC, class and thread charts, each to its right edge where the newest
                // samples are.
                if (scrollToVisible) {
                    memoryChart().chartView().scrollRectToVisible(
                                                new Rect(memoryChart().chartView().width(),
							0, 1, 1));
                    gcChart.chartView().scrollRectToVisible(
                                                new Rect(gcChart.chartView().width(),
							0, 1, 1));
                    classCountChart.chartView().scrollRectToVisible(
                                                new Rect(classCountChart.chartView().width(),
							0, 1, 1));
                    threadCountChart.chartView().scrollRectToVisible(
                                                new Rect(threadCountChart.chartView().width(),
							0, 1, 1));
                    scrollToVisible = false;  // force scrolling to the right side till it's done !
                                              // when stoping the vm, it should be reset to true.
                }
		setDirty(true);
	}

	public void willBecomeHidden() {
	}

	// VMProcessObserver methods
	public long VMProcessNotificationInterest() {
		// status change (0x1) and VM info answer (0x20000)
		return(131073L);
	}

	/**
	 * Status bit 0x1 is tested first, so a notification carrying both bits is handled only as a
	 * status change. The state is read from vmp, not from the changed argument.
	 */
	public void computeVMProcessNotification(VMProcess changed, long type, Object data) {
		if ((type & 1L) > 0L) {
			switch (vmp.status()) {
				case 0: // stopped
					// Stopped: the flags are reset so the next start redetects GC support and
					// scrolls the charts to their right edge again.
					tickTimer.stop();
                                        vmVersionReceived = false;
					vmWasPaused = false;
					scrollToVisible = true;
					break;
				case 1: // running
					// A resume after pause only restarts the timer. A fresh start asks for VM info
					// at once, and that first answer is used only for GC detection. The charts are
					// also cleared.
					if (vmWasPaused)
						vmWasPaused = false;
					else {
						vmp.requestVMInfo();
						resetCharts();
					}
					tickTimer.start(); break;
				case 2: // paused
					tickTimer.stop();
					vmWasPaused = true;
					break;
			}
		} else if ((type & 0x20000L) == 131072L) {
			VMInfoAnswer answer = (VMInfoAnswer) data;
                        
                        //
                        // First time we're notified, check what the VM supports
                        // and initialize charts and parameters...
                        //
                        if (!vmVersionReceived) {
                          // All three GC values being -1 means the VM reports no GC data. Only the
                          // heap chart is shown, and the preference is updated only when the top
                          // view actually changes.
                          if ((answer.GCTime() == -1) && (answer.GCGeneration() == -1) &&
                              (answer.GCLoadFactor() == -1)) {
                            gcChartEnabled = false;
                            if (mainSplit.getTopView() != memoryChartSingle) {
                              mainSplit.setTopView(memoryChartSingle);
			      mainSplit.setDirty(true);
                              ((OptIt)Application.application()).preferences().setDisplayGCChart(false);
                            }
                          } else {
                            gcChartEnabled = true;
                            if (mainSplit.getTopView() != topSplit) {
                              mainSplit.setTopView(topSplit);
			      mainSplit.setDirty(true);
                              ((OptIt)Application.application()).preferences().setDisplayGCChart(true);
                            }
                          }
                          vmVersionReceived = true;
                          // The detection answer adds no samples, so the charts start with the
                          // next tick's answer.
                          return;
                        }
			// Used heap is total minus free: total 8388608 and free 2097152 give 6291456 used,
			// labelled Size:8192K - Used:6144K (integer division by 1024).
			mem[0] = answer.totalMemory() - answer.freeMemory();
			mem[1] = answer.totalMemory();
			memoryChart().chartView().addData(mem, true);
			memoryChart().setLabel("Java Heap - Size:" + (mem[1] / 1024) + "K - Used:" + (mem[0] / 1024) + "K");
			lastClassCount = answer.classCount();
                        threadCount[0] = answer.threadCount();
                        threadCount[1] = answer.activeThreadCount();

			threadCountChart.chartView().addData(threadCount, true);
			threadCountChart.setLabel("Threads:" + threadCount[0] + " - Active:" + threadCount[1]);

			lastMem = mem[0];

                        if (gcChartEnabled) {
                          // A changed GC generation means a new collection happened, so only then
                          // are the last, minimum and maximum GC times updated.
                          if (lastGCGeneration != answer.GCGeneration()) {
                            lastGCGeneration = answer.GCGeneration();
                            lastGCTime   = answer.GCTime();
                            if (lastGCTime  < GCMinTime)  GCMinTime  = lastGCTime;
                            if (lastGCTime  > GCMaxTime)  GCMaxTime  = lastGCTime;
                          }

                          // The load factor is plotted on every answer, whether or not a new GC
                          // occurred.
                          lastGCValueDisplayed = answer.GCLoadFactor();

                          gcChart.chartView().addData(lastGCValueDisplayed, true);
                          gcChart.setLabel("GC Activity - "+lastGCValueDisplayed+"% - Last GC Time "+lastGCTime+" ms");
                        }

			classCountChart.chartView().addData(answer.classCount(), true);
			classCountChart.setLabel("Loaded classes:" + answer.classCount());
		}
	}

	// VMInfo defaults instance methods

	public void setUpdatesWhenInvisible(boolean value) {
		if (value != updatesWhenInvisible) {
                    Preferences preferences = ((OptIt)Application.application()).preferences();
                        updatesWhenInvisible = value;
                        preferences.setVMInfoShouldUpdateWhenInvisible(updatesWhenInvisible);
		}
	}

	public boolean updatesWhenInvisible() {
		return(updatesWhenInvisible);
	}

	/**
	 * Setting the current value again does nothing. The memory chart updated is the one
	 * memoryChart() returns for the current GC setting.
	 */
	public void setSamplingPeriod(int value) {
		// Null checks cover the call from initFromPreferences inside the constructor. The timer
		// delay is changed whether or not the timer runs.
		if (value != samplingPeriod) {
			Preferences preferences = ((OptIt)Application.application()).preferences();
			samplingPeriod = value;
			preferences.setVMInfoSamplingPeriod(samplingPeriod);
			if (tickTimer != null)
				tickTimer.setDelay(samplingPeriod);
			if (memoryChart() != null)
				memoryChart().chartView().setSamplingPeriod(samplingPeriod);
			if (gcChart != null)
				gcChart.chartView().setSamplingPeriod(samplingPeriod);
			if (classCountChart != null)
				classCountChart.chartView().setSamplingPeriod(samplingPeriod);
			if (threadCountChart != null)
				threadCountChart.chartView().setSamplingPeriod(samplingPeriod);
		}
	}

	public int samplingPeriod() {
		return(samplingPeriod);
	}

	/**
	 * The inspector view is looked up on every call rather than cached.
	 */
	public void validateSamplingPeriod() {
		// we need to send the message "samplingPeriodChanged" to our inspector,
		// thus we need to find it (it may have changed...)
		((Target) ((OptIt) Application.application()).inspector().inspectorView()). performCommand ("samplingPeriodChanged", null);
	}
    
        public boolean gcChartEnabled() {
          return gcChartEnabled;
        }

	// Command manager

	public boolean canPerformCommand(String commandName) {
		if (commandName.equals("markVMInfo")) {
			if (vmp.status() == VMProcess.STATUS_IDLE)
				return(false);
			return(true);
		} else if (commandName.equals("resetVMInfo"))
			return(true);
		else if (commandName.equals("exportData")) {
			if (memoryChart().chartView().getSampleCount() <= 0)
				return(false);
			return(true);
		}
		return(super.canPerformCommand(commandName));
	}

	/**
	 * Clears each chart through its chart view's "init" command; only the memory chart currently
	 * shown is cleared.
	 */
	public void resetCharts() {
		memoryChart().chartView().performCommand("init", null);
		gcChart.chartView().performCommand("init", null);
		classCountChart.chartView().performCommand("init", null);
		threadCountChart.chartView().performCommand("init", null);
	}

	/**
	 * When the view is shown, or hidden updates are on, the VM is queried. Otherwise, while
	 * running, the last known values are added again with the flag false, so the charts still get
	 * one entry per tick without a query.
	 */
	public void tick() {
		if (updatesWhenInvisible || isInViewHierarchy()) {
                        
                   vmp.requestVMInfo();

                   // samples are added when the answer arrives in
                   // computeVMProcessNotification, since the vm total
                   // memory may change during execution
                   
		} else if (vmp.status() == VMProcess.STATUS_RUNNING) {
			memoryChart().chartView().addData(mem, false);
			classCountChart.chartView().addData(lastClassCount, false);
			threadCountChart.chartView().addData(threadCount, false);
                        if (gcChartEnabled)
                          gcChart.chartView().addData(lastGCValueDisplayed, false);
		}
	}

	/**
	 * Mark and reset go to the scrollable chart wrappers, not their inner chart views; unknown
	 * commands go to BrowserView.
	 */
	public void performCommand(String commandString, Object data) {
		if (commandString.equals("tick")) {
			tick();
			return;
		} else if (commandString.equals("markVMInfo")) {
			memoryChart().performCommand("mark", null);
			gcChart.performCommand("mark", null);
			classCountChart.performCommand("mark", null);
			threadCountChart.performCommand("mark", null);
			return;
		} else if (commandString.equals("resetVMInfo")) {
			memoryChart().performCommand("reset", null);
			gcChart.performCommand("reset", null);
			classCountChart.performCommand("reset", null);
			threadCountChart.performCommand("reset", null);
			return;
		} else if (commandString.equals("exportData")) {
			exportData();
			return;
		} else
			super.performCommand(commandString, data);
	}

	public String toolBar() {
		return("vminfoToolBar");
	}

	public String helpFile() {
		return("Chapter6.html");
	}

	/**
	 * Names the inspector class that edits this view's sampling settings, VMInfoDisplayInspector.
	 */
	public String inspectorClassName() {
		return("intuitive.optit.profiler.VMInfoDisplayInspector");
	}

	public void exportData() {
		// Sampling is halted while the export panel is shown and restarted afterwards if the VM runs.
		tickTimer.stop();
		ExportPanel.sharedInstance().show(this);
		if (vmp.status() == VMProcess.STATUS_RUNNING)
			tickTimer.start();
	}

	/**
	 * One data kind per shown chart plus a final "All information" kind: 5 with the GC chart, 4
	 * without.
	 */
	public int dataKindCount() {
                if (gcChartEnabled)
		  return(4 + 1);
                else
                  return(3 + 1);
	}

	public String labelForDataKindAtIndex(int index) {
		switch (index) {
			case 0: return("Heap size");
			case 1: return("Thread count");
			case 2: return("Class count");
			// Without GC data, index 3 falls through so the combined kind stays the last index (3
			// of 0..3); any index outside 0..4 gives an empty label.
			case 3: if (gcChartEnabled)
                                  return("Garbage collector activity");
                                // else fall through to all the information
			case 4: return("All information");
		}
		return("");
	}

	public String titleForDataKindAtIndex(int index) {
		return("Virtual Machine Information");
	}

	/**
	 * The index is passed through unchanged, so VMInfoExtracter must read it with the same
	 * GC-dependent meaning as the labels.
	 */
	public DataExtracter extracterForDataKindAtIndex(int index) {
		return(new VMInfoExtracter(this, index));
	}

        /**
         * Returns whichever heap chart the layout uses for the current GC setting; callers use
         * this instead of the field.
         */
        public ScrollableChartView memoryChart() {
          if (gcChartEnabled)
            return(memoryChart);
          else
            return(memoryChartSingle);
        }
        
} // end of VMInfo
