/*
 * Registers the heart-rate zone message layout (index, upper bpm limit, name) once in a static
 * block, and wraps a definition so its name is read from the name field.
 */
package unnamed;

public class HeartRateZoneMessage extends FieldDefinition
{
    public final static FieldDefinition HR_ZONE = new FieldDefinition("hr_zone",8);
    static
    {
        HR_ZONE.addField(new FieldDef("message_index", 254, 132, 1, 0, "", false, FieldType.MESSAGE_INDEX));
        HR_ZONE.addField(new FieldDef("high_bpm", 1, 2, 1, 0, "bpm", false, FieldType.UINT8));
        HR_ZONE.addField(new FieldDef("name", 2, 7, 1, 0, "", false, FieldType.STRING));
    }
    public HeartRateZoneMessage(FieldDefinition fd)
    {
        super(fd);
    }
    @Override
    public String getName()
    {
        // Field number 2 is the one registered above as "name".
        return getFieldStringValue(2,0,65535);
    }
}
