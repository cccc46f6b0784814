/*
 * Builds the about dialog: a modal window whose content is loaded from the "Info" interface plan,
 * with placeholder views swapped for link views and text fields filled with edition, build,
 * license and user details. Which texts appear depends on checks against Native and on the
 * application's expiration state. An expired demo gets a red notice, a "Quit" close button and the
 * new-key button. askForNewKey, reached through the "newKey" command, runs the key dialog and
 * restores the normal state if the demo is no longer expired.
 */
package intuitive.optit;

import java.io.IOException;

import netscape.application.Application;
import netscape.application.Button;
import netscape.application.Color;
import netscape.application.ContainerView;
import netscape.application.ExternalWindow;
import netscape.application.InternalWindow;
import netscape.application.Size;
import netscape.application.Target;
import netscape.application.TextField;
import netscape.application.View;
import netscape.application.Window;
import netscape.constructor.Plan;

public class Info implements Target {

    Window window;
    View content;
    TextField releaseName;
    TextField copyright;
    TextField versionInfo;
    TextField userInfo;
    ContainerView imageContainer;
    Button closeButton;
    Button newKeyButton;

    public Info() {
        this.window = OptIt.createModalWindow();
        // The edition title follows the same Native check that selects the release name in
        // setupUI.
        if (Native.hasNativeImplementation && !Native.isStandardVersion0()) {
            this.window.setTitle("About OptimizeIt 4.02 Professional");
        } else {
            this.window.setTitle("About OptimizeIt 4.02 Standard Edition");
        }
        this.window.setResizable(false);
        // Sizes the window for 445 by 240 pixels of content before centering it.
        Size size = this.window.windowSizeForContentSize(445, 240);
        this.window.setBounds(0, 0, size.width, size.height);
        this.window.center();
        this.setupUI();
    }

