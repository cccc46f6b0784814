/*
 * Keeps the thread debugger's default page under its own key, falling back to the application's
 * preferencesDefaultPage when none is stored.
 */
package intuitive.optit.threadd;

import intuitive.optit.OptIt;
import intuitive.optit.Preferences;

import netscape.application.Application;

public class ThreadDPreferences extends Preferences {
    
    public String defaultPage() {
       String page = (String)(values.get("ThreadDDefaultPage"));
       if (page == null) {
           // The running application is cast to OptIt.
           page = ((OptIt)Application.application()).
                                preferencesDefaultPage();
       }                         
       return page;
    }        

    public void setDefaultPage(String page) {
        setKeyValue("ThreadDDefaultPage", page);
    }
    
}
