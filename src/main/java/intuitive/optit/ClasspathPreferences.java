package intuitive.optit;

import java.io.File;
import java.io.IOException;

import netscape.application.Application;
import netscape.application.Button;
import netscape.application.Color;
import netscape.application.Rect;
import netscape.application.Target;
import netscape.application.View;
import netscape.constructor.Plan;
import netscape.util.Vector;

public class ClasspathPreferences extends PreferencesView implements Target, ListDisplayDataSource {

    ListDisplay         classpathList;

    /**
     * When the default classpath is off, this holds the same Vector object as customClasspath.
     */
    Vector              classpath;          // displayed classpath
    Vector              customClasspath;    // user-defined classpath

    Button              prependsCorePackages;
    Button              usesDefaultCP;
    Button              editCP;

    /*
    ** Methods
    */
    public ClasspathPreferences() {

        Plan setupPlan;
        View placeholder = null;

        try {
            OptIt optit = (OptIt)Application.application();
            // If loading fails, the IOException is passed on as an unchecked exception.
            setupPlan = optit.loadInterface("ClasspathPreferences", this);
            setupPlan.unarchiveObjects(this);
            setupPlan.sizeToFit();

            Rect bbox = setupPlan.boundingRect();
            sizeTo(bbox.width, bbox.height);

            setupPlan.addContentsToView(this);

            // find placeholder and remove it

            placeholder = (View)setupPlan.componentNamed("placeholder");

            usesDefaultCP = (Button)setupPlan.componentNamed("usesDefaultCP");
            prependsCorePackages = (Button)setupPlan.componentNamed("prependsCorePackages");
            editCP = (Button)setupPlan.componentNamed("editCP");
        }
        catch(IOException e) {
            throw new RuntimeException("Cannot load ClasspathPreferences interface: " + e);
       }

        setHorizResizeInstruction(2);
        setVertResizeInstruction(16);
        setAutoResizeSubviews(true);

        Preferences p = ((OptIt)Application.application()).preferences();
        classpath = OptItUtil.componentsSeparatedBy(p.classpath(), File.pathSeparatorChar);

        classpathList = new ListDisplay();
        classpathList.setTitleEnabled(false);
        classpathList.setBackgroundColor(Color.lightGray);
        // The list takes the placeholder's frame and then replaces it in the same superview.
        classpathList.setBounds(placeholder.x(), placeholder.y(), placeholder.width(), placeholder.height());
        classpathList.setDataSource(this);
        classpathList.setHorizResizeInstruction(2);
        classpathList.setVertResizeInstruction(16);
        // Disabled because the list only displays entries; editing goes through editClasspath.
        classpathList.setEnabled(false);

        placeholder.superview().addSubview(classpathList);
        placeholder.removeFromSuperview();

    }

    public boolean isResizable() {
        return true;
    }

    public void commit() {
        Preferences p = ((OptIt)Application.application()).preferences();
        p.setUsesDefaultClasspath(usesDefaultCP.state());
        p.setPrependsCorePackages(prependsCorePackages.state());
        // Only customClasspath is saved. A classpath shown from the CLASSPATH environment variable
        // is never written to the preferences. Entries are joined with File.pathSeparatorChar,
        // e.g. ["a.jar","lib"] gives "a.jar;lib" on Windows.
        p.setClasspath(OptItUtil.componentsUnionBy(customClasspath, File.pathSeparatorChar));
        p.flush();
    }

    public void revert() {
        Preferences p = ((OptIt)Application.application()).preferences();

        customClasspath = OptItUtil.componentsSeparatedBy(p.classpath(), File.pathSeparatorChar);
        usesDefaultCP.setState(p.usesDefaultClasspath());
        prependsCorePackages.setState(p.prependsCorePackages());
        // Recomputes the displayed list from the reloaded flag.
        useClasspathChanged();
    }

     public void performCommand(String command, Object argument) {
        if (command.equals("editClasspath")) {
            editClasspath();
        }
        else if (command.equals("useClasspathChanged")) {
            useClasspathChanged();
        }
     }

    public void useClasspathChanged() {
        if (usesDefaultCP.state()) {
            editCP.setEnabled(false);
            // Without the native layer, or when CLASSPATH is unset, the list becomes empty instead
            // of null.
            String cp = (Native.hasNativeImplementation)? Native.getenv("CLASSPATH") : null;
            if (cp == null) {
                cp = "";
            }
            classpath = OptItUtil.componentsSeparatedBy(cp, File.pathSeparatorChar);
            usesDefaultCP.setState(true);
        }
        else {
            editCP.setEnabled(true);
            usesDefaultCP.setState(false);
            classpath = customClasspath;
        }
        classpathList.dataChanged();

    }

    public void editClasspath() {
        ClassPathChooser chooser = ClassPathChooser.sharedInstance();
        chooser.setTitle("Edit default class path");
        chooser.setClassPath(OptItUtil.componentsUnionBy(classpath, File.pathSeparatorChar));

        // The preferences window is sent back while the chooser runs and brought to the front
        // again afterwards, whether or not the change is accepted.
        rootView().externalWindow().moveToBack();
        if (chooser.show()) {
            // After accepting, the displayed and custom lists are the same Vector.
            classpath = OptItUtil.componentsSeparatedBy(chooser.classPath(), File.pathSeparatorChar);
            customClasspath = classpath;
            classpathList.dataChanged();
        }
        rootView().externalWindow().moveToFront();
    }


    /**
    * The ListDisplay data source calls this method to find out how many strings exist.
    * @param listDisplay The ListDisplay which is asking for the string count.
    * @return The count of strings.
    */
   public int stringCount(ListDisplay listDisplay)
   {
      return classpath.count();
   }

    /**
    * The ListDisplay data source calls this method to fetch the String at a given index.
    * @param listDisplay The ListDisplay which is asking for a String.
    * @param index The index of the string that the ListDisplay is asking for.
    * The index will be in the range 0 ... stringCount()-1.
    * @return The String at the given index in the ListDisplay's data store.
    */
   public String stringAtIndex(ListDisplay listDisplay, int index)
   {
      return (String)classpath.elementAt(index);
   }
}
