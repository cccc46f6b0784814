/*
 * Root content view that passes each resize on to its SourceWindow's layout.
 */
package intuitive.optit;

import netscape.application.View;

class SourceWindowView extends View
{
    SourceWindow sw;

    public SourceWindowView(SourceWindow sourceWindow)
    {
        sw = sourceWindow;
    }

    public void didSizeBy(int i, int j) {
        sw.layout();
    }
}
