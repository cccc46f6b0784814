/*
 * Sends one Filter object to the other side under the literal key "fil". That key appears
 * separately in describeClassInfo, encode and decode, and all three must match for the filter to
 * round-trip. The no-argument constructor leaves filter null until decode sets it.
 */
package intuitive.msg;

import intuitive.filter.Filter;

import netscape.util.ClassInfo;
import netscape.util.CodingException;
import netscape.util.Decoder;
import netscape.util.Encoder;

public class FilterUpdateRequest extends Message {
    public FilterUpdateRequest() {
    }
    public FilterUpdateRequest(Filter filter) {
        super(24);
        this.filter = filter;
    }
    Filter filter;
    public Filter filter() {
        return filter;
    }
    public void describeClassInfo(ClassInfo ds) {
        super.describeClassInfo(ds);
        ds.addClass("intuitive.msg.FilterUpdateRequest", 1);
        ds.addField("fil", (byte) 18);
    }
    public void encode(Encoder encoder) throws CodingException {
        super.encode(encoder);
        encoder.encodeObject("fil", filter);
    }
    public void decode(Decoder decoder) throws CodingException {
        super.decode(decoder);       
        filter = (Filter)decoder.decodeObject("fil");
    }
}
