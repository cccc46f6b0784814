/*
 * Embeds an 80 by 20 "Browse..." button in a TextView, sending the "browse" command to that view.
 * The button is added to the owner when the attachment becomes visible, follows bound changes, and
 * is removed when it becomes invisible.
 */
package intuitive.optit;

import netscape.application.Button;
import netscape.application.Rect;
import netscape.application.TextAttachment;
import netscape.application.TextView;

public class BrowseButton extends TextAttachment {

Button button;

public BrowseButton(TextView textView) {
	super();
	button = new Button(0,0,80,20);
	button.setTitle("Browse...");
	button.setTarget(textView);
	button.setCommand("browse");
	this.setWidth(80);
	this.setHeight(20);
	this.setOwner(textView);
}

public void willBecomeVisibleWithBounds(Rect r) {
	button.setBounds(r);
	owner().addSubview(button);
}
public void boundsDidChange(Rect r) {
	button.setBounds(r);
}
public void willBecomeInvisible() {
	button.removeFromSuperview();
}

}
