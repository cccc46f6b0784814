/*
 * Renders reference-graph items as an optional bold prefix followed by a regular-weight
 * description; ObjectNode text comes from the InstanceDisplay given through setInstanceDisplay.
 * prefixForObject and stringForObject split each item into those two parts. renderObject draws
 * them, and requiredWidthToDisplayObject measures them with the same bold and regular metrics, so
 * the two methods must change together. objectToString joins both parts with a space for
 * plain-text use.
 */
package intuitive.optit.profiler;

import intuitive.msg.ObjectNode;
import intuitive.msg.ObjectReference;
import intuitive.optit.StringRenderer;

import netscape.application.Font;
import netscape.application.FontMetrics;
import netscape.application.Graphics;
import netscape.application.Rect;
import netscape.application.View;

class RetainerRenderer extends StringRenderer {
    InstanceDisplay     iDisplay;
    /**
     * Style 1 serves as bold here. The font takes the inherited font's name and size during field
     * initialisation, after the superclass constructor has set that font.
     */
    Font                prefixFont          = new Font(font.name(),1,font.size());	// bold
    FontMetrics         prefixFontMetrix    = prefixFont.fontMetrics();
            
    public void setInstanceDisplay(InstanceDisplay iDisplay)	{
        this.iDisplay	= iDisplay;
    }
    
    public String objectToString(Object anObject){
        return new StringBuffer().append(prefixForObject(anObject)).append(" ").append(stringForObject(anObject)).toString();
    }
  
  /* Just the retained object and its descendents without any reference information
  */
    public String stringForObject(Object anObject){
        String	str;

        if(anObject instanceof String)	{
            return (String) anObject;
        }
        else if(anObject instanceof ObjectNode)	{
            str = iDisplay.descriptionForInstance(((ObjectNode) anObject).id());
            str = iDisplay.cleanString(str);
            // A description starting with "[L" is treated as an object array and gets an "of "
            // lead-in, which pairs with the "element" prefix to read "element of [L...".
            if(str.startsWith("[L"))	{
                return new StringBuffer().append("of ").append(str).toString();
            }
            else	{
                return str;
            }
        }
        else if(anObject instanceof ObjectReference)	{
            ObjectReference ref = (ObjectReference) anObject;
            // A reference whose target has id 0 shows only its label. Any other reference prepends
            // "of " to its target node's text, found by recursing once into the ObjectNode branch.
            if(ref.objectNode().id()==0)	{
                return ref.label();
            }
            else
                return new StringBuffer().append("of ").append(stringForObject(((ObjectReference) anObject).objectNode())).toString();
        }
        else	{
            if(anObject != null)	{
                return anObject.toString();
            }
        }
        return "";
    }
    
  /* Just the prefix
  */
    public String prefixForObject(Object anObject)	{
        String str;

        if(anObject instanceof String)	{
            return "";
        }
        else if(anObject instanceof ObjectNode)	{
            str = iDisplay.descriptionForInstance(((ObjectNode) anObject).id());
            str = iDisplay.cleanString(str);

            if(str.startsWith("[L"))	{
                return "element";
            }
            else	{
                return "";
            }
        }
        else if(anObject instanceof ObjectReference)	{
            if(((ObjectReference) anObject).objectNode().id()==0)	{
                return "";
            }
            else	{
                // A label of "[" marks an array slot and is shown as "element". Any other label of
                // a non-zero reference becomes the bold prefix.
                if(((ObjectReference) anObject).label().equals("["))	{
                    return "element";
                }
                else
                    return ((ObjectReference) anObject).label();
            }
        }
        return "";
    }
    

    
 /* Render object: prefix e.g. <Object ref> in bold then object description
 */
    public void renderObject(Graphics g,Object anObject,Rect frame,View ctrl,boolean selected){
        String	prefix   = prefixForObject(anObject);
        String	str      = stringForObject(anObject);
        int     x,y;
                	    	        
    // Setup
        if(selected)	{
            g.setColor(sfg);
        }		
        else	{
            g.setColor(fg);
        }
        
        g.setFont(prefixFont);
    // Display prefix	
        x   =   frame.x;
        // Centres the text vertically. For example, a frame 18 high with fontHeight 14 gives y =
        // frame.y + 18 - 2 - descent. fm and fontHeight come from the superclass's regular font,
        // so the bold prefix and the description share one baseline.
        y   =   frame.y+frame.height-(frame.height - fontHeight)/2-fm.descent();
        if(prefix != null && prefix.length() > 0)	{
            g.drawString(prefix,x,y);
            // The advance includes a trailing space measured in bold, so the description starts
            // one bold space after the prefix; an empty or null prefix leaves x at frame.x.
            x = x + prefixFontMetrix.stringWidth(new StringBuffer().append(prefix).append(" ").toString()); 
        }
        
    // Display object description	
        g.setFont(font);
        g.drawString(str,x,y);

    }
    

/* requiredWidthToDisplayObject: prefix and a space in bold + description in regular 
*/
    public int requiredWidthToDisplayObject(Object anObject){
        String	prefix   = prefixForObject(anObject);
        String  str      = stringForObject(anObject);
        int     width	 = 0;
        
        if(prefix != null && prefix.length() > 0){
            // Mirrors renderObject's advance: the bold width of the prefix plus a space, then the
            // regular width of the description. An empty prefix adds nothing.
            width	= width + prefixFontMetrix.stringWidth(new StringBuffer().append(prefix).append(" ").toString());
        }
        width = width + fm.stringSize(stringForObject(anObject)).width; 
        return width;
    }
        
}
