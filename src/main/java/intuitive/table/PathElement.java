/*
 * Pairs an object with an int index in two public fields.
 */
package intuitive.table;

class PathElement {
	public int index;
	public Object object;
	PathElement(Object object, int index) {
		this.index = index;
		this.object = object;
		}
	}
