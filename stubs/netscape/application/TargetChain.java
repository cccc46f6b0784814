// Stand-in for Netscape IFC's netscape.application.TargetChain, written on java.awt.
package netscape.application;

import java.util.ArrayList;

import netscape.util.Vector;

/**
 * A list of targets ending with the application. A command goes to the first target that can
 * perform it: an ExtendedTarget says so with canPerformCommand, any other target takes every
 * command.
 */
public class TargetChain implements ExtendedTarget {
    static final TargetChain applicationChain = new TargetChain();

    final ArrayList targets = new ArrayList();

    TargetChain() {
    }

    public static TargetChain applicationChain() {
        return applicationChain;
    }

    public synchronized void addTarget(Target target, boolean atHead) {
        if (target == null) {
            return;
        }
        removeTarget(target);
        if (atHead) {
            targets.add(0, target);
        } else {
            targets.add(target);
        }
    }

    public synchronized void removeTarget(Target target) {
        for (int i = 0; i < targets.size(); i++) {
            if (targets.get(i) == target) {
                targets.remove(i);
                return;
            }
        }
    }

    public boolean canPerformCommand(String command) {
        return targetForCommand(command) != null;
    }

    public void performCommand(String command, Object data) {
        Target target = targetForCommand(command);
        if (target != null) {
            target.performCommand(command, data);
        }
    }

    /**
     * The focused text view of the active window for the edit commands, else the first target of
     * the chain, then the application, that can perform the command.
     */
    Target targetForCommand(String command) {
        if (command.equals("cut") || command.equals("copy") || command.equals("paste")) {
            java.awt.Window active = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
            Vector rootViews = Application.application().rootViews();
            for (int i = 0; active != null && i < rootViews.count(); i++) {
                RootView rootView = (RootView)rootViews.elementAt(i);
                if (rootView.awtComponent() != null
                    && javax.swing.SwingUtilities.getWindowAncestor(rootView.awtComponent()) == active
                    && rootView.focusedView() instanceof TextView) {
                    return (Target)rootView.focusedView();
                }
            }
        }
        Object[] list;
        synchronized (this) {
            list = targets.toArray();
        }
        for (int i = 0; i < list.length; i++) {
            if (accepts(list[i], command)) {
                return (Target)list[i];
            }
        }
        Object app = Application.application();
        return accepts(app, command) ? (Target)app : null;
    }

    static boolean accepts(Object target, String command) {
        if (target instanceof ExtendedTarget) {
            return ((ExtendedTarget)target).canPerformCommand(command);
        }
        return target instanceof Target;
    }
}
