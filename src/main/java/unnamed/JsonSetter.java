package unnamed;

import java.io.Serializable;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation that defines how incoming {@code null} values are handled
 * for a property, both for the value itself and for its contents,
 * based on the {@link Nulls} values given.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.ANNOTATION_TYPE, ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
public @interface JsonSetter
{
    /**
     * Property name to use; ignored if empty.
     */
    String value() default "";

    /**
     * Handling to apply to incoming {@code null} values of the property.
     */
    Nulls nulls() default Nulls.DEFAULT;

    /**
     * Handling to apply to {@code null} content values of the property.
     */
    Nulls contentNulls() default Nulls.DEFAULT;

    /**
     * Value class holding the null handling settings of a property.
     * {@link Nulls#DEFAULT} marks a setting as not specified.
     */
    public static class Value implements Serializable
    {
        /**
         * Instance with both settings left at {@link Nulls#DEFAULT}.
         */
        public final static Value EMPTY = new Value(Nulls.DEFAULT, Nulls.DEFAULT);

        /**
         * Handling of {@code null} values of the property itself.
         */
        public final Nulls valueNulls;

        /**
         * Handling of {@code null} content values of the property.
         */
        public final Nulls contentNulls;

        public Value(Nulls nulls,
                     Nulls contentNulls)
        {
            valueNulls = nulls;
            this.contentNulls = contentNulls;
        }

        public static Value create(Nulls topLevel, Nulls content)
        {
            if (topLevel == null) topLevel = Nulls.DEFAULT;
            if (content == null) content = Nulls.DEFAULT;
            if (isDefault(topLevel, content)) return EMPTY;
            return new Value(topLevel, content);
         }

        public static Value from(JsonSetter src)
        {
            if (src == null) return EMPTY;
            return create(src.nulls(), src.contentNulls());
        }

        @Override
        public boolean equals(Object o)
        {
            if (o == this) return true;
            if (o == null) return false;
            if (o.getClass() != getClass()) return false;
            Value other = (Value) o;
            return (other.valueNulls == valueNulls)
                    && (other.contentNulls == contentNulls);
        }

        @Override
        public String toString() {
            return String.format("JsonSetter.Value(valueNulls=%s,contentNulls=%s)",
                    valueNulls, contentNulls);
        }

        @Override
        public int hashCode() {
        	return valueNulls.ordinal() + (contentNulls.ordinal() << 2);
        }

        public static boolean isDefault(Nulls topLevel, Nulls content) {
            return (topLevel == Nulls.DEFAULT) && (content == Nulls.DEFAULT);
        }
        
        public static Value empty() {
            return EMPTY;
        }
        
        public Nulls getContentNulls() {
            return (contentNulls == Nulls.DEFAULT) ? null : contentNulls;
        }

        public Nulls getValueNulls() {
            return (valueNulls == Nulls.DEFAULT) ? null : valueNulls;
        }
    }
}
