/*
 * Defines the speed_zone message type, number 53, with fields message_index (254), high_value (0,
 * scale 1000, m/s) and name (1, string). Instances wrap an existing Mesg, and u reads field 1
 * through r.
 */
package unnamed;

/**
 * Class Speed_Zone Message definition.
 */
public class SpeedZoneMessage extends Mesg {
    public static final Mesg TYPE;

    static {
        TYPE = new Mesg("speed_zone", 53);
        TYPE.g(new FieldDef("message_index", 254, 132, 1., 0., "", false, FieldType.MESSAGE_INDEX));
        TYPE.g(new FieldDef("high_value", 0, 132, 1000., 0., "m/s", false, FieldType.UINT16));
        TYPE.g(new FieldDef("name", 1, 7, 1., 0., "", false, FieldType.STRING));
    }

    public SpeedZoneMessage(Mesg local) {
        super(local);
    }

    @Override
    public String u() {
        return r(1, 0, 65535);
    }

}
