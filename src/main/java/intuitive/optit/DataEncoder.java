/*
 * A common output interface for writing report content to a named file. That content can be
 * leveled titles, text, tables, trees and images. Each implementation also gives its description,
 * file extension and directory, and opening, flushing and closing go through the same interface.
 * Every writing method can throw IOException.
 */
package intuitive.optit;

import java.io.IOException;

import netscape.application.Image;

/**
 * Tables and trees are written through begin and end calls, with rows or nodes added in between.
 */
public interface DataEncoder {

	// get encoder type
	public String description();

	// get encoder extension
	public String fileExtension();

	public String directory();

	// set filename
	public void setFilename(String filename);

	public void appendTitle(String s,int level) throws IOException;

	public void appendText(String s) throws IOException;

	public void appendPlainText(String s) throws IOException;

	public void beginTable(String[] columns) throws IOException;

	public void appendRow(String[] cells) throws IOException;

	public void appendPlainTextRow(String[] cells) throws IOException;

	public void endTable() throws IOException;

	public void beginTree(Integer size) throws IOException;

	public void appendNode(Integer id, String title, Integer[] directDescendentOf, Image icon) throws IOException;

	public void endTree() throws IOException;

	public void open(boolean removeFirst) throws IOException;

	public void flush() throws IOException;

	public void close() throws IOException;

	public void appendImage(Image img) throws IOException;

        public void appendImage(String path) throws IOException;

	public void appendImage(java.awt.Image img, String filename) throws IOException;

}
