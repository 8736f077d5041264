/*
 * A FieldDefinition subclass that copies a given definition and exposes one shared PAD constant.
 */
package unnamed;

public class PaddingOption extends FieldDefinition {

	// --- Padding Options

	public final static FieldDefinition	PAD	= new FieldDefinition("pad", 0x69);

	public PaddingOption(final FieldDefinition fieldDefinition) {
		super(fieldDefinition);
	}

}
