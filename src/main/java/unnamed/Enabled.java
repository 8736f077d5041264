/*
 * Run-time flag for methods, fields or annotations; used bare it means true, so false must be
 * written out.
 */
package unnamed;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.ANNOTATION_TYPE,ElementType.METHOD,ElementType.FIELD})
public @interface Enabled {
    boolean value() default true;
}
