/*
 * Builds the shared power_zone field definition, number 9, in a static block with three fields,
 * and wraps a definition so its display name comes from the name field.
 */
package unnamed;

/**
 * Definition of the power zone message.
 */
public class PowerZoneMesg extends FieldDefinition {
    /** Field Definition. */
    public static final FieldDefinition POWER_ZONE = new FieldDefinition(
            "power_zone", 9);

    static {
        POWER_ZONE.addField(new FieldDef("message_index", 0xFE, 0x84, 1, 0,
                "", false, FieldType.MESSAGE_INDEX));
        POWER_ZONE.addField(new FieldDef("high_value", 0x01, 0x84, 1, 0,
                "watts", false, FieldType.UINT16));
        POWER_ZONE.addField(new FieldDef("name", 0x02, 0x07, 1, 0L, "",
                false, FieldType.STRING));
    }

    public PowerZoneMesg(FieldDefinition definition) {
        super(definition);
    }

    @Override
    public String getDisplayName() {
        // Field number 2 is the name field registered in the static block.
        return getFieldStringValue(2, 0, 0xFFFF);
    }

}
