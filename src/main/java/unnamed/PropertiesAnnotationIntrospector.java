/*
 * Connects java.beans annotations and the Path type to the annotation hooks. ConstructorProperties
 * names constructor parameters by their position and marks a member for injection. Transient
 * supplies the ignore flag. Path gets its own serializer and deserializer. Each hook returns null
 * when it has nothing to contribute.
 */
package unnamed;

import java.beans.ConstructorProperties;
import java.beans.Transient;
import java.nio.file.Path;

public class PropertiesAnnotationIntrospector extends AnnotationSupport {
    public final Class<?> constructorPropertiesType =
        ConstructorProperties.class;

    @Override
    public TypeResolution resolveTypeInfo(AnnotatedMember annotated) {
        EnumValueAccessor accessor = annotated.getAccessor();
        if(accessor != null){
            ConstructorProperties payload = accessor.getAnnotation(ConstructorProperties.class);
            if(payload != null){
                String[] names = payload.value();
                int position = annotated.getIndex();
                // With @ConstructorProperties({"x","y"}), index 1 resolves to "y". An index past
                // the end of the list gives null.
                if(position < names.length){
                    String name = names[position];
                    return TypeResolution.of(name);
                }
            }
        }
        return null;
    }

    @Override
    public Boolean hasIgnoreMarker(AnnotatedMember2 annotated){
        Transient a = annotated.getAnnotation(Transient.class);
        // This returns the annotation's own value, so @Transient(false) yields FALSE, while no
        // annotation yields null.
        return (a == null) ? null : a.value();
    }

    @Override
    public ValueDeserializer2<?> findSerializerType(Class<?> rawClass) {
        // The serializer lookup needs Path exactly, whereas the deserializer lookup below also
        // accepts subtypes of Path.
        if (rawClass == Path.class) {
            return new PathDeserializer();
        }
        return null;
    }

    @Override
    public ValueDeserializer<?> findDeserializerType(Class<?> deserializationType) {
        if (Path.class.isAssignableFrom(deserializationType)) {
            return new PathValueDeserializer();
        }
        return null;
    }

    @Override
    public Boolean hasInjectMarker(AnnotatedMember2 ann) {
        if (ann.getAnnotation(ConstructorProperties.class) != null) {
            return Boolean.TRUE;
        }
        return null;
    }
}