    public void setupUI() {
        OptIt application = (OptIt)Application.application();
        Plan plan = null;
        View contentView = null;
        HTMLLink mailView = null;
        HTMLLink mailto = null;
        // Internal windows supply a content view, and external ones supply their root view, which
        // is also buffered.
        if (this.window instanceof InternalWindow) {
            contentView = ((InternalWindow)this.window).contentView();
        } else {
            contentView = ((ExternalWindow)this.window).rootView();
            contentView.setBuffered(true);
        }
        contentView.localBounds();
        contentView.setAutoResizeSubviews(false);
        try {
            // Components are looked up by their names in the plan, so those names must match it.
            // If loading throws IOException, the rest of this block is skipped.
            plan = application.loadInterface("Info", this);
            plan.unarchiveObjects(this);
            this.content = plan.viewWithContents();
            this.content.setAutoResizeSubviews(false);
            this.content.moveTo(0, 0);
            contentView.addSubview(this.content);
            this.releaseName = (TextField)plan.componentNamed("releaseName");
            this.copyright = (TextField)plan.componentNamed("copyright");
            this.versionInfo = (TextField)plan.componentNamed("versionInfo");
            this.imageContainer = (ContainerView)plan.componentNamed("imageContainer");
            this.closeButton = (Button)plan.componentNamed("closeButton");
            this.newKeyButton = (Button)plan.componentNamed("newKeyButton");
            this.userInfo = (TextField)plan.componentNamed("userInfo");
            View websiteView = (View)plan.componentNamed("website");
            View optitView = (View)plan.componentNamed("optit");
            View supportView = (View)plan.componentNamed("support");
            View bugsView = (View)plan.componentNamed("bugs");
            View suggestionsView = (View)plan.componentNamed("suggestions");

            /*
             * Replace the placeholder views with links
             */
            // Link 1: to web site
            mailView = new HTMLLink("http://www.vendor.example",
                                    "http://www.vendor.example");
            // Each link takes the placeholder's frame within the same superview, and then the
            // placeholder is removed. The mail links are shrunk to their minimum size, while the
            // web link keeps the placeholder's size.
            mailView.setBounds(websiteView.x(), websiteView.y(),
                               websiteView.width(), websiteView.height());
            websiteView.superview().addSubview(mailView);
            websiteView.removeFromSuperview();
            // Link 2: Mail for information
            mailto = new HTMLLink("info@vendor.example",
                                  "mailto:info@vendor.example?Subject=OptimizeIt 4.02 Informations");
            mailto.setBounds(optitView.x(), optitView.y(), optitView.width(),
                             optitView.height());
            optitView.superview().addSubview(mailto);
            optitView.removeFromSuperview();
            mailto.sizeToMinSize();
            // Link 3: Mail to support
            mailto = new HTMLLink("support@vendor.example",
                                  "mailto:support@vendor.example?Subject=OptimizeIt 4.02 Questions");
            mailto.setBounds(supportView.x(), supportView.y(), supportView.width(),
                             supportView.height());
            supportView.superview().addSubview(mailto);
            supportView.removeFromSuperview();
            mailto.sizeToMinSize();
            // Link 4: Mail suggestions
            mailto = new HTMLLink("suggestions@vendor.example",
                                  "mailto:suggestions@vendor.example?Subject=OptimizeIt 4.02 Suggestions");
            mailto.setBounds(suggestionsView.x(), suggestionsView.y(),
                              suggestionsView.width(), suggestionsView.height());
            suggestionsView.superview().addSubview(mailto);
            suggestionsView.removeFromSuperview();
            mailto.sizeToMinSize();
            // Link 5: Mail bugs
            mailto = new HTMLLink("bugs@vendor.example",
                                  "mailto:bugs@vendor.example?Subject=OptimizeIt 4.02 Bugs");
            mailto.setBounds(bugsView.x(), bugsView.y(), bugsView.width(), bugsView.height());
            bugsView.superview().addSubview(mailto);
            bugsView.removeFromSuperview();
            mailto.sizeToMinSize();

            // The new-key button starts detached and is added back further down only for an
            // expired demo.
            this.newKeyButton.removeFromSuperview();
        } catch (IOException e) {}
        this.imageContainer.setImage(OptIt.loadBitmap("info"));
        if (Native.hasNativeImplementation && !Native.isStandardVersion0()) {
            this.releaseName.setStringValue("OptimizeIt 4.02 Professional\n(build "+
                                             application.buildVersion()+")");
        } else {
            this.releaseName.setStringValue("OptimizeIt 4.02 Standard Edition\n(build "+
                                             application.buildVersion()+")");
        }
        this.copyright.setStringValue("Copyright (c) 1997, 1998, 1999, 2000\n"+
                                      "Example Vendor Inc");
        // The license number is shown only for a native build that is neither demo kind; otherwise
        // the demo branches report the expiry.
        if (Native.hasNativeImplementation && !Native.isDemoVersion0() && !Native.isDemoCDVersion0()) {
            this.versionInfo.setStringValue("License number: "+
                                             application.licenseNumber());
        } else if (application.versionExpired()) {
            this.versionInfo.setStringValue("This demo version has expired.\n"+
                                            "Contact Example Vendor if you need "+
                                            "more time.");
            // This red is replaced in askForNewKey once a new key lifts the expiry.
            this.versionInfo.setTextColor(Color.red);
            this.closeButton.setTitle("Quit");
            this.content.addSubview(this.newKeyButton);
        } else {
            int numDays = ((OptIt)Application.application()).countDaysBeforeExpiration();
            // Uses the singular wording for any count of 1 or less, so 0 reads "0 day".
            if (numDays > 1) {
                this.versionInfo.setStringValue("This demo version will expire in "+
                                                 numDays+" days.");
            } else {
                this.versionInfo.setStringValue("This demo version will expire in "+
                                                 numDays+" day.");
            }
        }
        this.userInfo.setStringValue("This product is licensed to "+
                                       application.userName()+", "+
                                       application.companyName());
    }

    public void show() {
        if (this.window.isVisible()) {
            this.window.hide();
        }
        this.window.show();
    }

    public void showModally() {
        if (this.window.isVisible()) {
            this.window.hide();
        }
        // Only internal windows are re-centered before running modally.
        if (this.window instanceof InternalWindow) {
            this.window.center();
        }
        this.window.showModally();
    }

    public void hide() {
        this.window.hide();
    }

    /**
     * Command names other than these two are ignored.
     */
    public void performCommand(String command, Object info) {
        if (command.equals("hide")) {
            this.hide();
        } else if (command.equals("newKey")) {
            this.askForNewKey();
        }
    }

    /**
     * The key dialog runs modally, so the check below sees the state after it closes. If the build
     * still counts as a demo and is no longer expired, the expired-state changes from setupUI are
     * undone: the "OK" close title, removal of the new-key button, a fresh day count, and
     * userInfo's text color in place of the red.
     */
    public void askForNewKey() {
        DemoKey dialog = new DemoKey();

        dialog.showModally();

        if ((!Native.hasNativeImplementation || Native.isDemoVersion0()     ||
            Native.isDemoCDVersion0())                                      &&
            !((OptIt)Application.application()).versionExpired()) {
            this.closeButton.setTitle("OK");
            this.newKeyButton.removeFromSuperview();
            int num;
            if ((num = ((OptIt)Application.application()).countDaysBeforeExpiration())
                                                            > 1) {
                this.versionInfo.setStringValue("This demo version will expire in "+
                                                 num+" days.");
            } else {
                this.versionInfo.setStringValue("This demo version will expire in "+
                                                 num+" day.");
            }
            this.versionInfo.setTextColor(this.userInfo.textColor());
        }
    }

}
