/*
 * A PCGraph subclass that adds nothing, passing pcSize straight to the PCGraph constructor.
 */
package intuitive.audit;

import intuitive.msg.PCGraph;

public class PCGraphProxy extends PCGraph {

    public PCGraphProxy(int pcSize) {
        super(pcSize);
    }
}
