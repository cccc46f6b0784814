/*
 * A button that fires its command on press rather than on release. mouseDown sends the command as
 * soon as the press turns the state on, clears the state, and returns false so the mouse is not
 * tracked further. mouseUp runs with the target detached, so no second command goes out.
 */
package intuitive.optit;

import netscape.application.Button;
import netscape.application.MouseEvent;
import netscape.application.Target;

class ImmediateButton extends Button {

    public ImmediateButton(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    public boolean mouseDown(MouseEvent event) {
        boolean handledMouse = super.mouseDown(event);
        if (handledMouse && state()) {
            sendCommand();
            setState(false);
            return false;
        } else {
            return handledMouse;
        }
    }

    public void mouseUp(MouseEvent event) {
        // Detach the target so mouse up sends no command
        Target target = target();
        setTarget(null);
        super.mouseUp(event);
        setTarget(target);
    }

}
