/*
 * Supplies a text step's body type and its lines, computed from the wizard's values.
 */
package intuitive.optit.wizard;

import netscape.util.Hashtable;
import netscape.util.Vector;

public interface TextHelper
{
    public String bodyType(Hashtable params);
    public Vector bodyText(Hashtable params );
}
