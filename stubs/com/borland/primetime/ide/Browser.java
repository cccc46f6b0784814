// Stand-in for JBuilder 3.5's OpenTools API, plain: com.borland.primetime.ide.Browser, the IDE's window
// with its project, selected node, status line and messages, and the Tools menu.
package com.borland.primetime.ide;

import com.borland.jbuilder.JBuilderMenu;
import com.borland.primetime.node.Node;
import com.borland.primetime.node.Project;

import javax.swing.JFrame;
import javax.swing.JMenuBar;

public class Browser extends JFrame {
    static Browser active;
    Project project;
    Node activeNode;
    StatusView statusView = new StatusView();
    MessageView messageView = new MessageView();

    public Browser(String title, Project project) {
        super(title);
        this.project = project;
        active = this;
    }

    public static Browser getActiveBrowser() {
        return active;
    }

    public StatusView getStatusView() {
        return statusView;
    }

    public MessageView getMessageView() {
        return messageView;
    }

    public Project getActiveProject() {
        return project;
    }

    public Node getActiveNode() {
        return activeNode;
    }

    /** Host: the user selects a node. */
    public void setActiveNode(Node node) {
        activeNode = node;
    }

    public void waitMessage(String title, String text) {
        statusView.setHintText(text, false);
    }

    public void clearWaitMessages() {
        statusView.setHintText("", false);
    }

    /** Host: the menu bar, with the Tools menu as the OpenTools left it. */
    public void showMenus() {
        JMenuBar bar = new JMenuBar();
        bar.add(JBuilderMenu.GROUP_Tools.menu());
        setJMenuBar(bar);
    }
}
