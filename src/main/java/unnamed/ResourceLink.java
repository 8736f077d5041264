package unnamed;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an annotation type, field or method with a named link;
 * the name defaults to "defaultReference".
 */
@Target({ElementType.ANNOTATION_TYPE, ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ResourceLink {
    // If left out, the name is "defaultReference", the same default that ResourceReference uses.
    public String value() default "defaultReference";
}
