/*
 * Self-typed builder contract: each with-method returns T so calls can chain, and the configured
 * result then builds a serializer or deserializer for the given annotated properties.
 */
package unnamed;

import java.util.Collection;

public interface Configurable<T extends Configurable<T>> {
    public T withInclusion(Inclusion.Scope inclScope);
    public T withFormat(Inclusion.Mode includeMode, Format defFormat);
    public T withType(Class<?> type);
    public T withName(String name);
    public T withEnabled(boolean enabled);
    public Serializer buildSerializer(Value value, Annotations annotations, Collection<Property2> annotated);
    public Deserializer buildDeserializer(ReaderConfig config, Annotations annotations, Collection<Property2> annotated);

    public Class<?> getType();

}
