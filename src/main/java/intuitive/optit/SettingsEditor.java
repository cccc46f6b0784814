/*
 * Presents a modal, tabbed editor for the profiling launch settings and keeps every edit in a
 * working SettingsModel until the user confirms. When the window shows, windowDidShow copies the
 * application's settings into tmpModel, clears its dirty flag and pushes the values into the
 * widgets through refreshUIFromValues. Button, field and list actions reach performCommand, which
 * dispatches to handlers that write the changed values back into tmpModel. ok() and startNow()
 * copy a dirty tmpModel into the application settings, and cancel() reloads tmpModel from them.
 * The editor also serves as the data source for its path lists and as the owner of the
 * remote-attach help text.
 */
package intuitive.optit;

import intuitive.optit.wizard.Wizard;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import netscape.application.Application;
import netscape.application.Bitmap;
import netscape.application.Button;
import netscape.application.Color;
import netscape.application.ContainerView;
import netscape.application.ExternalWindow;
import netscape.application.FileChooser;
import netscape.application.HTMLParsingException;
import netscape.application.Range;
import netscape.application.Rect;
import netscape.application.RootView;
import netscape.application.Size;
import netscape.application.Target;
import netscape.application.TextField;
import netscape.application.TextView;
import netscape.application.TextViewOwner;
import netscape.application.View;
import netscape.application.Window;
import netscape.application.WindowOwner;
import netscape.constructor.Plan;
import netscape.util.Vector;

/**
 * One object fills four toolkit roles: it is the command target for its buttons and lists, the
 * owner of its window, the data source for the three path list displays and the owner of the help
 * text view.
 */
public class SettingsEditor implements Target, WindowOwner, ListDisplayDataSource, TextViewOwner {
    // state
    TabView tabView;
    TextField titleOne;
    Button appletToggle;
    Button servletToggle;
    Button applicationToggle;
    Button remoteApplicationToggle;
    /**
     * Holds the tab view, which setupUI sizes to fill this container.
     */
    View masterContainer;
    /**
     * The slot on the Startup tab where validateMainView swaps in either applicationSettings or
     * remoteApplicationSettings, depending on the model type.
     */
    View mainContainer;
    View mainSettings;
    View applicationSettings;
    View remoteApplicationSettings;
    ContainerView boxOne;
    ContainerView typeBox;
    ContainerView programFieldContainer;
    TextField programTitle;
    TextField programField;
    TextField cwdTitle;
    TextField cwdField;

    Button browseCWDButton;
    TextField titleTwo;
    ContainerView boxTwo;
    ContainerView optionBox;
    Button pauseAfterLaunchButton;
    Button disableMemoryProfilerButton;
    Button vmCannotExitButton;
    Button openConsoleButton;
    Button enableAuditAPIButton;
    Button autoStartCPUProfilerButton;
    ContainerView optionFieldContainer;
    TextField extraJavaParameterField;
    TextField portNumberField;
    TextField extraProgramParameterTitle;
    TextField extraProgramParameterField;
    TextField titleThree;
    ContainerView boxThree;
    ListDisplay classpathListDisplay;
    ListDisplay sourcepathListDisplay;
    ListDisplay remoteSourcepathListDisplay;
    Button editClasspathButton;
    Button editSourcepathButton;
    ContainerView bottomBox;
    Button startnow;
    ExternalWindow window;

    /**
     * Null until the window first shows or reset() runs. The list data source and the change
     * handlers all read and write this object rather than the application settings.
     */
    SettingsModel tmpModel; // used for comitting changes
    /**
     * Remembers the directory of the last class or jar accepted by checkProgramName, so the next
     * class-file chooser opens there instead of the user's home directory.
     */
    String lastClassBrowserDirectory;
    String lastClassBrowserFile;

    boolean showResult = false; // modal invocation
    /**
     * Set when selectWorkingDirectoryText is called while the window is hidden. windowDidShow then
     * clears it and performs the selection once the field is on screen.
     */
    boolean shouldSelectWorkingDirectory = false;
    /**
     * The last working-directory path that was checked for existence. cwdChanged warns only when
     * the path differs from this value, so committing the same path again raises no second alert.
     */
    String lastCWDChecked;
    
    TextView remoteAppText;
    TextField remoteAppHostname;
    TextField remoteAppPortNumber;
    /**
     * Its title switches between "Start now" and "Attach now" in validateMainView, and its command
     * is handled by startNow().
     */
    Button startNowButton;

    FilterView filterView;
    VirtualMachineView vmView;

    /**
     * The outer window size that gives a 495 by 515 content area, computed once so show() can snap
     * the window back to it.
     */
    Size originalWindowSize;

    /**
     * Creates the non-resizable, centred window before setupUI runs, because setupUI builds
     * everything inside window.rootView().
     */
    public SettingsEditor() {
        super();
        window = new ExternalWindow();
        window.setTitle("Edit settings");
        // Converts the wanted content size into the outer window size, so frame decorations do not
        // shrink the content area.
        originalWindowSize = window.windowSizeForContentSize(495,515);
        window.setBounds(0,0, originalWindowSize.width, originalWindowSize.height);
        window.setOwner(this);
        window.setResizable(false);
        window.center();
        window.setContainsDocument(true);
        setupUI();
    }

    public void setEditorTitle() {
        window.setTitle("Edit settings");
    }

    /**
     * Switches the title for a brand-new settings set and returns to the Startup tab. Its
     * counterpart, setEditorTitle, only restores the title.
     */
    public void setNewTitle() {
        window.setTitle("New settings");
        tabView.setSelectedTab(0);
    }

