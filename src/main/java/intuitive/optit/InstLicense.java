/*
 * Shows a license agreement page in the installer wizard and only lets the user move on once the
 * license text has been loaded. The constructor builds the page from the "InstLicense" interface
 * plan. The installer calls revert() each time the page is shown; the first call reads license.txt
 * from the application directory into the text view. Yes advances to the next step, No closes the
 * installer with a false result, and Back returns to the previous step.
 */
package intuitive.optit;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import netscape.application.Application;
import netscape.application.ScrollGroup;
import netscape.application.Target;
import netscape.application.TextView;
import netscape.application.View;
import netscape.constructor.Plan;

public class InstLicense extends View implements InstallerView, Target
{
    Installer		installer;
    TextView		licenseView;
    /**
     * Becomes true after the first revert(), even if only the error message was shown. Later calls
     * then keep the text, and commit() accepts from then on.
     */
    boolean		licenseRead = false;

    public InstLicense()
    {
	super(0, 0, 0, 0);
	Plan		plan;
	
	try {
	    plan = ((OptIt)Application.application()).loadInterface("InstLicense", this);
	    plan.unarchiveObjects(this);
	    plan.addContentsToView(this);
	    setBounds(0, 0, plan.size().width, plan.size().height);

	    // The text view is the content view of the ScrollGroup named licenseView, not the scroll
	    // group itself.
	    licenseView = (TextView)((ScrollGroup)plan.componentNamed("licenseView")).contentView();
	} catch (IOException e) {
	}
    }

    public void performCommand(String command, Object arg) 
    {
    }

    public void setInstaller(Installer installer) {
	this.installer = installer;
    }

    public String title() {
	return "License Agreement";
    }

    public String defaultButton() {
	return "Yes";
    }

    public String alt1Button() {
	return "No";
    }

    public String alt2Button() {
	return "Back";
    }

    public boolean commit() {
	return licenseRead;
    }
    
    public void revert() 
    {
	if (!licenseRead) {
	    try {
		FileInputStream inputStream = new FileInputStream(((OptIt)Application.application()).optimizeItDirectory() + File.separator + "license.txt");
		BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
		// The file is read in 128-byte chunks, and each chunk is cleaned and appended on its own.
		byte		buffer[] = new byte[128];
		int		bytesRead;
		
		licenseView.setString("");
		while (true) {
		    try {
			bytesRead = bufferedInputStream.read(buffer, 0, buffer.length);
		    } catch (IOException e) {
			break;
		    }
		    if (bytesRead <= 0) {
			break;
		    } else {
			String		string;
			int		i;
			
			for (i=0; i<bytesRead; i++) {
			    // Keeps newline, tab (9) and printable ASCII from 32 to 126, and turns everything
			    // else into a space. Bytes of 128 and above are negative as signed bytes, so they
			    // fail the < 32 test. For example, CR LF becomes a space followed by a newline.
			    if ((buffer[i] != '\n') && 
				(buffer[i] != 9) &&
				((buffer[i] < 32) || (buffer[i] >= 127))) {
				buffer[i] = (byte)' ';
			    }
			}
			// Uses the String(byte[], hibyte, offset, count) constructor with a high byte of 0, so
			// each cleaned byte maps to one char.
			string = new String(buffer, 0, 0, bytesRead);
			licenseView.appendString(string);
		    }
		}

		bufferedInputStream.close();
		inputStream.close();
	    } catch (IOException e) {
		// A missing file, or a failing close, puts this message in the view instead. licenseRead
		// is still set below, so the page can be accepted.
		licenseView.appendString("License file not found");
	    }
	    licenseRead = true;
	}
	licenseView.setFocusedView();
    }
    
    public void performDefaultAction() 
    {
	installer.selectNextView();
    }

    public void performFirstAltAction() 
    {
	// Passing false makes Installer.show() return false.
	installer.hide(false);
    }

    public void performSecondAltAction() 
    {
	installer.selectPreviousView();
    }
}
