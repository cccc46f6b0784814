/*
 * Writes a profiler table to a DataEncoder. The column titles of the data source's TableView
 * become the header, then each row's cells are fetched from the data source by row index and
 * column identifier. For HTML output a bitmap is appended first and every cell is prefixed with
 * the source's image string. I/O errors go to reportError instead of propagating.
 */
package intuitive.optit.profiler;

import intuitive.optit.DataEncoder;
import intuitive.optit.HTMLEncoder;
import intuitive.optit.OptIt;
import intuitive.optit.TableExtracter;
import intuitive.optit.TableExtracterDataSource;
import intuitive.table.Column;
import intuitive.table.TableView;

import java.io.IOException;

import netscape.util.Vector;

public class InstanceCountTableExtracter extends TableExtracter
{
	public InstanceCountTableExtracter(TableExtracterDataSource dataSource)
	{
		super(dataSource);
	}

	public void encodeDataImplementation(DataEncoder encoder)
	{
		boolean showsImages = false;

		if(encoder instanceof HTMLEncoder)
		{
			try
			{
				encoder.appendImage(OptIt.loadBitmap("redbar"));
			}
			catch(IOException e)
			{
				reportError(String.valueOf(e));
			}

			// Set even when loading the bitmap failed, so cells still get image prefixes.
			showsImages = true;
		}

		// cache stuff that doesn't normally change
		Vector columns = source.tableView(this).columns();
		TableView tableView = source.tableView(this);
		String[] columnNameStrings = new String[columns.count()];
		// One buffer reused for every row; each column slot is rewritten before the row is
		// appended.
		String[] row = new String[columns.count()];
		int columnCount = columnNameStrings.length;

		for(int j=0; j<columnCount; j++)
		{
			columnNameStrings[j] = ((Column)columns.elementAt(j)).title();
		}

		try
		{
			encoder.beginTable(columnNameStrings);

			int count = tableView.dataSource().rowCount(tableView);

			for(int i=0; i<count; i++)
			{
				int colCount = columns.count();

				for(int j=0; j<colCount; j++)
				{
					Column col = (Column)columns.elementAt(j);

					if(showsImages)
					{
						row[j] = String.valueOf(source.imageAtIndex(this, i, col.identifier())) +
							    source.stringAtIndex(this, i, col.identifier());
					}
					else
					{
						row[j] =  source.stringAtIndex(this, i, col.identifier());
					}
				}

				encoder.appendPlainTextRow(row);
			}

			encoder.endTable();
		}
		catch(IOException e)
		{
			reportError(String.valueOf(e));
		}
	}

	public boolean prepareData()
	{
		return(true);
	}
}
