/*
 * Builds the static cadence_zone definition (number 131) once at class load, with message_index,
 * high_value in rpm and name fields; instances wrap a given definition through the superclass
 * constructor.
 */
package unnamed;

public class CadenceZoneField extends FieldDefinition {
	public static final FieldDefinition CADENCE_ZONE;
	static {
		CADENCE_ZONE = new FieldDefinition( "cadence_zone", 131 );

		CADENCE_ZONE.addField( new FieldDef( "message_index", 254, 132, 1, 0, "", false, FieldType.MESSAGE_INDEX ) );
		CADENCE_ZONE.addField( new FieldDef( "high_value", 0, 2, 1, 0, "rpm", false, FieldType.UINT8 ) );
		CADENCE_ZONE.addField( new FieldDef( "name", 1, 7, 1, 0, "", false, FieldType.STRING ) );
	}

	public CadenceZoneField(FieldDefinition def) {
		super( def );
	}

	@Override
	public String getDisplayValue() {
		return getFieldStringValue( 1, 0, 65535 );
	}
}
