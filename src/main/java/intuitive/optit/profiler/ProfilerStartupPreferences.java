/*
 * Keeps two startup settings in step between the selection indexes of the defaultPage and
 * atStartupOpen controls and the strings stored in the application's Preferences. commit turns
 * each selected index into its string and flushes. revert reads the stored strings and selects the
 * matching index, so the index order in the two methods must stay the same.
 */
package intuitive.optit.profiler;

import intuitive.optit.OptIt;
import intuitive.optit.Preferences;
import intuitive.optit.StartupPreferences;

import netscape.application.Application;

public class ProfilerStartupPreferences extends StartupPreferences
{
	public	void	commit(){
    	Preferences         prefs   = ((OptIt) Application.application()).preferences();
		// Commit default page
		switch(defaultPage.selectedIndex())	{
			case 0: prefs.setDefaultPage("intuitive.optit.profiler.VMInfo"); 				break;
			case 1: prefs.setDefaultPage("intuitive.optit.profiler.InstanceCount");			break;
			case 2: prefs.setDefaultPage("intuitive.optit.profiler.DProfilerDisplay"); 		break;
			case 3: prefs.setDefaultPage("intuitive.optit.Console"); 		break;
		}
		// Commit at startup
		switch(atStartupOpen.selectedIndex())	{
			case 0: prefs.setStartupOpen("settingsEditor"); 				break;
			case 1: prefs.setStartupOpen("attachPanel"); 					break;
			case 2: prefs.setStartupOpen("none"); 							break;
		}
		// Commit Change
	    prefs.flush();
	}
	
	public	void	revert(){
    	Preferences         prefs   = ((OptIt) Application.application()).preferences();
    	// Default Page
    	String	default_page	= prefs.defaultPage();
    	// Any stored page not named here falls through to index 3, as the Console class name does.
    	// Any unknown startup value selects index 2, the "none" entry.
    	if(default_page.equals("intuitive.optit.profiler.VMInfo") )						defaultPage.selectItemAt(0);
    	else if(default_page.equals("intuitive.optit.profiler.InstanceCount"))			defaultPage.selectItemAt(1);
    	else if(default_page.equals("intuitive.optit.profiler.DProfilerDisplay"))		defaultPage.selectItemAt(2);
    	else																			defaultPage.selectItemAt(3);
    	// At Startup Open
    	String start_open = prefs.startupOpen();
    	if(start_open.equals("settingsEditor")  )		atStartupOpen.selectItemAt(0);
    	else if(start_open.equals("attachPanel"))		atStartupOpen.selectItemAt(1);
    	else											atStartupOpen.selectItemAt(2);
	}
}