    /**
     * Loads four archived interface plans: the frame with its bottom buttons, the Startup tab, the
     * local-launch settings panel and the remote-attach panel. It then swaps three placeholder
     * views for live ListDisplay objects and appends the Filters and Virtual Machines tabs. On an
     * IOException it only prints the error, and the code after the try block then runs.
     */
    public void setupUI() {
        Plan plan;
        RootView rootView;
        View classpathView = null;
        View sourcepathView = null;
        View remoteSourcepathView = null;
        
        rootView = window.rootView();
        rootView.setBuffered(true);
        rootView.setColor(Color.lightGray);
        rootView.setAutoResizeSubviews(true);

        try {
            // The first plan's objects are unarchived with this editor passed in, and the plan's
            // contents are added straight into the root view. The later plans are instead wrapped
            // into single views with viewWithContents.
            plan = ((OptIt)Application.application()).loadInterface("SettingsEditor", this);
            plan.unarchiveObjects(this);
            plan.addContentsToView(rootView);

            masterContainer = (View)plan.componentNamed("masterContainer");
            // The tab view fills the whole master container, starting at its origin.
            tabView = new TabView(0,0, masterContainer.width(), masterContainer.height());
            masterContainer.addSubview(tabView);

            bottomBox = (ContainerView)plan.componentNamed("bottomBox");
            startNowButton = (Button)plan.componentNamed("startNowButton");

            plan = ((OptIt)Application.application()).loadInterface("SettingsEditorMain");
            plan.unarchiveObjects(this);
            mainSettings = plan.viewWithContents();
            tabView.addTab("Startup", mainSettings);
            titleOne = (TextField)plan.componentNamed("titleOne");
            appletToggle = (Button)plan.componentNamed("appletToggle");
            servletToggle = (Button)plan.componentNamed("servletToggle");
            applicationToggle = (Button)plan.componentNamed("applicationToggle");
            remoteApplicationToggle = (Button)plan.componentNamed("remoteApplicationToggle");

            // mainContainer lives in the Startup plan, while the panels placed into it come from
            // the next two plans.
            mainContainer = (View)plan.componentNamed("mainContainer");

            plan = ((OptIt)Application.application()).loadInterface("ApplicationSettings", this);
            plan.unarchiveObjects(this);

            applicationSettings = plan.viewWithContents();
            boxOne = (ContainerView)plan.componentNamed("boxOne");
            typeBox = (ContainerView)plan.componentNamed("typeBox");
            programFieldContainer = (ContainerView)plan.componentNamed("programFieldContainer");
            programTitle = (TextField)plan.componentNamed("programTitle");
            programField = (TextField)plan.componentNamed("programField");
            cwdTitle = (TextField)plan.componentNamed("cwdTitle");
            cwdField = (TextField)plan.componentNamed("cwdField");

            browseCWDButton = (Button)plan.componentNamed("browseCWDButton");
            titleTwo = (TextField)plan.componentNamed("titleTwo");
            boxTwo = (ContainerView)plan.componentNamed("boxTwo");
            optionBox = (ContainerView)plan.componentNamed("optionBox");
            pauseAfterLaunchButton = (Button)plan.componentNamed("pauseAfterLaunchButton");
            disableMemoryProfilerButton = (Button)plan.componentNamed("disableMemoryProfilerButton");
            vmCannotExitButton = (Button)plan.componentNamed("vmCannotExitButton");
            openConsoleButton = (Button)plan.componentNamed("openConsoleButton");
            enableAuditAPIButton = (Button)plan.componentNamed("enableAuditAPIButton");
            autoStartCPUProfilerButton = (Button)plan.componentNamed("autoStartCPUProfilerButton");
            optionFieldContainer = (ContainerView)plan.componentNamed("optionFieldContainer");
            extraJavaParameterField = (TextField)plan.componentNamed("extraJavaParameterField");
            portNumberField = (TextField)plan.componentNamed("portNumberField");
            extraProgramParameterField = (TextField)plan.componentNamed("extraProgramParameterField");
            extraProgramParameterTitle = (TextField)plan.componentNamed("extraProgramParameterTitle");
            titleThree = (TextField)plan.componentNamed("titleThree");
            boxThree = (ContainerView)plan.componentNamed("boxThree");
            // These two components are only placeholders. Below, their position and size are
            // copied onto real ListDisplay instances, and then the placeholders are removed.
            classpathView = (View)plan.componentNamed("classpathListDisplay");
            sourcepathView = (View)plan.componentNamed("sourcepathListDisplay");
            editClasspathButton = (Button)plan.componentNamed("editClasspathButton");
            editSourcepathButton = (Button)plan.componentNamed("editSourcepathButton");
            
            plan = ((OptIt)Application.application()).loadInterface("RemoteApplicationSettings", this);
            plan.unarchiveObjects(this);

            remoteApplicationSettings = plan.viewWithContents();
            remoteAppText = (TextView)plan.componentNamed("remoteAppText");
            remoteAppText.setOwner(this);
            // Fills the remote panel's help text at build time, so it is ready before the panel is
            // first shown.
            updateRemoteAppText(remoteAppText);
            
            remoteAppHostname = (TextField)plan.componentNamed("remoteAppHostname");
            remoteAppPortNumber = (TextField)plan.componentNamed("remoteAppPortNumber");
            // The remote panel uses the same component name as the local panel. Because it is
            // looked up in this plan, it resolves to the remote panel's own placeholder.
            remoteSourcepathView = (View)plan.componentNamed("sourcepathListDisplay");

        } catch(IOException e) {
            System.out.println(e+"");
        }
        
        // The audit option is disabled when there is no native implementation or when Native
        // reports the standard version.
        if (!Native.hasNativeImplementation || Native.isStandardVersion0()) {
            enableAuditAPIButton.setEnabled(false);
        }        

        // Double-clicking an entry sends "editClasspath" to this editor, which opens the class
        // path chooser. The list asks this editor, as its data source, for its rows.
        classpathListDisplay = new ListDisplay();
        classpathListDisplay.setTarget(this);
        classpathListDisplay.setDoubleClickCommand("editClasspath");
        classpathListDisplay.setTitle("Class path");
        classpathListDisplay.setDataSource(this);
        classpathListDisplay.setEnabled(true);
        classpathListDisplay.setBackgroundColor(Color.white);
        classpathListDisplay.setTitleEnabled(true);
        classpathListDisplay.setBounds(classpathView.x(), classpathView.y(),
                classpathView.width(), classpathView.height());
        // The replacement is added to the placeholder's superview before the placeholder is
        // removed, because superview() is no longer available once the placeholder is detached.
        classpathView.superview().addSubview(classpathListDisplay);
        classpathView.removeFromSuperview();

        sourcepathListDisplay = new ListDisplay();
        sourcepathListDisplay.setTitle("Source path");
        sourcepathListDisplay.setDataSource(this);
        sourcepathListDisplay.setEnabled(true);
        sourcepathListDisplay.setTarget(this);
        sourcepathListDisplay.setDoubleClickCommand("editSourcepath");
        sourcepathListDisplay.setBackgroundColor(Color.white);
        sourcepathListDisplay.setTitleEnabled(true);
        sourcepathListDisplay.setBounds(sourcepathView.x(), sourcepathView.y(),
                sourcepathView.width(), sourcepathView.height());
        sourcepathView.superview().addSubview(sourcepathListDisplay);
        sourcepathView.removeFromSuperview();
        
        remoteSourcepathListDisplay = new ListDisplay();
        remoteSourcepathListDisplay.setTitle("Source path");
        remoteSourcepathListDisplay.setDataSource(this);
        remoteSourcepathListDisplay.setEnabled(true);
        remoteSourcepathListDisplay.setTarget(this);
        // This list sends the same command as the local source path list. editSourcepath therefore
        // serves both and refreshes both after an edit.
        remoteSourcepathListDisplay.setDoubleClickCommand("editSourcepath");
        remoteSourcepathListDisplay.setBackgroundColor(Color.white);
        remoteSourcepathListDisplay.setTitleEnabled(true);
        remoteSourcepathListDisplay.setBounds(remoteSourcepathView.x(),  remoteSourcepathView.y(),
                remoteSourcepathView.width(), remoteSourcepathView.height());
        remoteSourcepathView.superview().addSubview(remoteSourcepathListDisplay);
        remoteSourcepathView.removeFromSuperview();

        // The order of the tabs fixes their indexes: Startup is 0, Filters is 1 and Virtual
        // Machines is 2. refreshUIFromValues relies on index 2.
        filterView = new FilterView();
        tabView.addTab("Filters", filterView);
        vmView = new VirtualMachineView();
        vmView.setWindow(window);
        tabView.addTab("Virtual Machines", vmView);
    }
    
