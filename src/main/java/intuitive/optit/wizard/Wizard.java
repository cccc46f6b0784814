/*
 * Builds and runs a wizard from a serialized table of step descriptions kept in the install's ui
 * directory. The constructor reads the table into a vector of hashtables. start turns each
 * description into a step by class name, gives the sequence and a fresh values table to an
 * Installer, and shows it. The static compute and perform methods choose button titles and actions
 * from the installer's current index, and they agree with each other: the first alternate button
 * goes Back only when canGoBackToPreviousView allows it, and otherwise it cancels.
 */
package intuitive.optit.wizard;

import intuitive.optit.Installer;
import intuitive.optit.InstallerView;
import intuitive.optit.Native;
import intuitive.optit.OptIt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;

import netscape.application.Application;
import netscape.util.DeserializationException;
import netscape.util.Deserializer;
import netscape.util.Hashtable;
import netscape.util.Vector;

public class Wizard
{
    Vector      steps;
    Hashtable   values;
    /**
     * Set when the table file is absent so that start refuses to run; an unreadable file leaves
     * steps null instead.
     */
    boolean     planNotFound;
    
    public Wizard(String tableName)
    {
        super();
        this.planNotFound = false;
        this.steps = readTable(tableName);
    }
    /**
     * Reads <install>/ui/<basename>.table, so "setup" gives <install>/ui/setup.table. Returns null
     * when the file is missing or when reading or deserializing fails.
     */
    Vector readTable(String basename)
    {
        Vector returned;

        returned = null;
        try {
            String fname;
            fname  = ((OptIt)Application.application()).optimizeItDirectory()+
            File.separator+"ui"+File.separator +basename +".table";

            if(Native.pathExists(fname))
            {
                FileInputStream stream;
                Deserializer deser;

                stream=new FileInputStream(fname);
                try {
                    deser = new Deserializer(stream);

                    returned=(Vector)deser.readObject();
                    deser.close();
                } finally {
                    stream.close();
                }
            }
            else
            {
                System.out.println(fname+" does not exist");
                ((OptIt)Application.application()).runAlert("OptimizeIt Error", 
                    "OptimizeIt cannot find the configuration file:\n"+
                    ((OptIt)Application.application()).optimizeItDirectory()+
                    File.separator+"ui"+File.separator+basename+
                    ".table\nThe wizard cannot continue.",
                    "OK",null,null);
                planNotFound = true;

            }
        }
        catch(MalformedURLException mue)
        {
            System.err.println(mue);
            returned = null;
        }
        catch (IOException ioe)
        {
            System.err.println(ioe);
            returned = null;
        }
        catch (DeserializationException ee)
        {
            System.err.println(ee);
            returned = null;
        }
        return returned;
    }
    public boolean start()
    {
    
        InstallerView view;
        Vector viewSequence;
        int i,cnt;
        Installer installer;
        boolean result;
        // A missing or unreadable table file makes start return false without showing anything.
        if(planNotFound || this.steps == null) return false;
        installer = new Installer();

        // A new values table is made for each run and passed to the installer with the sequence;
        // objectValue later reads from it.
        this.values = new Hashtable();
        viewSequence = new Vector();
        cnt = this.steps.count();
        for(i = 0; i < cnt; i++)
        {
            view = allocateStep((Hashtable)this.steps.elementAt(i));
            // A step that failed to build is dropped, so the sequence can be shorter than the
            // table.
            if(view != null)
            {
                viewSequence.addElement(view);
            }
        }
        installer.setSequence(viewSequence,this.values);
        result = installer.show();
        return result;
    }
    /**
     * Class names in the table are short names resolved in this package; the class needs an
     * accessible no-argument constructor, and a failure to load or create it is printed and yields
     * null.
     */
    InstallerView allocateStep(Hashtable params)
    {
        WizardStep step;
        step = null;
        
        String clsname;
        clsname = (String)params.get("class");
        if(clsname == null)
        {
            System.out.println("Invalid step. class attribute is missing:");
            System.out.println(String.valueOf(params) );
        }
        clsname = "intuitive.optit.wizard."+clsname;
        try
        {   
            Class cls;
            cls=Class.forName(clsname);
            step = (WizardStep)cls.newInstance();
            // Each step configures itself from its description before it joins the sequence.
            step.initFromDescription(params);
        }
        catch(IllegalAccessException e)
        {
            System.out.println(String.valueOf(e));
        }
        catch(InstantiationException f)
        {
            System.out.println(String.valueOf(f));
        }
        catch(ClassNotFoundException g)
        {
            System.out.println(String.valueOf(g));
        }
        return step;
    }
    public static String computeDefaultButtonTitle(Installer installer)
    {
        // Every view except the last shows Next; at index 2 of a sequence of length 3, the button
        // shows Finish.
        if(installer.currentSequenceIndex() < installer.sequenceLength()-1)
        {
            return "Next";
        }
        else
        {
            return "Finish";
        }
        
    }
    /**
     * Starts at the previous view and, while that view is a step that cannot be reversed, walks
     * back toward index 0. Going back is refused only when the view reached is final, and views
     * that are not steps always allow it. Callers check that the index is above 0 first, so idx
     * starts at 0 or higher.
     */
    static boolean canGoBackToPreviousView(Installer installer)
    {
        InstallerView view;
        int idx;

        idx = installer.currentSequenceIndex()-1;

        view = (InstallerView)installer.installerViewAtIndex(idx);
        if(view instanceof WizardStep)
        {
            while(!((WizardStep)view).isReversible() && idx > 0)
            {
                idx--;
                view = (InstallerView)installer.installerViewAtIndex(idx);
            }
            if(((WizardStep)view).isFinal())
            {
                return false;
            }
        }

        return true;
    }
    public static String computeAlt1ButtonTitle(Installer installer)
    {
        if(installer.currentSequenceIndex() > 0 &&
            canGoBackToPreviousView(installer))
        {
            return "Back";
        }
        else
        {
            return "Cancel";
       }
    }
    /**
     * The second button is titled Cancel only when the first one has become Back; otherwise there
     * is no second title.
     */
    public static String computeAlt2ButtonTitle(Installer installer)
    {
        if(installer.currentSequenceIndex() > 0 && 
            canGoBackToPreviousView(installer))
        {
            return "Cancel";
        }
        else
        {
            return null;
       }   
    }
    public static void processDefaultAction(Installer installer)
    {
        if(installer.currentSequenceIndex() < installer.sequenceLength()-1)
        {
            installer.selectNextView();
        }
        else
        {
            // On the last view the default action finishes by hiding with true, while the cancel
            // paths pass false.
            installer.hide(true);
        }
    }
    public static void performFirstAltAction(Installer installer)
    {
        if(installer.currentSequenceIndex() > 0 && 
            canGoBackToPreviousView(installer))
        {
            installer.selectPreviousView();
        }
        else
        {
            installer.hide(false);
       }
    }
    /**
     * Cancels whenever the installer is past its first view.
     */
    public static void performSecondAltAction(Installer installer)
    {
        if(installer.currentSequenceIndex() > 0)
        {
            installer.hide(false);
        }
    }
    /**
     * values is created by start, so this needs start to have run first.
     */
    public Object objectValue(String key)
    {
        Object obj;
        obj = this.values.get(key);
        return obj;
    }
}
