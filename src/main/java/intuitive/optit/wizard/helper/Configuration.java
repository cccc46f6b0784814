/*
 * Base for helpers that run a configuration task on a background thread while a PerformAction step
 * shows progress. start stores the step and the parameters, then runs run on a new thread.
 * Subclasses report progress with setStatus and end by queuing "error" with a message or any other
 * command. performCommand handles that command through the application's command queue, either
 * alerting and failing the step or marking it done. The worker and the display share the status
 * buffer, and both lock on it.
 */
package intuitive.optit.wizard.helper;

import intuitive.optit.OptIt;
import intuitive.optit.wizard.PerformAction;
import intuitive.optit.wizard.PerformActionHelper;

import netscape.application.Application;
import netscape.application.Bitmap;
import netscape.application.Target;
import netscape.util.Hashtable;

public abstract class Configuration 
    implements PerformActionHelper, Runnable, Target
{
    StringBuffer    status;
    Thread          actionThread;
    PerformAction   performActionStep;
    Hashtable       context;
    public abstract String productName();
    public abstract void run();
    public void start(Hashtable params, PerformAction view)
    {
        this.performActionStep = view;
        this.actionThread = new Thread(this);
        // The buffer exists before updateDisplay so that getHTMLStatus has something to lock and
        // read; context is set before the thread starts so that run can use it.
        this.status = new StringBuffer();
        this.performActionStep.updateDisplay();
        this.context = params;
        this.actionThread.start();
   }
    public String getHTMLStatus(Hashtable params)
    {
        synchronized(status)
        {
            return this.status.toString();
        }
    }
    public void performCommand(java.lang.String cmd, java.lang.Object obj)
    {
        if(cmd.equals("updateDisplay") )
        {
            performActionStep.updateDisplay();
        }
        else if(cmd.equals("error"))
        {
            ((OptIt)Application.application()).runAlert(
                Bitmap.bitmapNamed( "netscape/application/alertWarning.gif", true, true ),
                this.productName()+" configuration", (String)obj, "OK",null,null);
            performActionStep.taskFailed();
        }
        else
        {
            performActionStep.taskDone();
        }
        
    }
    void setStatus(String str)
    {
        synchronized(status)
        {
            this.status.setLength(0);
            this.status.append("<BR><BR><H3>"+str+"</H3>");
        }
        Application.application()
            .performCommandLater(this,"updateDisplay",null);
        // Every status update also pauses the worker thread for one second.
        waitASecond();
    }
    void waitASecond()
    {
        try
        {
            Thread.currentThread().sleep(1000);
        }
        catch(InterruptedException ie)
        {   
        }
    }
}