    /**
     * Builds the remote-attach help as HTML and imports it into the text view, then puts a
     * plain-text introduction in front of it. The links use paths that begin with '/', which
     * linkWasSelected later resolves against the installation directory.
     */
    static void updateRemoteAppText(TextView remoteAppText) {
        StringBuffer htmlTitle = new StringBuffer();
        htmlTitle
            .append("Using OptimizeIt with application servers is described in <A HREF=\"/Documentation/Chapter8.html\">OptimizeIt's user manual chapter 8</A> and <A HREF=\"/Tutorial/index.html\">OptimizeIt's tutorials</A>. ");
        htmlTitle
            .append("Starting a program from the command line and attaching to it from OptimizeIt is described in <A HREF=\"/Documentation/Chapter3.html\">OptimizeIt's user manual chapter 3</a>. ");
        htmlTitle
            .append("Profiling an applet running in a web browser using the Java Plugin is described in the tutorial <A HREF=\"/Tutorial/ProfilingBrowser.html\">Profiling an applet running inside a web browser</A>.");
        ByteArrayInputStream htmlstream = new ByteArrayInputStream(htmlTitle.toString().getBytes());
        // The view is emptied first, so a repeated call replaces the text instead of adding to it.
        remoteAppText.setString("");
        try {
            remoteAppText.importHTMLInRange(htmlstream, new Range(0,0), null, null);
        } catch (IOException e) {
            System.out.println(e+"");
        } catch (HTMLParsingException e) {
            System.out.println(e+"");
        }
        // The insertion goes at position 0 after the HTML import, so the two introductory
        // paragraphs end up above the linked paragraphs.
        remoteAppText.replaceRangeWithString(new Range(0,0),
            "This option allows you to profile any Java application that has been started outside of OptimizeIt, either on a remote machine or the local machine. "+
            "Use this option to attach to an application server, a web browser, a web server or any Java application that cannot be started from OptimizeIt.\n\n");
    }
    
    /**
     * Runs the editor modally and reports whether it was left without cancelling. showResult
     * starts as true, and only cancel() sets it to false while the modal run is active.
     */
    boolean show() {
        Rect bounds;

        showResult = true;

        // restore the original window size
        bounds = window.bounds();

        // Any size change from an earlier session is undone before showing, while the current x
        // and y position is kept.
        if (bounds.width != originalWindowSize.width ||
            bounds.height != originalWindowSize.height) {
            bounds.width = originalWindowSize.width;
            bounds.height = originalWindowSize.height;
            window.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
        }
        
        // An already visible window is hidden first, so the modal run always starts from a hidden
        // window.
        if (window.isVisible()) {
            window.hide();
        }

        window.center();
        window.showModally();

        return showResult;
    }

    /**
     * Maps command strings from the buttons, fields and lists to handler methods. An unknown
     * command is ignored, and commandTag is not used.
     */
    public void performCommand(String commandString, Object commandTag) {
        if (commandString.equals("programChanged")) {
            programChanged();
        } else if (commandString.equals("typeChanged")) {
            typeChanged();
        } else if (commandString.equals("browseProgram")) {
            browseProgram();
        } else if (commandString.equals("cwdChanged")) {
            cwdChanged();
        } else if (commandString.equals("browseCWD")) {
            browseCWD();
        } else if (commandString.equals("optionsChanged")) {
            optionsChanged();
        } else if (commandString.equals("ok")) {
            ok();
        } else if (commandString.equals("startNow")) {
            startNow();
        } else if (commandString.equals("cancel")) {
            cancel();
        } else if (commandString.equals("reset")) {
            reset();
        } else if (commandString.equals("editClasspath")) {
            editClasspath();
        } else if (commandString.equals("editSourcepath")) {
            editSourcepath();
        } else if (commandString.equals("hostnameChanged")) {
            hostnameChanged();
        } else if (commandString.equals("portNumberChanged")) {
            portNumberChanged();
        }
    }

