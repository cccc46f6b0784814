/*
 * Writes document content to a plain text file. Titles are underlined with dashes. Table rows are
 * buffered until endTable, then written as padded, tab-separated columns. Tree nodes are buffered
 * in hash tables until endTree, then written depth-first with three spaces of indent per level.
 * open must come before any append, because it creates the output streams and the image table.
 * close flushes and closes the output, then copies every recorded image file into the output
 * file's directory.
 */
package intuitive.optit;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import netscape.application.Bitmap;
import netscape.application.Image;
import netscape.util.Enumeration;
import netscape.util.Hashtable;
import netscape.util.Vector;

/***
 *
 * The DataEncoder that implements totally vanilla-ASCII encoding. Titles become underlined,
 * tables become tab-separated columns, and tree layouts are represented as indented lists.
 *
 */
public class ASCIIEncoder implements DataEncoder {
/**
 * directory is derived from filename in setFilename and is where copyImages puts image files.
 */
String filename;
String directory;
FileOutputStream fos;
BufferedOutputStream bos;

/**
 * A table is held in memory from beginTable to endTable, because column widths depend on every
 * row.
 */
String[] tableHeader;
Vector tableRows;

/**
 * nodeHash maps a node id to its text, childrenHash maps it to its child id array, and
 * nodeToImageHash maps it to an image file name; all are filled by appendNode and read at endTree.
 */
Hashtable nodeHash;
Hashtable childrenHash;
Hashtable nodeToImageHash;
Hashtable images;
Integer treeRoot;

/**
 * Number of extra spaces written after each column's dashes in the table underline; at zero none
 * are added.
 */
static final int COL_SPACING = 0;

public String description() { return "ASCII"; }
public String fileExtension() { return "txt"; }

/**
 * The directory is everything before the last separator, so "/tmp/out.txt" gives "/tmp" on a Unix
 * system; a bare name gives "." plus the separator.
 */
public void setFilename(String filename) {
	this.filename = filename;
	
	int lastSeparator;
	if ((lastSeparator = this.filename.lastIndexOf(File.separatorChar)) != -1) {
		directory = this.filename.substring(0, lastSeparator);
	} else {
		directory = new StringBuffer(".").append(File.separator).toString();
	}
}

public String directory() {
	return directory;
}

/**
 * Returns the text after the last separator, or the whole path when there is none.
 */
public String lastPathComponent(String path) {
	int lastSeparator = path.lastIndexOf(File.separatorChar);
	
	// If there was a separator char in the pathname, return the component past it 
	if (lastSeparator != -1) {
		return path.substring(lastSeparator + 1);
		
	} 

	return path;
}

/**
 * Copies the source byte by byte into the destination directory, keeping the source's last path
 * component as the name. I/O errors are printed to standard output and not thrown. The finally
 * block closes both streams again if they were opened.
 */
public void copyFile(String fullPathnameSource, String fullPathnameDest) {
	int i;
	FileInputStream fis = null;
	FileOutputStream fos = null;

	try {
		fis = new FileInputStream(fullPathnameSource);
		BufferedInputStream bis = new BufferedInputStream(fis);
		
		fos = new FileOutputStream(new StringBuffer().append(fullPathnameDest).append(File.separatorChar).append(lastPathComponent(fullPathnameSource)).toString());
		BufferedOutputStream bos = new BufferedOutputStream(fos);

		while ((i = bis.read()) != -1) {
			bos.write(i);
		}
		
		bos.flush();
		bos.close();
		fos.flush();
		fos.close();
		
		bis.close();
		fis.close();
	} catch (IOException ie) {
		System.out.println(ie);
	} finally {
		try {
			if (fos != null) fos.close();
		} catch (IOException ie) {
			System.out.println(ie);
		}
		try {
			if (fis != null) fis.close();
		} catch (IOException ie) {
			System.out.println(ie);
		}
	}
}

/**
 * images maps file name to full path, so each distinct file name is copied once.
 */
public void copyImages() {
	// Iterate the images and copy each file into the directory which the ascii file is contained in
	Enumeration e;
	
	if (images != null) {
		e = images.elements();
		while (e.hasMoreElements()) {
			copyFile((String)e.nextElement(), directory);
		}
	}
}

/**
 * Keyed by file name, so a later path with the same name replaces an earlier one; needs open to
 * have created the table.
 */
public void addImage(String path) {
	images.put(lastPathComponent(path), path);
}

/**
 * addToExisting appends to the file instead of replacing it.
 */
public void open(boolean addToExisting) throws IOException {
	fos = new FileOutputStream(filename, addToExisting);
	bos = new BufferedOutputStream(fos);
	images = new Hashtable();
}
public void flush() throws IOException {
	bos.flush();
	fos.flush();
}
/**
 * Images are copied only after the text output is closed, and the image table is then dropped.
 */
public void close() throws IOException {
	flush();
	bos.close();
	fos.close();
	tableRows = null;
	tableHeader = null;
	
	copyImages();
	images = null;
}

/**
 * Each char goes through write(int), which keeps only the low eight bits, so characters above 255
 * lose their high bits.
 */
void appendString(String s) throws IOException {
	char[] array = s.toCharArray();
   int i, count;

   count = array.length;
	for (i = 0; i < count; i++) {
      bos.write(array[i]);
   }
}
void appendSpaces(int n) throws IOException {
   int i;
	for (i = 0; i < n; i++) bos.write(' ');
}

/**
 * level is ignored here; the underline matches the title length, so "Summary" gets seven dashes,
 * followed by a blank line.
 */
public void appendTitle(String title, int level) throws IOException {
   int i, length;
   
   appendString(title);
   appendString("\r\n");

   length = title.length();
   for (i = 0; i < length; i++) {
      bos.write('-');
   }
   appendString("\r\n\r\n");
}

public void appendText(String text) throws IOException {
   appendString("\r\n");
   appendString(text);
   appendString("\r\n");
}

/***
 * DataEncoder
 */
public void appendPlainText(String node) throws IOException {
   appendString("\r\n");
   appendString(node);
   appendString("\r\n");
}

/**
 * The header is copied, so later changes to the caller's array do not alter the table; this also
 * starts a new empty row list.
 */
public void beginTable(String header[]) throws IOException {
   tableHeader = new String[header.length];
	System.arraycopy(header, 0, tableHeader, 0, header.length);
   tableRows = new Vector();
}
/**
 * Requires beginTable first, since tableRows is created there; each row is copied like the header.
 */
public void appendRow(String row[]) throws IOException {
   String newRow[] = new String[row.length];
	System.arraycopy(row, 0, newRow, 0, row.length);
   tableRows.addElement(newRow);
}
/***
 * DataEncoder
 */
public void appendPlainTextRow(String row[]) throws IOException {
	appendRow(row);
}
/**
 * Each row must have exactly as many cells as the header, since widths and padding index both
 * arrays by column. Example: header "Name","Count" and row "a","1234" give widths 4 and 5.
 */
public void endTable() throws IOException {
   int max, i, j, k;
   int maxColumnSize[] = new int[tableHeader.length];
   
   max = tableHeader.length;
   for (i = 0; i < max; i++) maxColumnSize[i] = tableHeader[i].length();
   
   k = tableRows.count();
   for (i = 0; i < k; i++) {
      max = tableHeader.length;
      for (j = 0; j < max; j++) {
         int size = ((String[])tableRows.elementAt(i))[j].length();
         if (size > maxColumnSize[j]) maxColumnSize[j] = size;
      }
   }

   appendFormattedStrings(tableHeader, maxColumnSize);
   appendString("\r\n");
   appendUnderline(maxColumnSize);
   appendString("\r\n");
   
   k = tableRows.count();
   for (i = 0; i < k; i++) {
      appendFormattedStrings( (String[])tableRows.elementAt(i), maxColumnSize);
      appendString("\r\n");
   }
	
	tableHeader = null;
	tableRows = null;
}
/**
 * Pads each cell to its column width and then adds a tab; "a" in a width-4 column becomes "a",
 * three spaces and a tab, and a tab also follows the last column.
 */
void appendFormattedStrings(String strings[], int sizes[]) throws IOException {
   int i, max;
   
   // Print out each of the columns, with enough spaces to bring the total to the specified size
	max = strings.length;
	for (i = 0; i < max; i++) {
      appendString(strings[i]);
		appendSpaces(sizes[i] - strings[i].length());
		appendString("\t");
	}
}
void appendUnderline(int sizes[]) throws IOException {
	int j, k;

	for (int i : sizes) {
		for (j = 0; j < i; j++) {
			bos.write('-');
		}
		for (k = 0; k < COL_SPACING; k++) {
			bos.write(' ');
		}
		appendString("\t");
	}
}

public void beginTree(Integer root) throws IOException {
	nodeHash = new Hashtable();
	childrenHash = new Hashtable();
	nodeToImageHash = new Hashtable();
	treeRoot = root;
}
/**
 * The whole tree is written from the root given to beginTree.
 */
public void endTree() throws IOException {
	appendTreeNode(treeRoot, 0);
	
	// Release all our data
	nodeHash = null;
	childrenHash = null;
	nodeToImageHash = null;
	treeRoot = null;
}

/**
 * Pre-order walk: a node's line comes before its children, which are written in array order one
 * level deeper.
 */
void appendTreeNode(Integer node, int level) throws IOException {
	Integer[] childList = (Integer[])childrenHash.get(node);
	
	appendNodeWithLevel( (String)nodeHash.get(node), level, (String)nodeToImageHash.get(node));
	if (childList != null) {
		for (Integer child : childList) {
			appendTreeNode( child, level + 1);
		}
	}
}

/**
 * Nodes may arrive in any order, since nothing is written until endTree. An icon is recorded only
 * when it is a Bitmap for which OptIt.pathForBitmap gives a path; the node keeps the file name and
 * the image is queued for copying.
 */
public void appendNode(Integer node, String nodeValue, Integer[] children, Image icon) throws IOException {
	nodeHash.put(node, nodeValue);
	if (children != null) {
		childrenHash.put(node, children);
	}
	
	if (icon != null) {
		String path = null;
		if (icon instanceof Bitmap) {
			path = OptIt.pathForBitmap( (Bitmap)icon );
		}
		
		if (path != null) {
			nodeToImageHash.put(node, lastPathComponent(path));
			
			addImage(path);
		}
	}
}

public void appendImage(java.awt.Image img, String name) throws IOException {
}

public void appendImage(Image img) throws IOException {
	if (img != null) {
		String path = null;
		if (img instanceof Bitmap) {
			path = OptIt.pathForBitmap( (Bitmap)img );
		}
		
		if (path != null) {		
			addImage(path);
		}
	}
}

public void appendImage(String imagePath) throws IOException {
	if (imagePath != null) {
		addImage(imagePath);
	}
}

/**
 * Indents three spaces per level, so level 2 gets six spaces.
 */
protected void appendNodeWithLevel(String node, int level, String image) throws IOException {
	int i;

	for (i = 0; i < level; i++) {
		appendString("   ");
	}
	
	appendString(node);
	appendString("\r\n");
}

}
