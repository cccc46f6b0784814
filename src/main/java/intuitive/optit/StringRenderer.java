/*
 * Draws, measures and converts table cells as text with one font, a normal color and a selected
 * color. stringForObject gives the main text. Subclasses whose hasOtherString returns true add a
 * second string, drawn marginBeforeOtherString pixels to the right and joined with a space in
 * objectToString. The flag is read once in the constructor, so a subclass's hasOtherString runs
 * before the subclass's own fields are initialized.
 */
package intuitive.optit;

import intuitive.table.ObjectToStringConverter;
import intuitive.table.Renderer;
import intuitive.table.Sizer;

import netscape.application.Color;
import netscape.application.Font;
import netscape.application.FontMetrics;
import netscape.application.Graphics;
import netscape.application.Rect;
import netscape.application.View;

public class StringRenderer implements Renderer, Sizer, ObjectToStringConverter {

	protected int stringHeight;
	protected Font font;
	protected FontMetrics fm;
	protected int fontHeight;
	protected Color fg = Color.black;
	protected Color sfg = Color.white; // used when selected
	protected int marginBeforeOtherString = 100;
	boolean hasOtherString = false;
	
	public StringRenderer() {
		setFont(Font.fontNamed("Helvetica", Font.PLAIN, 12));
		hasOtherString = hasOtherString();
	}
	
	protected boolean hasOtherString() { return false; } //subclasses return true to show a second string

	/**
	 * Caches the metrics and a line height measured on a fixed sample string; later rendering uses
	 * these cached values.
	 */
	public void setFont(Font f) {
		font = f; fm = font.fontMetrics();
		fontHeight = fm.stringSize("Hi Anna").height;
	}
	
	public String objectToString(Object obj) {
		if (hasOtherString) {
			String other = otherStringForObject(obj);
			if (other != null) {
				return stringForObject(obj) + " " + other;
			} else {
				return stringForObject(obj);
			}
		} else {
			return stringForObject(obj);
		}
	}
	
	public String otherStringForObject(Object obj) { return null; }
	
	public void renderObject(Graphics g, Object obj, Rect cellRect, View tableView, boolean isSelected) {
		String string = stringForObject(obj);
		String other = null;
		if (hasOtherString) {
			other = otherStringForObject(obj);
		}
		g.setFont(font);
		if (isSelected) {
			g.setColor(sfg);
		} else {
			g.setColor(fg);
		}
		
		// Centers fontHeight in the cell and then raises the text by the descent: y 10, height 20,
		// fontHeight 14, descent 3 gives 10 + 20 - 3 - 3 = 24.
		int baseLine = cellRect.y + cellRect.height - (cellRect.height - fontHeight) / 2 - fm.descent();
		g.drawString(string, cellRect.x, baseLine);
		
		if (hasOtherString && other != null) {
			g. drawString(other, cellRect.x + marginBeforeOtherString, baseLine);
		}
	}
	
	public boolean isOpaque() { return false; }; // Cells do not have a default background color
	
	/**
	 * With a second string the width is the margin plus that string's width, e.g. 100 + 40 = 140;
	 * otherwise it is the main string's width.
	 */
	public int requiredWidthToDisplayObject(Object obj) {
		String other;
		if (hasOtherString) {
			other = otherStringForObject(obj);
			if (other != null) return marginBeforeOtherString + fm.stringWidth(other);
		}
		String string = stringForObject(obj);
		return fm.stringWidth(string);
	}
	
	public int requiredHeightToDisplayObject(Object obj) { return fm.stringHeight(); }
	
	public String stringForObject(Object obj) {
		return obj.toString();
	}
		
	public void setColor(Color c) { fg = c; }
	public Color color() {return fg; }
	public void setSelectedColor(Color c) { sfg = c; }
	public Color selectedColor() {return sfg; }
	
}
