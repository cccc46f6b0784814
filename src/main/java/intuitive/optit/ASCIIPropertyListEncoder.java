/*
 * Writes tables and trees as serialized hash tables through a FormattingSerializer, and titles and
 * text as serializer comments. Plain text still goes through the inherited methods. The serializer
 * is layered on the same buffered stream that the inherited methods write to. It is therefore
 * flushed before each direct write, so the output stays in call order.
 */
package intuitive.optit;

import java.io.IOException;

import netscape.util.FormattingSerializer;
import netscape.util.Hashtable;

public class ASCIIPropertyListEncoder extends ASCIIEncoder {
FormattingSerializer fs;

public void open(boolean addToExisting) throws IOException {
	super.open(addToExisting);
	
	fs = new FormattingSerializer(bos);
}
/**
 * The serializer is flushed and closed before the superclass closes the streams underneath it.
 */
public void close() throws IOException {
	fs.flush();
	fs.close();
	super.close();
}

public String description() { return "Importable ASCII" ; }
public String fileExtension() { return "txt"; }

/**
 * The table is written as one hash table with the keys "Headers" and "Rows", instead of formatted
 * columns.
 */
public void endTable() throws IOException {
	Hashtable table;
	
	table = new Hashtable();
	table.put("Headers", tableHeader);
	table.put("Rows", tableRows);
	
	fs.writeObject(table);
	
	tableHeader = null;
	tableRows = null;
}

/**
 * The tree is written with the keys "Nodes" and "Hierarchy"; node icons are not part of it.
 */
public void endTree() throws IOException {
	Hashtable table;
	
	table = new Hashtable();
	table.put("Nodes", nodeHash);
	table.put("Hierarchy", childrenHash);
	fs.writeObject(table);
	
	// Release all our data
	nodeHash = null;
	childrenHash = null;
	treeRoot = null;
}

public void appendTitle(String title, int level) throws IOException {
	fs.flush();
	appendString("\r\n");
	fs.writeComment(title, true);
}

public void appendText(String text) throws IOException {
	fs.flush();
	appendString("\r\n");
	fs.writeComment(text, true);
}

}
