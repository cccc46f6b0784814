/*
 * Button that also carries a separate Rect, stored by setRect and returned by rect, apart from its
 * frame.
 */
package intuitive.optit;

import netscape.application.Button;
import netscape.application.Rect;

class ScrollButton extends Button {
    Rect rect;
    public ScrollButton(Rect frame) {
        super(frame.x, frame.y, frame.width, frame.height);
    }
    public void setRect(Rect rect) {
        this.rect = rect;
    }
    public Rect rect() {
        return rect;
    }
}
