/*
 * Annotation kept at run time and placed on types or other annotations; it names a builder's build
 * method and its setter prefix, and BuilderNames carries the same two strings as plain fields once
 * they are read.
 */
package unnamed;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.ANNOTATION_TYPE,ElementType.TYPE})
public @interface BuilderOptions {
    String buildMethodName() default "build";
    String withPrefix() default "with";

    public static class BuilderNames {
        public final String buildName;
        public final String prefix;

        public BuilderNames(String buildName, String prefix) {
            this.buildName = buildName;
            this.prefix = prefix;
        }

        /**
         * Reads both annotation members, so an annotation written without values yields the pair
         * "build" and "with".
         */
        public BuilderNames(BuilderOptions options){
            this(options.buildMethodName(), options.withPrefix());
        }
    }
}
