/*
 * Serializes a BufferedTokens value by replaying its stored tokens into the output. With type
 * information, the tokens are placed between a type prefix that carries an embedded-object type id
 * and the matching suffix.
 */
package unnamed;

import java.io.IOException;

@TypeMarker
public class EmbeddedObjectSerializer extends BaseSerializer<BufferedTokens> {
    public EmbeddedObjectSerializer() {
        super(BufferedTokens.class);
    }

    @Override
    public void serialize(BufferedTokens value, JsonOutput jgen, SerializerContext provider)
            throws IOException {
        value.writeTo(jgen);
    }

    // writes the value wrapped in its type id markers
    @Override
    public final void serializeWithType(BufferedTokens value, JsonOutput jgen, SerializerContext provider,
            Serializer typeSer)
        throws IOException
    {
        // writeTypePrefix returns a definition, and that definition must be passed to
        // writeTypeSuffix so that the suffix closes exactly what the prefix opened.
        TypeIdDefinition typeIdDef = typeSer.writeTypePrefix(jgen,
                typeSer.typeId(value, JsonToken2.VALUE_EMBEDDED_OBJECT));        serialize(value, jgen, provider);
        typeSer.writeTypeSuffix(jgen, typeIdDef);
    }

    @Override
    public void acceptJsonFormatVisitor(FormatVisitor visitor, Annotations typeHint)
            throws MappingException
    {
        // The schema visitor is told that any format is accepted.
        visitor.expectAnyFormat(typeHint);
    }
}