    /**
     * Stores the host name without refreshing the UI, since no other widget depends on it.
     */
    public void hostnameChanged() {
        tmpModel.setHostname(remoteAppHostname.stringValue());
    }
    
    /**
     * Stores the remote port and refreshes the UI. intValue() gives the number that the text field
     * parses.
     */
    public void portNumberChanged() {
        tmpModel.setPortNumber(remoteAppPortNumber.intValue());
        refreshUIFromValues(tmpModel);
    }

    /**
     * Switches the model type according to which type toggle is on. For servlets it first needs a
     * servlet runner path that exists, and it offers the setup wizard when there is none.
     */
    public void typeChanged() {
        Preferences prefs;

        // Any text still being typed is committed first, so it is stored in tmpModel under the old
        // type before the type changes.
        commitEditing();
        prefs = ((OptIt) Application.application()).preferences();

        if (appletToggle.state()) {
            tmpModel.setApplet();
        } else if (remoteApplicationToggle.state()) {
            tmpModel.setRemoteApplication();
        } else if (servletToggle.state()) {
            String servletRunnerPath = prefs.servletRunnerPath();
            if (servletRunnerPath == null || !Native.pathExists(servletRunnerPath)) {
                new Wizard("ServletWizard").start();
                servletRunnerPath = prefs.servletRunnerPath();
            }
            // If the wizard still leaves no valid runner path, the model keeps its old type. The
            // refresh below then turns the toggles back to that type.
            if (servletRunnerPath != null && Native.pathExists(servletRunnerPath)) {
                tmpModel.setServlet();
            }
        } else {
            tmpModel.setApplication();
        }

        refreshUIFromValues(tmpModel);
    }

    /**
     * Commits the program field to the model entry that matches the selected type toggle: applet
     * path, servlet class, or application class for both the application and remote toggles. A
     * leading tilde is expanded and written back into the field.
     */
    public void programChanged() {
        String aPath;

        aPath = OptItUtil.stringByExtandingTilde(programField.stringValue());
        if (!aPath.equals(programField.stringValue())) {
            programField.setStringValue(aPath);
        }

        if (appletToggle.state()) {
            checkAppletName(aPath);
            tmpModel.setAppletPath(aPath);
        } else if (servletToggle.state()) {
            tmpModel.setServletClass(aPath);
        } else {
            // checkProgramName acts only on paths ending in .class or .jar. For other text, such
            // as a dotted class name, it returns false and the text is stored as typed.
            checkProgramName(aPath);
            tmpModel.setApplicationClass(aPath);
        }
    }

    /**
     * Commits the working-directory field, warns once per distinct path when the path does not
     * exist or is not a directory, and stores the path for the selected type.
     */
    public void cwdChanged() {
        String aPath;
        Bitmap bitmap;

        aPath = OptItUtil.stringByExtandingTilde(cwdField.stringValue());
        if (!aPath.equals(cwdField.stringValue())) {
            cwdField.setStringValue(aPath);
        }

        if (lastCWDChecked == null || !lastCWDChecked.equals(aPath)) {
            // An empty or blank path is never warned about. A path that does not exist gets only
            // the first warning and is not also tested as a directory.
            if (!aPath.trim().equals("") && !Native.pathExists(aPath)) {
                bitmap = Bitmap.bitmapNamed("netscape/application/alertWarning.gif", true, true);
                ((OptIt)Application.application()).runAlert(bitmap,
                        "Warning",
                        "The directory "+aPath+"\ndoes not exist.", "OK", null, null);
            } else if (!aPath.trim().equals("") && !Native.pathIsDirectory(aPath)) {
                bitmap = Bitmap.bitmapNamed("netscape/application/alertWarning.gif", true, true);
                ((OptIt)Application.application()).runAlert(bitmap,
                        "Warning",
                        "The path "+aPath+"\nis not a directory.", "OK", null, null);
            }
            // The path is recorded even after a warning. For example, committing "/tmp/x" twice
            // shows the alert only the first time.
            lastCWDChecked = aPath;
        }

        // The application setter is used for both the application and remote-attach toggles.
        if (appletToggle.state()) {
            tmpModel.setAppletWD(aPath);
        } else if (servletToggle.state()) {
            tmpModel.setServletWD(aPath);
        } else {
            tmpModel.setApplicationWD(aPath);
        }
    }

    /**
     * The choice of chooser depends on the model type, not on the toggles. An applet opens an HTML
     * chooser, and every other type, remote included, opens the class and jar chooser.
     */
    public void browseProgram() {
        if (tmpModel.isApplet()) {
            browseForHTMLFile();
        } else {
            browseForClassFile();
        }
    }

    /**
     * Lets the user pick a class or jar file, starting in the last accepted directory or else the
     * user's home. An accepted pick is passed through checkProgramName and then programChanged.
     */
    void browseForClassFile() {
        FileChooser chooser;
        String aWorkingDir, aDirectory, aFileType;

        chooser = new FileChooser(window.rootView(), "Choose application main class file or choose Jar file", 0);
        // If the home property is missing, an empty directory string is used instead of null.
        aWorkingDir = System.getProperties().getProperty("user.home");
        if (aWorkingDir == null)
            aWorkingDir = "";
        if (lastClassBrowserDirectory != null) {
            aDirectory = lastClassBrowserDirectory;
        } else {
            aDirectory = aWorkingDir;
        }
        // The filter pattern is passed as the initial file name, which restricts the listing to
        // class and jar files.
        aFileType = "*.class;*.jar";
        chooser.setDirectory(aDirectory);
        chooser.setFile(aFileType);
        chooser.showModally();
        // A null file means the chooser was dismissed without a selection, so nothing changes.
        if (chooser.file() == null) {
            return;
        }

        // The full path is built by joining the chooser's directory and file strings. After a
        // successful check, programChanged commits the field as rewritten by checkProgramName.
        if (checkProgramName(chooser.directory()+chooser.file())) {
            programChanged();
        }
    }

