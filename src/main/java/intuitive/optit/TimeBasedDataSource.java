/*
 * Read access to a chart's multi-dataset samples, marks, value ceiling and sampling period.
 */
package intuitive.optit;

public interface TimeBasedDataSource {
    int getDatasetCount();

    int getValueAt(int datasetIndex, int index);

    void setMax(int newMax);

    int getMax();

    int getSampleCount();

    int[] getMarks();

    int getMarkCount();

    int getSamplingPeriod();
}
