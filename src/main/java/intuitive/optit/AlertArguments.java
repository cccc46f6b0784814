/*
 * Carries an optional image, a title, a message and three alternative labels for an alert; the
 * five-argument constructor leaves the image null.
 */
package intuitive.optit;

import netscape.application.Image;

public class AlertArguments {

Image image;
String title;
String message;
String alt1;
String alt2;
String alt3;

public AlertArguments(Image i, String t, String m, String a1, String a2, String a3) {
	super();
	image = i;
	title = t;
	message = m;
	alt1 = a1;
	alt2 = a2;
	alt3 = a3;
}

public AlertArguments(String t, String m, String a1, String a2, String a3) {
	super();
	image = null;
	title = t;
	message = m;
	alt1 = a1;
	alt2 = a2;
	alt3 = a3;
}


}
