/*
 * Final page of the JDeveloper setup wizard. It edits the install directory taken from the
 * installer value "SelectedVersion": it puts optit.jar at the front of IDEClassPath in
 * bin/jdeveloper.ini, appends an addin entry to lib/jdeveloper.properties and copies oii.dll into
 * bin. revert() queues updateJBuilderIniAndProperties on the application thread, which disables
 * Finish and starts run() on a worker thread. The worker never touches views itself; it posts
 * commands that performCommand runs on the application thread, and its last command, updateDone,
 * re-enables Finish.
 */
package intuitive.ide.oracle;

import intuitive.optit.Installer;
import intuitive.optit.InstallerView;
import intuitive.optit.OptIt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import netscape.application.Application;
import netscape.application.Bitmap;
import netscape.application.Target;
import netscape.application.TextField;
import netscape.application.TextView;
import netscape.application.View;
import netscape.constructor.Plan;
import netscape.util.Vector;

public class WizardFinish extends View implements InstallerView, Target, Runnable
{
    Installer installer;
    TextField status;
    TextView message;
    /**
     * Set only by updateJBuilderIniAndProperties; commit stops it and clears it, so a second
     * commit does nothing.
     */
    Thread installThread;
    /**
     * Written on the application thread before the worker starts, then read by run().
     */
    String directory;
    /**
     * True for the whole of run(); performSecondAltAction ignores the button while it is set.
     */
    boolean isRunning = false;


