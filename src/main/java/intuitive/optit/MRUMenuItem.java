package intuitive.optit;

import netscape.application.MenuItem;
import netscape.application.Target;
import netscape.util.Vector;

/** An MRUMenuItem is an instance of a menu item that has a most-recently used
	list.  It has ten MRU entries. */
public class MRUMenuItem {
	String 		name;
	Preferences 	preferences;
	Target		target;
	MenuItem	menuItem;
	
public MRUMenuItem(MenuItem menuItem, String name, Preferences preferences,
	Target target)
{
	this.menuItem = menuItem;
	this.name = name;
	this.preferences = preferences;
	this.target = target;
}

/** Looks at the MRU entry for this preference and rebuilds the menu */	
public void validate()
{
	Vector v;
	
	v = preferences.MRUListGeneric(name);
	// empty the menu so we rebuild (kinda inefficient)
	while (menuItem.submenu().itemCount() > 0) {
		menuItem.submenu().removeItemAt(0);
	}
	int count = v.count();
	for (int i=0; i < count; i++) {
		// Each entry's command is the list name, a dash and the entry, e.g. "files-/a/b.java", so
		// the target can tell the list and the entry apart.
		menuItem.submenu().addItem((String) v.elementAt(i),
			(char) 0, name + "-" + ((String) v.elementAt(i)), target);
	}
	if (v.size() == 0) {
		menuItem.setEnabled(false);
	} else {
		menuItem.setEnabled(true);
	}
}

// adds the path to the MRU list for you
void update(String path)
{
	Vector MRUList = preferences.MRUListGeneric(name);
	
	// A canonical path keeps the same file in different spellings from giving duplicate entries.
	path = Native.makePathCanonical(path);
	
	int index;

	if (MRUList == null) {
		MRUList = new Vector();
	}
	// An existing entry moves to the front instead of appearing twice. The list is then capped at
	// ten.
	if ((index = MRUList.indexOf(path)) != -1) { // in array
		MRUList.removeElementAt(index);
	}
	MRUList.insertElementAt(path, 0);
	while (MRUList.count() > 10) {
		MRUList.removeLastElement();
	}
	preferences.setMRUListGeneric(name, MRUList);
	validate();
}

} //MRUMenuItem
