/*
 * Type serializer that writes type ids as an external property named by the sourceName given at
 * construction.
 */
package unnamed;

public class ExternalTypeSerializer extends AbstractTypeSerializer
{
    public final String sourceName;

    public ExternalTypeSerializer(Format format, TypeInfo typeInfo, String sourceName) {
        super(format, typeInfo);
        this.sourceName = sourceName;
    }

    @Override
    public String getName() {
        return this.sourceName;
    }

    @Override
    public Inclusion.Type getInclusion() {
        return Inclusion.Type.EXTERNAL_PROPERTY;
    }

    @Override
    public ExternalTypeSerializer withType(TypeInfo typeInfo)
    {
        // Same type info returns this instance; any other gets a copy.
        if (this.typeInfo == typeInfo) {
            return this;
        }
        return new ExternalTypeSerializer(this.format, typeInfo, this.sourceName);
    }
}