    public WizardFinish()
    {
        // The zero bounds are replaced below with the plan's size once it has loaded.
        super(0, 0, 0, 0); // Will be set from the unarchiver
        try {
            Plan plan = ((OptIt)Application.application()).loadInterface("OracleWizardFinish", this);
            plan.unarchiveObjects(this);
            plan.addContentsToView(this);
            setBounds(0, 0, plan.size().width, plan.size().height);

            /* look up the components of the plan */
            status = (TextField)plan.componentNamed("status");
            // updateStatus writes to status and the setupSucceeded command writes to message.
            message = (TextView)plan.componentNamed("message");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The worker posts these commands with performCommandLater or performCommandAndWait, so the UI
     * is only changed here, on the application thread; an unknown command does nothing.
     */
    public void performCommand(String command, Object arg)
    {
        if (command.equals("updateDone"))
        {
            installer.setDefaultButtonEnabled(true);
        }
        else if (command.equals("updateJBuilderIniAndProperties"))
        {
            updateJBuilderIniAndProperties();
        }
        else if (command.equals("updateStatus"))
        {
            updateStatus((String)arg);
        }
        else if (command.equals("setupSucceeded"))
        {
            message.setString((String)arg);
        }
        else if (command.equals("hideInstaller"))
        {
            installer.hide(false);
        }
        else if (command.equals("setupFailed"))
        {
            ((OptIt)Application.application()).runAlert(Bitmap.bitmapNamed("netscape/application/alertWarning.gif", true, true),
                                                        "Warning",
                                                        "JDeveloper Integration setup failed.\n"+arg,
                                                        "OK",
                                                        null,
                                                        null);
        }
    }

    public void setInstaller(Installer installer) {
        this.installer = installer;
    }

    public String title() {
        return "Finish";
    }

    public String defaultButton() {
        return "Finish";
    }

    public String alt1Button() {
        return null;
    }

    public String alt2Button() {
        return null;
    }
    
    public boolean commit() {
        if (installThread != null)
            installThread.stop();    // That should happen only if the user clicks finish earlier
        installThread = null;
        return true;
    }

    public void revert() {
        // The setup is queued rather than started here, so it begins from the application's event
        // loop.
        Application.application().performCommandLater(this, "updateJBuilderIniAndProperties", null);
    }

    public void performDefaultAction() {
        commit();
        installer.hide(true);
    }

    public void performFirstAltAction() {
        installer.selectPreviousView();
    }

    public void performSecondAltAction() {
        if (!isRunning)
            installer.hide(false);
    }

    void updateStatus(String message)
    {
        // The old bounds are marked dirty before the text changes, so the superview redraws the
        // whole field and no stale text is left behind.
        status.superview().addDirtyRect(status.bounds());
        status.setStringValue(message);
    }

    public void updateJBuilderIniAndProperties()
    {
        // Finish stays disabled until run() posts updateDone; if no directory was selected, the
        // early return below leaves it disabled.
        installer.setDefaultButtonEnabled(false);

        directory = (String) installer.objectValue("SelectedVersion", null);
        if (directory == null)
            return;

        // the setup itself runs in a separate thread
        installThread = new Thread(this);
        installThread.start();
    }

    /**
     * Waits 500 ms after each posted status so the user can read it; an interrupt just ends the
     * pause early.
     */
    public void yield()
    {
        try {
            Thread.currentThread().sleep(500);
        } catch (InterruptedException e) {
            // Interrupted early; nothing to do
        }
    }
    
    public void run()
    {
        isRunning = true;
        // Each step runs only while success holds. Before each risky operation, message is set to
        // describe that step, so a catch can append the exception text to the right context.
        boolean success = true;
        String message = null;

        Application.application().performCommandLater(this, "updateStatus", "Parsing jdeveloper.INI...");
        yield();

        File  ini = new File(directory + File.separator +
                             "bin" + File.separator + "jdeveloper.ini");
        File bini = new File(directory + File.separator +
                             "bin" + File.separator + "jdeveloper.bak");
        if (!ini.exists()) {
            success = false;
            message = "File not found: " + directory + File.separator +
                      "bin" + File.separator + "jdeveloper.ini";
        }

        /* prepend optit.jar to IDEClassPath in jdeveloper.ini */
        if (success)
        try {
            // The whole file is read into lines first, because the ini may be renamed to the
            // backup before it is rewritten.
            message = "Error while reading jdeveloper.ini";
            BufferedReader reader = new BufferedReader(new FileReader(ini));
            String line;
            Vector lines = new Vector();
            boolean modified = false;

            while ((line = reader.readLine()) != null)
                lines.addElement(line);
            reader.close();

            for (int i = 0, c = lines.count(); i < c; i++)
            {
                line = (String)lines.elementAt(i);

                if (line.startsWith("IDEClassPath"))
                {
                    // The optit.jar path is built from the OptimizeIt directory, for example
                    // C:\Opt gives C:\Opt\lib\optit.jar.
                    String cp = ((OptIt)Application.application()).optimizeItDirectory()+File.separator+"lib"+File.separator+"optit.jar";
                    // If the line already starts with this jar, nothing changes, so running the
                    // setup again adds no duplicate entry.
                    if (!line.startsWith("IDEClassPath="+cp)) {
                        // substring(13) drops the 13 characters of "IDEClassPath=", so on Windows
                        // "IDEClassPath=a.jar" becomes "IDEClassPath=C:\Opt\lib\optit.jar;a.jar".
                        // Only the first IDEClassPath line is edited, because of the break below.
                        lines.setElementAt("IDEClassPath="+cp+File.pathSeparator+line.substring(13), i);
                        modified = true;
                    }
                    break;
                }
            }

            Application.application().performCommandLater(this, "updateStatus", "Updating JDeveloper.ini...");
            yield();
                
            if (modified) {
                // Any old backup file is deleted and the ini is renamed to the backup. If the
                // backup path is a directory, the rename is skipped and the ini is simply
                // overwritten.
                if (bini.exists() && !bini.isDirectory())
                    bini.delete();

                if (!bini.exists()) {
                    message = "Error while creating jdeveloper.ini backup";
                    ini.renameTo(bini);
                    yield();
                    Application.application().performCommandLater(this, "updateStatus", "Creating jdeveloper.ini backup...");
                }

                message = "Error while writing jdeveloper.ini";
                PrintWriter writer = new PrintWriter(
                    new BufferedWriter(
                        new FileWriter(
                            new File(directory + File.separator +
                                     "bin" + File.separator + "jdeveloper.ini"))));
                // println ends each line with the platform line separator, whatever endings the
                // file had before.
                for (int a = 0, b = lines.count(); a < b; a++)
                    writer.println((String)lines.elementAt(a));
                writer.flush();
                writer.close();
                // PrintWriter does not throw on write errors, so checkError is how a failed write
                // gets reported.
                if (writer.checkError())
                    throw new IOException("Cannot write jdeveloper.ini");
            }
        } catch (Exception e) {
            System.err.println("Exception while reading/writing jdeveloper.ini");
            success = false;
            message += "\n" + e.getMessage();
        }


        Application.application().performCommandLater(this, "updateStatus", "Parsing jdeveloper.properties...");
        yield();

        /* add addin to jdeveloper.properties */
        File  prp = new File(directory + File.separator +
                             "lib" + File.separator + "jdeveloper.properties");
        File bprp = new File(directory + File.separator +
                             "lib" + File.separator + "jdeveloper.properties.BAK");
        if (!prp.exists()) {
            success = false;
            message = "File not found: " + directory + File.separator +
                      "lib" + File.separator + "jdeveloper.properties";
        }

        if (success)
        try {
            String line;
            int number = 0;
            // Becomes false once a jdeveloper.addin line naming the plugin is found; the file is
            // then left unchanged. A commented-out plugin line does not count.
            boolean should_do_stuff = true;

            message = "Error while reading jdeveloper.properties";
            BufferedReader reader = new BufferedReader(new FileReader(prp));
            try {

            // Read all lines to find the highest number in jdeveloper.addin.n
            while ((line = reader.readLine()) != null)
            {
                if (!line.startsWith("jdeveloper.addin."))
                {
                    if (line.startsWith("#jdeveloper.addin."))
                    {
                        // substring(18) skips "#jdeveloper.addin.", so commented-out entries also
                        // reserve their index. A line without "=", or an index that is not a
                        // number, throws here and the setup fails with the reading error.
                        int n = Integer.parseInt(line.substring(18, line.indexOf("=")));
                        number = Math.max(number, n);
                    }
                    continue;
                }
                if (line.indexOf("intuitive.ide.oracle.JDeveloperPlugin") != -1)
                {
                    should_do_stuff = false;
                    break;
                }
                // Example: "jdeveloper.addin.3=X" and "#jdeveloper.addin.5=Y" leave number at 5,
                // so the new entry is written as jdeveloper.addin.6.
                int n = Integer.parseInt(line.substring(17, line.indexOf("=")));
                number = Math.max(number, n);
            }
            } finally {
            reader.close();
            }

            // Modify the file itself
            if (should_do_stuff)
            {
                // The properties file is copied byte by byte into the .BAK file rather than
                // renamed, because the original stays in place and is appended to.
                if (bprp.exists() && !bprp.isDirectory())
                    bprp.delete();

                if (!bprp.exists())
                {
                    message = "Error while creating jdeveloper.properties backup";
                    FileInputStream  in = new FileInputStream(prp);
                    BufferedInputStream bin = new BufferedInputStream(in);
                    FileOutputStream out = new FileOutputStream(bprp);
                    BufferedOutputStream bout = new BufferedOutputStream(out);

                    int c;

                    while((c = bin.read()) != -1)
                        bout.write(c);
                    bout.flush();
                    bout.close();
                    out.flush();
                    out.close();
                    bin.close();
                    in.close();

                    Application.application().performCommandLater(this, "updateStatus", "Creating jdeveloper.properties backup...");
                    yield();
                }

                Application.application().performCommandLater(this, "updateStatus", "Updating jdeveloper.properties...");
                yield();

                message = "Error while writing jdeveloper.properties";
                // The true argument opens the file in append mode, so the existing content is kept
                // and only the new entry is added at the end.
                PrintWriter writer = new PrintWriter(
                    new BufferedWriter(
                        new FileWriter(directory + File.separator +
                          "lib" + File.separator + "jdeveloper.properties", true)));

                writer.println("");
                writer.println("# Added by Optimizeit Plugin for JDeveloper Setup");
                writer.println("jdeveloper.addin."+(number+1)+"="+
                               "intuitive.ide.oracle.JDeveloperPlugin");
                writer.println("");
                writer.flush();
                writer.close();
                if (writer.checkError())
                    throw new IOException("Cannot write jdeveloper.properties");
            }
        } catch (Exception e) {
            System.err.println("Exception while reading/writing jdeveloper.properties");
            success = false;
            e.printStackTrace();
            message += "\n" + e.getMessage();
        }

        // copy OII.DLL in jdeveloper directory
        if (success)
        try {
            Application.application().performCommandLater(this, "updateStatus", "Copying oii.dll...");
            yield();

            // The error text uses a literal backslash; the copy itself uses File.separator.
            message = "Cannot copy oii.dll to " + directory + "\\bin";
            FileInputStream  in = new FileInputStream(
                ((OptIt)Application.application()).optimizeItDirectory()
                + File.separator + "lib" + File.separator + "oii.dll");
            BufferedInputStream bin = new BufferedInputStream(in);
            // The nested finally blocks close both the input and output streams even when a read
            // or write fails.
            try {
            FileOutputStream out = new FileOutputStream(
                directory + File.separatorChar + "bin"
                + File.separator + "oii.dll");
            BufferedOutputStream bout = new BufferedOutputStream(out);
            try {
            int c;
            while((c = bin.read()) != -1)
                bout.write(c);
            bout.flush();
            } finally {
            bout.close();
            out.flush();
            out.close();
            }
            } finally {
            bin.close();
            in.close();
            }
        } catch (IOException e) {
            System.err.println("Exception while copying oii.dll");
            success = false;
            message += "\n" + e.getMessage();
        }

        yield();

        Application.application().performCommandLater(this, "updateStatus", "");

        if (success)
        {
            // On success, the text is shown in the message view and the installer stays open.
            Application.application().performCommandLater(this, "setupSucceeded", "OptimizeIt Plugin for JDeveloper was successfully installed.\n\n"+
                                   "You can start OptimizeIt from JDeveloper using the new added menu.\n");
        }
        else
        {
            // The alert runs and waits before hideInstaller is queued, so the user sees the error
            // before the wizard closes.
            Application.application().performCommandAndWait(this, "setupFailed", message);
            Application.application().performCommandLater(this, "hideInstaller", null);
        }
        // Both outcomes clear isRunning and post updateDone, so Finish is enabled again.
        isRunning = false;
        Application.application().performCommandLater(this, "updateDone", null);
    }
}
