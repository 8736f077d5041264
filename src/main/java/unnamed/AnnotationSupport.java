/*
 * Exposes one shared instance, created once when the class initializes, that answers type,
 * ignore-marker and inject-marker questions for members and finds serializer and deserializer
 * types for classes; callers reach it through getInstance.
 */
package unnamed;

import java.util.logging.Logger;

/**
 * Abstraction that is used to hide details of whether optional JDK7
 * types (specifically annotations introduced in Java 7) are
 * available or not
 */
public abstract class AnnotationSupport {
    public static final AnnotationSupport JDK7_SUPPORT;

    static {
        AnnotationSupport support;

        // Any Throwable while loading, including linkage errors, leaves the instance null and logs
        // a warning instead of failing class initialization, so getInstance can return null.
        try {
            Class<?> cls = PropertiesAnnotationIntrospector.class;
            support = (AnnotationSupport) AnnotationUtils.loadSupport(cls, false);
        } catch (Throwable e) {
            support = null;

            Logger logger = Logger.getLogger(AnnotationSupport.class.getName());
            logger.warning(
                    "Unable to load JDK7 types (annotations, java.nio.file.Path): no Java7 support added");
        }
        JDK7_SUPPORT = support;
    }
    public static AnnotationSupport getInstance(){
        return JDK7_SUPPORT;
    }

    public abstract TypeResolution resolveTypeInfo(AnnotatedMember member);

    public abstract Boolean hasIgnoreMarker(AnnotatedMember2 param);

    public abstract ValueDeserializer2<?> findSerializerType(Class<?> cls);

    public abstract ValueDeserializer<?> findDeserializerType(Class<?> cls);

    public abstract Boolean hasInjectMarker(AnnotatedMember2 mem);

}
