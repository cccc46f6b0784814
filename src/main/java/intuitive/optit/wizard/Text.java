/*
 * Shows a block of plain or HTML text in a wizard step and opens any link the user clicks.
 * initFromDescription loads the "WizardText" plan, adds its views to this step, finds the text
 * view and makes this step its owner. The body lines come from the helper if there is one,
 * otherwise from the description's "body" entry, otherwise an empty list. setText joins the lines
 * and either parses them as HTML or sets them as plain text. revert asks the helper again with the
 * installer's current values, so the text can reflect answers given in other steps.
 */
package intuitive.optit.wizard;

import intuitive.optit.Native;
import intuitive.optit.OptIt;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import netscape.application.Application;
import netscape.application.HTMLParsingException;
import netscape.application.Range;
import netscape.application.Target;
import netscape.application.TextView;
import netscape.application.TextViewOwner;
import netscape.constructor.Plan;
import netscape.util.Hashtable;
import netscape.util.Vector;

public class Text
    extends DefaultWizardStep
    implements WizardStep, Target, TextViewOwner
{
    /**
     * Found by name in the loaded plan; this step is its owner, so link clicks arrive at
     * linkWasSelected.
     */
    TextView textView;
    public void initFromDescription(Hashtable params)
    {
        Vector body = null;
        super.initFromDescription(params);
        try
        {
            Plan plan;
            plan = ((OptIt)Application.application())
                .loadInterface("WizardText",this);
            plan.unarchiveObjects(this);
            plan.addContentsToView(this);
            // Sizes the step to the plan's own size so that the added contents fit.
            this.setBounds(0,0,plan.size().width, plan.size().height);
            this.textView = (TextView)plan.componentNamed("textView");
            this.textView.setOwner(this);
        }
        catch(IOException e)
        {
        }
        // Text from a helper takes priority, and the static "body" list is only a fallback; the
        // empty vector gives setText something to join.
        if(helper != null)
        {
            body = ((TextHelper)helper).bodyText(params);
        }
        if(body == null)
        {
            body = (Vector)params.get("body");
        }
        if(body==null) { body=new Vector(); }
        this.setText((String)params.get("type"), body);
    }
    public void revert()
    {
        if(helper != null)
        {
            Vector body;
            // Only helper-driven text is recomputed, from the values gathered so far; a static
            // body stays as it is.
            body = ((TextHelper)helper).bodyText(this.installer.values());
            this.setText( ((TextHelper)helper).bodyType(this.installer.values()),
                          body);
        }
    }
    public void setText(String type, Vector lines)
    {
        String contents;
        contents = "";
        int cnt,vecsize;
        cnt = 0;
        vecsize = lines.count();
        // The lines are joined with a newline between them but none after the last, so ["a","b"]
        // becomes "a\nb".
        for(cnt = 0; cnt < vecsize; cnt++)
        {
            contents += (String)lines.elementAt(cnt);
            if(cnt < vecsize-1)
            {
                contents += "\n";
            }
        }
        // A missing type is treated as plain text, and only the exact string "HTML" triggers
        // parsing.
        if(type == null) { type="ASCII"; }
        if(type.equals("HTML"))
        {
            ByteArrayInputStream stream;
            stream = new ByteArrayInputStream(contents.getBytes());
            // The view is cleared first so that the HTML imported at range 0..0 replaces the old
            // contents instead of being inserted in front of them.
            this.textView.setString("");
            try
            {
                this.textView.importHTMLInRange(stream,new Range(0,0),null,null);
            }
            catch(IOException ioe)
            {
                System.out.println(String.valueOf(ioe));
            }
            catch(HTMLParsingException hpe)
            {
                System.out.println(String.valueOf(hpe));
            }
        }
        else
        {
            this.textView.setString(contents);
        }    
    }

    /**
     * These owner callbacks are required by the interface; this step reacts only to link
     * selection.
     */
    public void textEditingDidBegin(TextView aTextView)
    {
    }        
     
    public void textEditingDidEnd(TextView aTextView)
    {
    }    

    public void textWillChange(TextView aTextView, Range aRange)
    {
    }    

    public void textDidChange(TextView aTextView, Range aRange)
    {
    }      
     
    public void attributesWillChange(TextView aTextView, Range aRange)
    {
    }   
     
    public void attributesDidChange(TextView aTextView, Range aRange)
    {
    }
  
    public void selectionDidChange(TextView aTextView)
    {
    }        
    public void linkWasSelected(TextView aTextView, Range aRange, String href)
    {
        // An href that starts with '/' is taken as relative to the install directory, and slashes
        // become backslashes where that is the separator, so "/doc/a.html" becomes dir +
        // "\doc\a.html"; other hrefs go to the opener unchanged.
        if(href.length() > 0 && href.charAt(0) == '/')
        {
            href = ((OptIt)Application.application()).optimizeItDirectory()+href;
            if(File.separatorChar == '\\')
            {
                href = href.replace('/','\\');
            }
        }
        Native.openDocument(href)  ;
    }
}