    // returns true if the program field was updated from the given path
    boolean checkProgramName(String aPath) {
        // For a .class file that exists, this rewrites the program field to the fully qualified
        // class name, adds the file's class path root to the front of the class path and uses that
        // root as the working directory. For a .jar file, the jar path itself is used. Anything
        // else, or a path that does not exist, returns false without side effects.
        String aClassName, aPathDir;
        String uPath = aPath.toUpperCase();

        String jarSuffix = ".JAR";
        String classSuffix = ".CLASS";
        
        // The suffix test ignores case, so "Main.CLASS" and "app.Jar" both pass.
        if (!(uPath.endsWith(classSuffix) || uPath.endsWith(jarSuffix))) {
            return false;
        }

        if (Native.pathExists(aPath)) {
            aClassName = OptItUtil.lastPathComponent(aPath);
            // we take this as a default dir to show next time the chooser is launched
            aPathDir = OptItUtil.stringByRemovingLastPathComponent(aPath);
            lastClassBrowserDirectory = aPathDir;

            try {
                // Any name that does not end in ".JAR", ignoring case, takes the class-file
                // branch. For example, "Main.class" goes here and "app.jar" goes to the else
                // branch.
                if (aClassName.length() <= 4 ||
                        aClassName.indexOf('.') == -1 ||
                        !aClassName.toUpperCase().endsWith(".JAR")) { 
                    // fullClassName reads the file to find the qualified name. If that read fails,
                    // the IOException skips all the updates below and shows an alert.
                    programField.setStringValue(ClassName.fullClassName(aPath));
                    // insert a new class path only if it is not already present
                    String newDir = OptItUtil.pathDirectoryForJavaFile(aPath);
                    if(tmpModel.classpath().indexOf(newDir) == -1)
                        tmpModel.classpath().insertElementAt(newDir, 0);
                    classpathListDisplay.dataChanged();

                    // The working directory is set to the same root, and cwdChanged validates it
                    // and stores it in the model.
                    cwdField.setStringValue(newDir);
                    cwdChanged();
                } else {
                    // For a jar, the field keeps the jar path, the jar itself goes at the front of
                    // the class path and the jar's directory becomes the working directory.
                    programField.setStringValue(aPath);
                    if(tmpModel.classpath().indexOf(aPath) == -1)
                        tmpModel.classpath().insertElementAt(aPath, 0);
                    classpathListDisplay.dataChanged();                    

                    cwdField.setStringValue(aPathDir);
                    cwdChanged();
                }
                return true;
            } catch (IOException ex) {
                Bitmap bitmap = Bitmap.bitmapNamed("netscape/application/alertWarning.gif", true, true);
                ((OptIt)Application.application()).runAlert(bitmap,
                        "Warning",
                        "The file "+aPath+"\ncould not be read.", "OK", null, null);
            }
        }
        return false;
    }

    /**
     * Accepts any non-empty path or URL without checking the file. It writes the path into the
     * program field and uses everything before the last path component as the working directory,
     * which cwdChanged then validates.
     */
    boolean checkAppletName(String aPath) {
        String aPathDir;

        if (aPath == null || aPath.length()<=0)
            return false;

        programField.setStringValue(aPath);
        aPathDir = OptItUtil.stringByRemovingLastPathComponent(aPath);
        cwdField.setStringValue(aPathDir);
        cwdChanged();
        return true;
    }

    /**
     * Lets the user pick an applet HTML file. The chooser opens in the directory of the path
     * already in the program field, with that file preselected, and otherwise in the user's home
     * filtered to HTML files.
     */
    void browseForHTMLFile() {
        FileChooser chooser;
        int i;
        String aWorkingDir, aDirectory, aFileType;

        chooser = new FileChooser(window.rootView(), "Choose applet HTML file", 0);
        aWorkingDir = System.getProperties().getProperty("user.home");
        if (aWorkingDir == null)
            aWorkingDir = "";

        aFileType = programField.stringValue();
        // The split uses the platform separator. For example, "/web/a/index.html" on a platform
        // whose separator is '/' gives directory "/web/a" and file "index.html". A field with no
        // separator falls back to the home directory and "*.html".
        if (aFileType != null && aFileType.length()>0 &&
            (i = aFileType.lastIndexOf(File.separator))!=-1) {
            aDirectory = aFileType.substring(0, i);
            aFileType = aFileType.substring(i+1);
        } else {
            aDirectory = aWorkingDir;
            aFileType = "*.html";
        }
        chooser.setDirectory(aDirectory);
        chooser.setFile(aFileType);
        chooser.showModally();
        if (chooser.file() == null) {
            return;
        }

        // checkAppletName fills the program and working-directory fields, and programChanged then
        // commits the chosen path to the model as the applet path.
        if (checkAppletName(chooser.directory()+chooser.file())) {
            programChanged();
        }
    }

    /**
     * Focuses the working-directory field with its text selected. If the window is hidden, the
     * request is deferred until windowDidShow.
     */
    public void selectWorkingDirectoryText() {
        if (window.isVisible()) {
            cwdField.selectText();
            cwdField.setFocusedView();
        } else {
            shouldSelectWorkingDirectory = true;
        }
    }

    /**
     * Reuses one shared directory chooser, so its root view and title are set again on every call
     * before it is seeded with the current field value.
     */
    public void browseCWD() {
        DirectoryChooser chooser;

        chooser = DirectoryChooser.sharedInstance();
        chooser.setRootView(window.rootView());
        chooser.setTitle("Choose working directory");
        chooser.setSelectedDirectory(cwdField.stringValue());
        if (chooser.show()) {
            cwdField.setStringValue(chooser.selectedDirectory());
            cwdChanged();
        }
    }

