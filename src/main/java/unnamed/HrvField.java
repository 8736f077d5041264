/*
 * When the class loads, it adds one UINT16 "time" field in seconds to the shared "hrv" definition;
 * the constructor passes a given definition to the superclass.
 */
package unnamed;

public class HrvField extends FieldDefinition {


    public static final FieldDefinition HRV = new FieldDefinition("hrv", 78);

    static{
        HRV.addField(new FieldDef("time", 0, 132, 1000d, 0d, "s", false, FieldType.UINT16));
    }

    public HrvField (FieldDefinition definition){
        super(definition);
    }
}
