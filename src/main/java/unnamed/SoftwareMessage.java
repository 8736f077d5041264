/*
 * Holds the shared definition named "software" with number 35. A static initializer registers its
 * three fields once, when the class loads, before any use of SOFTWARE through this class.
 */
package unnamed;

public class SoftwareMessage extends FieldDefinition {
    public static final FieldDefinition SOFTWARE = new FieldDefinition("software", 35);

    public SoftwareMessage(FieldDefinition def) {
        super(def);
    }

    static {
        SOFTWARE.addField(new FieldDef("message_index", 254, 132, 1.0, 0.0, "", false, FieldType.MESSAGE_INDEX));
        SOFTWARE.addField(new FieldDef("version", 3, 132, 100.0, 0.0, "", false, FieldType.UINT16));
        SOFTWARE.addField(new FieldDef("part_number", 5, 7, 1.0, 0.0, "", false, FieldType.STRING));
    }
}