    /**
     * Copies every option checkbox and option field into the model. It warns once when the audit
     * option is newly switched on and checks the extra Java parameters only when their text
     * changed.
     */
    public void optionsChanged() {
        boolean extraJavaParametersChanged = false;
        
        tmpModel.setShouldDisableMemoryProfiler(disableMemoryProfilerButton.state());
        tmpModel.setShouldDisableVMExit(vmCannotExitButton.state());
        tmpModel.setPausesAfterLaunch(pauseAfterLaunchButton.state());
        tmpModel.setShouldUseConsole(openConsoleButton.state());
        tmpModel.setAutoStartCPUProfiler(autoStartCPUProfilerButton.state());
        
        // A null stored value counts as a change, so the first commit always runs the parameter
        // check.
        if(tmpModel.extraJavaParameters() != null)
            extraJavaParametersChanged = !tmpModel.extraJavaParameters().equals(extraJavaParameterField.stringValue());
        else
            extraJavaParametersChanged = true;
        tmpModel.setExtraJavaParameters(extraJavaParameterField.stringValue());
            
        tmpModel.setPortNumber(portNumberField.intValue());

        // The program-parameter field is stored as program arguments for applications and as
        // servlet parameters for servlets. For applets and remote attach it is not stored.
        if (applicationToggle.state()) {
            tmpModel.setExtraProgramParameters(extraProgramParameterField.stringValue());
        } else if (servletToggle.state()) {
            tmpModel.setServletParameters(extraProgramParameterField.stringValue());
        }
        
        // The alert appears only when the option goes from off to on, not each time the options
        // are committed while it is already on.
        if(!tmpModel.shouldEnableAuditAPI() && enableAuditAPIButton.state()) {
            Bitmap bitmap = Bitmap.bitmapNamed("netscape/application/alertWarning.gif", true, true);
            ((OptIt)Application.application()).runAlert(bitmap,
                    "Warning",
                    "Selecting this option will cause OptimizeIt memory and CPU profilers\n"+
                    "to be disabled by default. Invoke OptimizeIt audit system API from your\n"+
                    "code to enable profiling where it is required.", "OK", null, null);
        }

        tmpModel.setShouldEnableAuditAPI(enableAuditAPIButton.state());
        
        // The check runs only when the text changed, so committing other options does not repeat
        // its alerts.
        if(extraJavaParametersChanged)
            checkExtraJavaParameters(tmpModel.extraJavaParameters());
    }
    
    /**
     * Looks for option names as substrings, ignoring case, in two groups: options that affect how
     * the VM is started and class path options. Each group shows one alert listing its matches,
     * worded in the singular when there is one match and in the plural otherwise.
     */
    void checkExtraJavaParameters(String s)
    {
        String potentiallyCriticalJavaVMParameters[] = {
                "-JAR",
                "-CLASSIC",
                "-HOTSPOT",
                };

        int numberMatched = 0;
        StringBuffer matched = new StringBuffer();

        if(s == null)
            return;
        
        // Both lists are upper case, so matching ignores case. Matching is by substring, so any
        // text containing "-jar" counts as a match.
        s = s.toUpperCase();
        for(int i=0; i<potentiallyCriticalJavaVMParameters.length; i++)
            if(s.indexOf(potentiallyCriticalJavaVMParameters[i]) != -1)
            {
                // The matches are collected in lower case, each followed by a space, to be quoted
                // in the alert text.
                matched.append(potentiallyCriticalJavaVMParameters[i].toLowerCase());
                matched.append(" ");
                numberMatched ++;
            }

        if(numberMatched > 0)
        {
            Bitmap bitmap;

            if(numberMatched == 1)
            {
                bitmap = Bitmap.bitmapNamed("netscape/application/alertWarning.gif", true, true);
                ((OptIt)Application.application()).runAlert(bitmap,
                        "Warning",
                        "The Extra Java parameter field contains a parameter that is used by \n"+
                        "OptimizeIt to start the virtual machine and may cause the startup to fail.\n\n"+
                        "The following parameter is causing this warning: "+matched.toString(), "OK", null, null);
            } else {
                bitmap = Bitmap.bitmapNamed("netscape/application/alertWarning.gif", true, true);
                ((OptIt)Application.application()).runAlert(bitmap,
                        "Warning",
                        "The Extra Java parameter field contains some parameters that are used by \n"+
                        "OptimizeIt to start the virtual machine and may cause the startup to fail.\n\n"+
                        "The following parameters are causing this warning: "+matched.toString(), "OK", null, null);
            }
        }
        
        // The counter and buffer are reset so the class path group reports only its own matches.
        numberMatched = 0;
        matched = new StringBuffer();
        
        String classpathRelatedParameters[] = {
                "-CLASSPATH",
                "-CP"
        };
        
        // For example, "-Xmx64m -cp lib" becomes "-XMX64M -CP LIB", which matches only "-CP", so
        // the singular alert names "-cp".
        for(int i=0; i<classpathRelatedParameters.length; i++)
            if(s.indexOf(classpathRelatedParameters[i]) != -1)
            {
                matched.append(classpathRelatedParameters[i].toLowerCase());
                matched.append(" ");
                numberMatched ++;
            }
        
        if(numberMatched > 0) {
            Bitmap bitmap;

            if(numberMatched == 1) {
                bitmap = Bitmap.bitmapNamed("netscape/application/alertWarning.gif", true, true);
                ((OptIt)Application.application()).runAlert(bitmap,
                        "Warning",
                        "You should not use the parameter "+matched.toString()+" in the Extra Java Parameter.\n"+
                        "Please consider using the class path section of the settings editor\n"+
                        "in order to set the class path of the profiled application.", "OK", null, null);
            } else {
                bitmap = Bitmap.bitmapNamed("netscape/application/alertWarning.gif", true, true);
                ((OptIt)Application.application()).runAlert(bitmap,
                        "Warning",
                        "You should not use the parameters "+matched.toString()+" in the Extra Java parameter field.\n"+
                        " Please consider using the class path section of the settings editor in order to set the class path of the profiled application>", "OK", null, null);
            }
        }
    }

    /**
     * Forces the focused text field, if there is one, to finish editing. Its pending text then
     * reaches the model through the field's command before the caller reads tmpModel.
     */
    void commitEditing() {
        if (window.rootView().focusedView() instanceof TextField)
            ((TextField)window.rootView().focusedView()).completeEditing();
    }

