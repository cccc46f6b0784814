/*
 * Turns items into display strings. Strings pass through and ObjectNodes get their InstanceDisplay
 * description run through its cleanString. ObjectReferences show their label, other objects use
 * toString, and null gives an empty string. setInstanceDisplay must be called before any
 * ObjectNode is rendered.
 */
package intuitive.optit.profiler;

import intuitive.msg.ObjectNode;
import intuitive.msg.ObjectReference;
import intuitive.optit.StringRenderer;

class RetainRenderer extends StringRenderer {
    InstanceDisplay     iDisplay;
    
    public void setInstanceDisplay(InstanceDisplay iDisplay)	{
        this.iDisplay	= iDisplay;
    }
    
    public String stringForObject(Object anObject){
        String	str;
                
        if(anObject instanceof String)	{
            return (String) anObject;
        }
        else if(anObject instanceof ObjectNode)	{
            str = iDisplay.descriptionForInstance(((ObjectNode) anObject).id());
                                    
            return iDisplay.cleanString(str);
        }
        else if(anObject instanceof ObjectReference)	{
            return ((ObjectReference) anObject).label();
        }
        else	{
            if(anObject != null)	{
                return anObject.toString();
            }
        }
        return "";
    }
}
