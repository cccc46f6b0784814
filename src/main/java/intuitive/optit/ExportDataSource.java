/*
 * Lists data kinds by index, giving each a label, title and extracter.
 */
package intuitive.optit;

public interface ExportDataSource {
    int dataKindCount();
    String labelForDataKindAtIndex(int index);
    String titleForDataKindAtIndex(int index);
    DataExtracter extracterForDataKindAtIndex(int index);
}
