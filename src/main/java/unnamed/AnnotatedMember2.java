/*
 * Declares the contract for a reflected, annotated member: its name, raw class, Annotations-typed
 * type, annotation lookups and the underlying AnnotatedElement, all supplied by subclasses.
 */
package unnamed;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;

public abstract class AnnotatedMember2 {
    public abstract Class<?> getRawType();

    public abstract Annotations getType();

    public abstract String getName();

    public abstract boolean hasAnnotation(Class<?> annotationType);

    public abstract <A extends Annotation> A getAnnotation(Class<A> annotationType);

    public abstract boolean hasAnyAnnotation(Class<? extends Annotation>[] annotationTypes);

    public abstract AnnotatedElement getAnnotatedElement();

    /**
     * Redeclaring toString, equals and hashCode as abstract forces each concrete subclass to write
     * its own instead of inheriting Object's.
     */
    @Override
    public abstract String toString();

    @Override
    public abstract boolean equals(Object other);

    @Override
    public abstract int hashCode();
}
