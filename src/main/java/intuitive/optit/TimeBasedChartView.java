/*
 * Records one or more integer series sampled at a fixed period and draws them as a scrolling line
 * chart with a time grid, time labels and vertical marks. addData appends one value per dataset
 * together with a status flag, raises the y ceiling when needed, widens the view to fit and
 * scrolls to the newest sample when the right edge was in view. drawView turns sample indices into
 * x positions through sampleWidth and values into y positions through height and max.
 * setSamplingPeriod can resample the stored data, and initFrom lets a second view share another
 * view's arrays.
 */
package intuitive.optit;

import netscape.application.Color;
import netscape.application.ExtendedTarget;
import netscape.application.Font;
import netscape.application.FontMetrics;
import netscape.application.Graphics;
import netscape.application.MouseEvent;
import netscape.application.Point;
import netscape.application.Rect;
import netscape.application.ScrollGroup;
import netscape.application.Target;
import netscape.application.View;

public class TimeBasedChartView extends View implements Target, ToolTipSource,
        TimeBasedDataSource {
    public static int DEFAULT_SAMPLING_PERIOD = 1000;
    public static int DEFAULT_SAMPLE_WIDTH = 10;
    public static int DEFAULT_GRID_SPACING = 1000;
    Target doubleTarget;
    String doubleCommand;
    boolean showsYGraduation = false;
    boolean canAdjustMaxValue = true;
    int datasetCount;
    int datas[][];
    boolean values[];
    int max;
    int marks[];
    int sampleCount;
    int markCount;
    int samplingPeriod = DEFAULT_SAMPLING_PERIOD;
    int sampleWidth = DEFAULT_SAMPLE_WIDTH;
    int gridSpacing = DEFAULT_GRID_SPACING;
    int singleBuffer[] = new int[1];
    String label;
    Color colors[];
    Color markColor = new Color(255, 190, 0);
    Color backgroundColor = new Color(214, 239, 247);
    Color gridColor = new Color(206, 223, 231);
    Color scaleColor = Color.black;
    boolean hasPreviousPoint[];
    int previousX[], previousY[];

    /**
     * Wraps the chart as the content of a buffered ScrollGroup that resizes with its container.
     */
    public static ScrollGroup instantiateScrollView(TimeBasedChartView chartView) {
        ScrollGroup scrollView = new ScrollGroup();
        scrollView.setHorizResizeInstruction(View.WIDTH_CAN_CHANGE);
        scrollView.setVertResizeInstruction(View.HEIGHT_CAN_CHANGE);
        scrollView.setVertScrollBarDisplay(0);
        scrollView.setHorizScrollBarDisplay(1);
        scrollView.setContentView(chartView);
        scrollView.setBuffered(true);
        return scrollView;
    }

    protected String stringForYGraduation(int y) {
        return String.valueOf(y);
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public void setDoubleTarget(Target target) {
        doubleTarget = target;
    }

    public void setDoubleCommand(String cmd) {
        doubleCommand = cmd;
    }

    /**
     * On a double-click, doubleCommand goes to doubleTarget; an ExtendedTarget is asked
     * canPerformCommand first, while a plain Target always receives it. The event is passed on to
     * View either way.
     */
    public boolean mouseDown(MouseEvent event) {
        if (event.clickCount() == 2) {
            if (doubleTarget != null && doubleCommand != null) {
                if ((doubleTarget instanceof ExtendedTarget) == false
                        || ((ExtendedTarget) doubleTarget)
                                .canPerformCommand(doubleCommand)) {
                    doubleTarget.performCommand(doubleCommand, null);
                }
            }
        }
        return super.mouseDown(event);
    }

    public void setShowsYGraduation(boolean showsGrad) {
        showsYGraduation = showsGrad;
    }

    public boolean showsYGraduation() {
        return showsYGraduation;
    }

    public void setCanAdjustMaxValue(boolean canAdjust) {
        canAdjustMaxValue = canAdjust;
    }

    public boolean canAdjustMaxValue() {
        return canAdjustMaxValue;
    }

    public int getDatasetCount() {
        return datasetCount;
    }

    public int getValueAt(int datasetIndex, int index) {
        return datas[datasetIndex][index];
    }

    public void setMax(int newMax) {
        max = newMax;
    }

    public int getMax() {
        return max;
    }

    public int getSampleCount() {
        return sampleCount;
    }

    public void mark() {
        // Routed through performCommand so marking from code and marking by the "mark" command
        // share one path, which stores the current sampleCount.
        performCommand("mark", null);
    }

    public void setMark(int index, int mark) {
        marks[index] = mark;
    }

    public int getMarkCount() {
        return markCount;
    }

    public int[] getMarks() {
        return marks;
    }

    /**
     * The array fields are assigned by reference, so both views then read the same datas, values
     * and marks arrays, while the counts are copied and can drift apart as either view grows them.
     */
    public void initFrom(TimeBasedChartView anotherChartView) {
        datasetCount = anotherChartView.datasetCount;
        datas = anotherChartView.datas;
        values = anotherChartView.values;
        max = anotherChartView.max;
        marks = anotherChartView.marks;
        sampleCount = anotherChartView.sampleCount;
        markCount = anotherChartView.markCount;
    }

    /**
     * Replaces the series and count only; the per-sample status flags, marks and max are left as
     * they were.
     */
    public void setValues(int sampleCount, int datas[][]) {
        this.sampleCount = sampleCount;
        this.datas = datas;
    }

    /**
     * Formats milliseconds as zero-padded HH:MM:SS, e.g. 3725000 becomes 01:02:05.
     */
    String getTime(int msec) {
        int time = msec / 1000;
        int hours = time / (60 * 60);
        int minutes = (time / 60) % 60;
        int seconds = (time % (60 * 60) % 60);
        return new StringBuffer(String.valueOf(hours < 10 ? "0" : ""))
                .append(hours).append(":").append(minutes < 10 ? "0" : "")
                .append(minutes).append(":").append(seconds < 10 ? "0" : "")
                .append(seconds).toString();
    }

    public TimeBasedChartView() {
        // One dataset by default, which is the only count the single-value addData overload
        // accepts.
        this(0, 0, 0, 0, 1);
    }

    public TimeBasedChartView(int datasetCount) {
        this(0, 0, 0, 0, datasetCount);
    }

    /**
     * Create a chart component by defining the origin and the size
     * of the chart.
     */
    public TimeBasedChartView(int x, int y, int width, int height,
            int datasetCount) {
        super(x, y, width, height);
        setHorizResizeInstruction(WIDTH_CAN_CHANGE);
        setVertResizeInstruction(HEIGHT_CAN_CHANGE);
        this.datasetCount = datasetCount;
        colors = new Color[datasetCount];
        for (int i = 0; i < datasetCount; i++) {
            colors[i] = Color.white;
        }
        // init() depends on datasetCount and is called after that field is set.
        init();
    }

    /**
     * Starts each dataset with 120 slots and room for 10 marks. The status array is not touched
     * here; it is created on the first addData.
     */
    public void init() {
        datas = new int[datasetCount][120];
        marks = new int[10];
        sampleCount = 0;
        markCount = 0;
        setDirty(true);
    }

    public void setColors(Color colors[]) {
        this.colors = colors;
    }

    public Color[] getColors() {
        return colors;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(Color color) {
        backgroundColor = color;
    }

    public Color getMarkColor() {
        return markColor;
    }

    public void setMarkColor(Color color) {
        markColor = color;
    }

    public Color getGridColor() {
        return gridColor;
    }

    public void setGridColor(Color color) {
        gridColor = color;
    }

    public void setScaleColor(Color color) {
        scaleColor = color;
    }

    public Color getScaleColor() {
        return scaleColor;
    }

    public void setGridSpacing(int spacing) {
        gridSpacing = spacing;
    }

    /**
     * Periods of zero or less are rejected, and the same period is ignored. With stored samples,
     * resample both converts the data and records the new period; with none, only the field
     * changes.
     */
    public void setSamplingPeriod(int samplingPeriod) {
        if (samplingPeriod <= 0) {
            throw new IllegalArgumentException(
                    "samplingPeriod must be greater than 0");
        }
        if (samplingPeriod == this.samplingPeriod) {
            return;
        }
        if (sampleCount > 0) {
            resample(samplingPeriod);
        } else {
            this.samplingPeriod = samplingPeriod;
        }
    }

    public int getSamplingPeriod() {
        return samplingPeriod;
    }

    public void setSampleWidth(int width) {
        sampleWidth = width;
    }

    public int getSampleWidth() {
        return sampleWidth;
    }

    public void setSampleWidthToFitWidth(int fitWidth) {
        // Needs at least one sample, since the width is divided by sampleCount; the result is
        // never below 1 pixel.
        setSampleWidth(Math.max(fitWidth / sampleCount, 1));
    }

    public int computeWidthNeeded() {
        return getSampleCount() * getSampleWidth();
    }

    /**
     * The view is never narrower than its superview, or than 100 pixels when it has none, so the
     * background and grid fill the visible area even with few samples.
     */
    public void sizeToFit() {
        if (superview() != null) {
            sizeTo(Math.max(computeWidthNeeded(), superview().width()), height());
        } else {
            sizeTo(Math.max(computeWidthNeeded(), 100), height());
        }
    }

    /**
     * Column index times the period gives seconds; e.g. x 250 with width 10 and period 1000 is
     * sample 25, i.e. 25 seconds.
     */
    public int timeForPointX(int pointX) {
        return (int) Math.floor(((double) pointX / (double) sampleWidth
                * (double) samplingPeriod / 1000.0));
    }

    /**
     * True when the x position falls in the column of a stored sample.
     */
    public boolean XIsInChart(int anXValue) {
        int i;
        i = anXValue / sampleWidth;
        if (i >= sampleCount)
            return false;
        else
            return true;
    }

    public int convertPointYToValue(int pointY) {
        // Inverse of the plotting scale: height 200, y 50 and max 100 give (150 / 200) * 100 = 75.
        return (int) Math.floor(((double) (height() - pointY) / height() * getMax()));
    }

    public String timeRepresentationForPointX(int pointX) {
        // Unlike getTime, the hours are not padded, so 25 seconds reads 0:00:25.
        int time = timeForPointX(pointX);
        int hours = time / (60 * 60);
        int minutes = (time / 60) % 60;
        int seconds = (time % (60 * 60) % 60);
        return new StringBuffer().append(hours).append(":")
                .append(minutes < 10 ? "0" : "").append(minutes).append(":")
                .append(seconds < 10 ? "0" : "").append(seconds).toString();
    }

    int computeScalePeriod(int gridSpacing) {
        // 100 / gridSpacing is integer division before ceil, so this is how many grid steps fit in
        // about 100 pixels: 20 gives 5 and 30 gives 3, and any step over 100 gives 1. Only every
        // scalePeriod-th grid line gets a tick and a time label.
        return (int) Math.max(Math.ceil(100 / gridSpacing), 1);
    }

    public void drawView(Graphics graphics) {
        if (graphics.font() == null) {
            graphics.setFont(Font.fontNamed("Helvetica", Font.PLAIN, 12));
        }
        Rect clipRect = graphics.clipRect();
        int height = height();
        FontMetrics fontMetrics = graphics.font().fontMetrics();
        // Pixels per unit of value, so max maps to the top edge and 0 to the bottom.
        double magnify = (double) height / getMax();
        graphics.setColor(backgroundColor);
        graphics.fillRect(clipRect.x, clipRect.y, clipRect.width,
                clipRect.height);
        // Pixels per second. Period 500 and width 10 give 20. The increment is gridSpacing in
        // seconds times that, and never below 1 pixel.
        int scaledGridSpacing = (int) Math.floor((1000.0 / samplingPeriod)
                * sampleWidth);
        int gridIncrement = Math.max((int) Math.floor((gridSpacing / 1000.0)
                * scaledGridSpacing), 1);
        // Rounding the clip's left edge down to a multiple of the grid step keeps the lines at the
        // same x positions whatever part is redrawn, e.g. clip x 37 with step 10 starts at 30.
        int startX = clipRect.x;
        if (startX % gridIncrement > 0) {
            startX = startX - (startX % gridIncrement);
        }
        graphics.setColor(gridColor);
        int scalePeriod = computeScalePeriod(gridIncrement);
        int endX = clipRect.x + clipRect.width;
        for (int j = startX; j < endX; j += gridIncrement) {
            graphics.drawLine(j, clipRect.y, j, clipRect.y + clipRect.height);
            // Short tick marks sit just above the label text that the last loop draws along the
            // bottom edge.
            if (j / gridIncrement % scalePeriod == 0) {
                graphics.setColor(scaleColor);
                graphics.drawLine(j, height - fontMetrics.stringHeight() - 2, j,
                        height - fontMetrics.stringHeight() - 5);
                graphics.setColor(gridColor);
            }
        }
        // Horizontal grid lines; step is at least 1 so short views terminate.
        int rowStep = Math.max(height / 10, 1);
        for (int i = 0; i < height; i += rowStep) {
            graphics.drawLine(clipRect.x, height - i, clipRect.x
                    + clipRect.width, height - i);
        }
        // The per-dataset pen state is grown lazily here because datasetCount can be raised after
        // construction, e.g. by initFrom.
        if (hasPreviousPoint == null
                || hasPreviousPoint.length < datasetCount) {
            hasPreviousPoint = new boolean[datasetCount];
            previousX = new int[datasetCount];
            previousY = new int[datasetCount];
        }
        startX = clipRect.x;
        if (startX % gridIncrement > 0) {
            startX = startX - (startX % gridIncrement);
        }
        for (int i = 0; i < datasetCount; i++) {
            hasPreviousPoint[i] = false;
        }
        // The loop starts one sample before the clip and ends one after it, so segments that cross
        // either clip edge still have both endpoints.
        for (int j = startX - sampleWidth, endOfDataPtr = clipRect.x
                + clipRect.width + sampleWidth; j < endOfDataPtr; j += sampleWidth) {
            int dataIndex;
            if (j > 0) {
                dataIndex = j / sampleWidth;
            } else {
                dataIndex = 0;
            }
            for (int i = 0; i < datasetCount; i++) {
                int zeroX;
                int zeroY;
                // A sample with a false status, or an index past sampleCount, breaks the line; the
                // next valid sample starts a new run.
                if (dataIndex < sampleCount && values[dataIndex]) {
                    zeroX = dataIndex * sampleWidth;
                    zeroY = height - (int) (magnify * datas[i][dataIndex]);
                    graphics.setColor(colors[i]);
                    if (hasPreviousPoint[i]) {
                        // Must have a previous point to link with.
                        graphics.drawLine(previousX[i], previousY[i], zeroX,
                                zeroY);
                    } else {
                        // A sample with no valid neighbor on its left is drawn as a two-pixel dash
                        // so it stays visible.
                        graphics.drawLine(zeroX, zeroY, zeroX + 1, zeroY);
                    }
                    hasPreviousPoint[i] = true;
                    previousX[i] = zeroX;
                    previousY[i] = zeroY;
                } else {
                    hasPreviousPoint[i] = false;
                }
            }
        }
        for (int j = 0; j < markCount; j++) {
            // Marks store sample indices, so a mark taken at sample 12 with width 10 is drawn at x
            // 120.
            int markX = marks[j] * sampleWidth;
            if (markX >= clipRect.x && markX < clipRect.x + clipRect.width) {
                graphics.setColor(markColor);
                graphics.drawLine(markX, 0, markX, height);
            }
        }
        startX = clipRect.x;
        if (startX % gridIncrement > 0) {
            startX = startX - (startX % gridIncrement);
        }
        graphics.setColor(scaleColor);
        endX = clipRect.x + clipRect.width;
        // Scanning 100 pixels past the clip draws labels centered just to the right whose text
        // reaches back into the redrawn area.
        for (int j = startX; j < endX + 100; j += gridIncrement) {
            if (j / gridIncrement % scalePeriod == 0) {
                String scaleMessage = timeRepresentationForPointX(j);
                graphics.drawString(scaleMessage, j
                        - (fontMetrics.stringWidth(scaleMessage) / 2),
                        height - 1);
            }
        }
    }

    public void resample(int samplingPeriod) {
        // The count scales by the ratio of periods: 100 samples at 1000 ms become 200 at 500 ms.
        // Each new slot copies the stored sample at the same relative position, so samples are
        // repeated or dropped and never averaged.
        int newSampleCount = (sampleCount * this.samplingPeriod) / samplingPeriod;
        int newDatas[][] = new int[datasetCount][];
        for (int i = 0; i < datasetCount; i++) {
            // The 1.2 factor leaves headroom for further addData calls before the arrays have to
            // grow.
            newDatas[i] = new int[(int) (newSampleCount * 1.2)];
        }
        boolean newValues[] = new boolean[(int) (newSampleCount * 1.2)];
        for (int i = 0; i < newSampleCount; i++) {
            int oldIndex = (int) Math.floor((double) i / newSampleCount
                    * sampleCount);
            newValues[i] = values[oldIndex];
            for (int j = 0; j < datasetCount; j++) {
                newDatas[j][i] = datas[j][oldIndex];
            }
        }
        for (int i = 0; i < markCount; i++) {
            // Marks keep their relative position, e.g. mark 50 of 100 samples becomes 100 of 200.
            marks[i] = (int) Math.floor(((double) marks[i] / sampleCount)
                    * newSampleCount);
        }
        datas = newDatas;
        values = newValues;
        sampleCount = newSampleCount;
        this.samplingPeriod = samplingPeriod;
        // The grid spacing follows the new period, so there is one grid line per sample.
        gridSpacing = samplingPeriod;
        sizeToFit();
        setDirty(true);
    }

    public void performCommand(String commandString, Object information) {
        if (commandString.equals("mark")) {
            // The array is grown before the write so that marks[markCount] is always in range.
            marks = ensureIntArrayCapacity(marks, markCount + 1);
            marks[markCount] = sampleCount;
            markCount++;
        } else if (commandString.equals("init")) {
            init();
        } else
            throw new NoSuchMethodError("unknown command: " + commandString);
    }

    /**
     * A null array becomes 100 slots. An array is returned unchanged only when it is strictly
     * longer than needLength; otherwise it grows by 20 percent with a floor of 100, e.g. 100 grows
     * to 120, and existing values are copied over. Each call grows by one step only, which fits
     * addData's one-slot-at-a-time use.
     */
    int[] ensureIntArrayCapacity(int datas[], int needLength) {
        if (datas == null) {
            return new int[100];
        } else {
            if (datas.length > needLength) {
                return datas;
            } else {
                int newDatas[] = new int[Math.max((int) Math
                        .floor(datas.length * 1.2), 100)];
                if (datas.length > 0) {
                    System.arraycopy(datas, 0, newDatas, 0, datas.length);
                }
                return newDatas;
            }
        }
    }

    /**
     * A null array gets twice the needed length and an empty one gets 10 slots; otherwise the
     * array doubles, keeping its values. Unlike the int variant, an array of exactly needLength is
     * kept.
     */
    boolean[] ensureBooleanArrayCapacity(boolean datas[], int needLength) {
        if (datas == null) {
            return new boolean[needLength * 2];
        } else if (datas.length >= needLength) {
            return datas;
        } else if (datas.length == 0) {
            return new boolean[10];
        }
        boolean newDatas[] = new boolean[datas.length * 2];
        System.arraycopy(datas, 0, newDatas, 0, datas.length);
        return newDatas;
    }

    public void addData(int newData, boolean status) {
        // The shared one-slot buffer works only when datasetCount is 1; any other count is
        // rejected by the array overload.
        singleBuffer[0] = newData;
        addData(singleBuffer, status);
    }

    public void addData(int[] newData, boolean status) {
        if (newData.length != datasetCount) {
            throw new IllegalArgumentException(
                    "newData length must be equal to datasetCount");
        }
        for (int i = 0; i < datasetCount; i++) {
            // When a value reaches 90 percent of max it raises max to 150 percent of that value,
            // e.g. max 100 and value 90 set max to 135. Setting canAdjustMaxValue to false keeps
            // max fixed.
            if (canAdjustMaxValue
                    && newData[i] >= (int) Math.ceil(max * 0.9)) {
                max = (int) Math.ceil(newData[i] * 1.5);
            }
            datas[i] = ensureIntArrayCapacity(datas[i], sampleCount + 1);
            datas[i][sampleCount] = newData[i];
        }
        values = ensureBooleanArrayCapacity(values, sampleCount + 1);
        values[sampleCount] = status;
        sampleCount++;
        sizeToFit();
        // The view scrolls to its newest column only when a point near its right edge was already
        // visible, so a user looking at older data keeps their place.
        if (containsPointInVisibleRect(width() - 20, 20)) {
            scrollRectToVisible(new Rect(width() - 1, 0, 1, 1));
        }
        setDirty(true);
    }

    public String labelForPoint(Point point) {
        // No label text is given for any point.
        return null;
    }

    public Point toolTipLocationForPoint(Point point) {
        // The tooltip anchor is 20 pixels above the pointer.
        return new Point(point.x, point.y - 20);
    }

}