    /**
     * Applies a dirty working model to the application settings and closes the window. showResult
     * stays true, so show() reports the editor as accepted.
     */
    public void ok() {
        commitEditing();
        window.hide();
        // An unchanged model is not copied, which leaves the application settings untouched.
        if (tmpModel.isDirty()) {
            ((OptIt) Application.application()).settings().resetWithSettings(tmpModel);
        }
    }

    /**
     * Saves any edits and then starts the configured program, or attaches to it. If a profiled VM
     * is running or paused, the user is asked first, and on confirmation that VM is quit and the
     * start waits until the application is idle.
     */
    public void startNow() {
        Bitmap bitmap;
        OptIt thisApp;
        VMProcess process;

        thisApp = (OptIt)Application.application();
        process = thisApp.VMProcess();

        commitEditing();

        // The settings are saved before the start is requested, so the new process uses the edited
        // values.
        if (tmpModel.isDirty()) {
            ((OptIt) Application.application()).settings().resetWithSettings(tmpModel);
        }

        if ( process.status()==VMProcess.STATUS_RUNNING || process.status()==VMProcess.STATUS_PAUSED) {
            bitmap = Bitmap.bitmapNamed("netscape/application/alertWarning.gif", true, true);
            // The old process is replaced only when runAlert returns 1. Any other answer leaves
            // the running VM alone, although the window still closes below.
            if (((OptIt)Application.application()).runAlert(bitmap,
                    "Start program",
                    "A program is already running. Starting a new debugged program now will exit the debugged virtual machine.\n"+
                    "Any information currently edited in the debugged program will be lost.\n"+
                    "Would you like to start the debugged program anyway?", "Yes", "No", null) == 1) {
                    process.quit();
                    thisApp.startProcessWhenCurrentProgramIdle();
            }
        } else {
            // When nothing is running, the start is queued to run later instead of being performed
            // inside this command.
            thisApp.performCommandLater(thisApp, "startProcess", null, false);
        }
        window.hide();
    }

    /**
     * Throws away the edits by reloading the working model from the application settings and
     * refreshing the widgets. It then sets showResult to false so show() reports cancellation.
     */
    public void cancel() {
        tmpModel.resetWithSettings(((OptIt) Application.application()).settings());
        tmpModel.clearDirty();
        refreshUIFromValues(tmpModel);

        showResult = false;
        window.hide();
    }

    /**
     * Replaces the working model with default settings and returns to the Startup tab. The
     * application settings change only if ok() or startNow() later sees a dirty model.
     */
    public void reset() {
        tmpModel = new SettingsModel();
        refreshUIFromValues(tmpModel);
        tabView.setSelectedTab(0);
    }

    /**
     * The class path is joined with the platform path separator for the chooser and split again on
     * that separator when the user confirms. For example, entries "a" and "b" on a platform that
     * uses ':' become "a:b".
     */
    public void editClasspath()
    {
        ClassPathChooser cpChooser = ClassPathChooser.sharedInstance();
        cpChooser.setTitle("Change class path");
        cpChooser.setClassPath(OptItUtil.componentsUnionBy(tmpModel.classpath(), File.pathSeparatorChar));
        cpChooser.setRootView(window.rootView());
        if(cpChooser.show()) {
            String s = cpChooser.classPath();
            tmpModel.setClasspath(OptItUtil.componentsSeparatedBy(s, File.pathSeparatorChar));
            classpathListDisplay.dataChanged();                    
        }
    }
    
    /**
     * Both source path lists show the same sourcepath vector, so both are refreshed after a
     * confirmed edit.
     */
    public void editSourcepath()
    {
        SourcePathChooser spChooser = SourcePathChooser.sharedInstance();
        spChooser.setTitle("Change source path");
        spChooser.setSourcePath(OptItUtil.componentsUnionBy(tmpModel.sourcepath(), File.pathSeparatorChar));
        spChooser.setRootView(window.rootView());
        if(spChooser.show()) {
            String s = spChooser.sourcePath();
            tmpModel.setSourcepath(OptItUtil.componentsSeparatedBy(s, File.pathSeparatorChar));
            sourcepathListDisplay.dataChanged();
            remoteSourcepathListDisplay.dataChanged();
        }
    }

    /**
     * Puts the local-launch panel into mainContainer for applet, application or servlet models and
     * the remote-attach panel for every other model. It also renames the start button to match.
     */
    void validateMainView(SettingsModel aCompModel) {
        if (aCompModel.isApplet() ||
            aCompModel.isApplication() ||
            aCompModel.isServlet()) {

            // The swap happens only when the local panel is not already shown, which avoids adding
            // it a second time.
            if (applicationSettings.superview() == null) {
                if (remoteApplicationSettings.superview() != null) {
                    remoteApplicationSettings.removeFromSuperview();
                } 
                mainContainer.addSubview(applicationSettings);
                mainContainer.setDirty(true);
                startNowButton.setTitle("Start now");
            }
        } else {
            if (remoteApplicationSettings.superview() == null &&
                applicationSettings.superview() != null) {
                applicationSettings.removeFromSuperview();
            }
            mainContainer.addSubview(remoteApplicationSettings);
            mainContainer.setDirty(true);
            startNowButton.setTitle("Attach now");
        }        
    }

