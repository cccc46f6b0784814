/*
 * Contract for a data source that prepares data, writes it to a DataEncoder, and reports errors.
 */
package intuitive.optit;

public interface DataExtracter {

	public boolean prepareData();

	public boolean encodeData(DataEncoder encoder);

	public void abortEncoding(DataEncoder encoder);

    // error handling
    public boolean errorOccured();

    public String lastError();
}
