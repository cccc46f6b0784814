/*
 * Maps tree objects to sequential Integer IDs starting at 0, using Hashtable key equality; calling
 * addIDForObject again for an object already mapped replaces its ID with the next number.
 */
package intuitive.optit;

import netscape.util.Hashtable;

class TreeExtracterHelper {
    Hashtable objToId;
    int nextId;

    TreeExtracterHelper() {
        objToId = new Hashtable();
    }

    Integer addIDForObject(Object object) {
        objToId.put(object, new Integer(nextId++));
        return (Integer)objToId.get(object);
    }

    Integer IDForObject(Object object) {
        return (Integer)objToId.get(object);
    }
}