    /**
     * Pushes every model value into the widgets for the model's type and passes the same model to
     * the filter and VM tabs. Every handler that changes the type or the lists calls it to keep
     * the screen in step with tmpModel.
     */
    public void refreshUIFromValues(SettingsModel aCompModel) {
        validateMainView(aCompModel);

        // A model that is none of the three local types is treated as remote attach. Only the
        // host, port and source path are shown, and the Virtual Machines tab (index 2) is
        // disabled.
        if (!aCompModel.isApplet() && !aCompModel.isServlet() &&
            !aCompModel.isApplication()) {
            remoteApplicationToggle.setState(true);
            remoteAppHostname.setStringValue(aCompModel.hostname());
            remoteAppPortNumber.setIntValue(aCompModel.portNumber());
            remoteSourcepathListDisplay.dataChanged();
            tabView.enableTabAtIndex(2, false);
        } else {
            if (aCompModel.isApplet()) {
                programTitle.setStringValue("Applet HTML file or URL:");
                cwdTitle.setStringValue("Applet working directory:");
                programField.setStringValue(aCompModel.program());
                // Each branch turns on the matching toggle, bringing the type buttons in line with
                // the model type, including after typeChanged has kept the old type.
                if (!appletToggle.state()) {
                    appletToggle.setState(true);
                }
                // Applets take no program parameters, so the field is disabled. Its old text and
                // title are left as they were.
                extraProgramParameterField.setEnabled(false);
                cwdField.setStringValue(aCompModel.workingDirectory());
            } else if (aCompModel.isApplication()) {
                programTitle.setStringValue("Program main class or Jar file:");
                programField.setStringValue(aCompModel.program());
                cwdTitle.setStringValue("Program working directory:");
                if (!applicationToggle.state()) {
                    applicationToggle.setState(true);
                }
                extraProgramParameterField.setEnabled(true);
                extraProgramParameterTitle.setStringValue("Extra program parameters:");
                extraProgramParameterField.setStringValue(aCompModel.extraProgramParameters());                
                cwdField.setStringValue(aCompModel.workingDirectory());
            } else if (aCompModel.isServlet()) {
                programTitle.setStringValue("Servlet main class:");
                programField.setStringValue(aCompModel.program());
                cwdTitle.setStringValue("ServletRunner working directory:");
                if (!servletToggle.state()) {
                    servletToggle.setState(true);
                }
                extraProgramParameterField.setEnabled(true);
                extraProgramParameterTitle.setStringValue("Servlet parameters:");
                extraProgramParameterField.setStringValue(aCompModel.servletParameters());
                cwdField.setStringValue(aCompModel.workingDirectory());
            }

            pauseAfterLaunchButton.setState(aCompModel.shouldPauseAfterLaunch());
            disableMemoryProfilerButton.setState(aCompModel.shouldDisableMemoryProfiler());
            vmCannotExitButton.setState(aCompModel.shouldDisableVMExit());
            openConsoleButton.setState(aCompModel.shouldUseConsole());
            enableAuditAPIButton.setState(aCompModel.shouldEnableAuditAPI());
            autoStartCPUProfilerButton.setState(aCompModel.shouldAutoStartCPUProfiler());
            extraJavaParameterField.setStringValue(aCompModel.extraJavaParameters());
            portNumberField.setIntValue(aCompModel.portNumber());
            classpathListDisplay.dataChanged();
            sourcepathListDisplay.dataChanged();
            tabView.enableTabAtIndex(2, true);
        }
        // Both sub-views get this same model instance, so their edits also go into tmpModel.
        filterView.setModel(aCompModel);
        vmView.setModel(aCompModel);
    }

    public boolean windowWillShow(Window window) {
        return true;
    }

    /**
     * Each time the window is shown, it starts from a fresh copy of the application settings with
     * a clean dirty flag. Edits from a session that was hidden without ok() or startNow() are
     * therefore discarded.
     */
    public void windowDidShow(Window window) {
        if (tmpModel == null) {
            tmpModel = new SettingsModel();
        }
        tmpModel.resetWithSettings(((OptIt)Application.application()).settings());
        tmpModel.clearDirty();
        refreshUIFromValues(tmpModel);
        // Carries out a selection requested while the window was hidden, now that the field can
        // take focus.
        if (shouldSelectWorkingDirectory) {
            shouldSelectWorkingDirectory = false;
            selectWorkingDirectoryText();
        }
        // Cleared so the first working-directory commit in this session is always checked.
        lastCWDChecked = null;

        vmView.settingsEditorDidBecomeVisible();
        filterView.settingsEditorDidBecomeVisible();
    }

    public boolean windowWillHide(Window window) { return true; }

    public void windowDidHide(Window window) {  }

    public void windowDidBecomeMain(Window window) { }

    public void windowDidResignMain(Window window) { }

    public void windowWillSizeBy(Window window, Size size) { }

    /**
     * Supplies the row count for the three lists. The class path list counts the class path, and
     * any other list counts the source path. It returns 0 before a model exists or when the vector
     * is null.
     */
    public int stringCount(ListDisplay listDisplay) {
        Vector theArray = null;

        if (tmpModel == null) 
            return 0;
        if (listDisplay == classpathListDisplay) {
            theArray = tmpModel.classpath();
        } else {
            theArray = tmpModel.sourcepath();
        }
        if (theArray != null)
            return theArray.count();
        else 
            return 0;
    }

    /**
     * Supplies the row text by the same rule as stringCount. The index is used directly, so it
     * must be within the count that stringCount reported.
     */
    public String stringAtIndex(ListDisplay listDisplay, int index) {
        Vector theArray = null;

        if (listDisplay == classpathListDisplay) {
            theArray = tmpModel.classpath();
        } else {
            theArray = tmpModel.sourcepath();
        }
        if (theArray != null)
            return (String)theArray.elementAt(index);
        else
            return null;
    }

    public void textEditingDidBegin(TextView textView) { }

    public void textEditingDidEnd(TextView textView) { }

    public void textWillChange(TextView textView, Range range) { }

    public void textDidChange(TextView textView, Range range) { }

    public void attributesWillChange(TextView textView, Range range) { }

    public void attributesDidChange(TextView textView, Range range) { }

    public void selectionDidChange(TextView textView) { }

    /**
     * Opens a link from the help text. Links that start with '/' are made absolute under the
     * installation directory and have their slashes converted where the platform separator is a
     * backslash. For example, "/Tutorial/index.html" is appended to that directory.
     */
    public void linkWasSelected(TextView textView, Range range, String reason) {
        if (reason.length() > 0 && reason.charAt(0) == '/') {
            reason = ((OptIt)Application.application()).optimizeItDirectory() + reason;
            if (File.separatorChar == '\\') {
                reason = reason.replace('/', '\\');
            }
        }
        System.out.println("Should open " + reason);
        // The document is opened only when a native implementation exists. Otherwise the link is
        // only printed.
        if (Native.hasNativeImplementation) {
            Native.openDocument0(reason);
        }
    }

}
