/*
 * Pairs each instance id with a description string. The id-array constructor allocates a
 * description array of the same length, setDescriptionAtIndex fills it slot by slot, and encode
 * and decode move both arrays. Example: new InstanceDescriptionAnswer(new int[]{5, 8}) starts with
 * two null descriptions. After setDescriptionAtIndex("a", 1), index 1 returns "a" while index 0
 * still returns null.
 */
package intuitive.msg;

import netscape.util.ClassInfo;
import netscape.util.CodingException;
import netscape.util.Decoder;
import netscape.util.Encoder;

public class InstanceDescriptionAnswer extends Message {
    /**
     * Leaves both arrays null, so instanceCount is 0 until decode fills them.
     */
    public InstanceDescriptionAnswer() {
    }
    public InstanceDescriptionAnswer(int[] instanceIds) {
        super(1009);
        this.instanceIds = instanceIds;
        // With null ids the description array stays null too, and setDescriptionAtIndex then
        // throws NullPointerException.
        if (instanceIds != null) {
            instanceDescriptions = new String[instanceIds.length];
        }
    }
    int[] instanceIds;
    String[] instanceDescriptions;
    /**
     * index must lie in 0 to instanceCount() - 1; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setDescriptionAtIndex(String description, int index) {
        instanceDescriptions[index] = description;
    }
    
    public int instanceCount() {
        return instanceIds != null ? instanceIds.length : 0;
    }
    public int instanceAtIndex(int index) {
        return instanceIds[index];
    }
    public String descriptionForInstanceAtIndex(int index) {
        return instanceDescriptions[index];
    }
    public void describeClassInfo(ClassInfo ds) {
        super.describeClassInfo(ds);
        ds.addClass("intuitive.msg.InstanceDescriptionAnswer", 1);
        ds.addField(INSTANCE_IDS_KEY, (byte) 9);    
        ds.addField(INSTANCE_DESC_KEY, (byte) 17);
    }
    public void encode(Encoder encoder) throws CodingException {
        super.encode(encoder);
        // Both arrays are written only when there is at least one id. Descriptions still unset at
        // this point are sent as null entries.
        if (instanceIds != null && instanceIds.length > 0) {
            encoder.encodeIntArray(INSTANCE_IDS_KEY, instanceIds, 0, instanceIds.length);
            encoder.encodeStringArray(INSTANCE_DESC_KEY,
                                      instanceDescriptions, 
                                      0, 
                                      instanceDescriptions.length);
        }
    }
    public void decode(Decoder decoder) throws CodingException {
        super.decode(decoder);       
        instanceIds = decoder.decodeIntArray(INSTANCE_IDS_KEY);
        instanceDescriptions = 
            decoder.decodeStringArray(INSTANCE_DESC_KEY);
    }
    public final static String INSTANCE_IDS_KEY = "iid";
    public final static String INSTANCE_DESC_KEY = "id";
;
}
