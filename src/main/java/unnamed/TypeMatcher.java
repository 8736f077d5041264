/*
 * Tests whether a class is one of, or assignable to, a set of classes, choosing a matcher by the
 * set's size. A null or empty array gets NONE, which matches nothing; one class gets a
 * single-class matcher; more get a looping matcher.
 */
package unnamed;

import java.io.Serializable;

public class TypeMatcher implements Serializable {
    public static final TypeMatcher NONE = new TypeMatcher();

    public static TypeMatcher of(Class<?>[] types) {
        if (types == null) {
            return NONE;
        }
        int len = types.length;
        if (len == 0) {
            return NONE;
        }
        if (len == 1) {
            return new SingleTypeMatcher(types[0]);
        }
        return new ArrayTypeMatcher(types);
    }

    public boolean matches(Class<?> type) {
        return false;
    }

    public static final class SingleTypeMatcher extends TypeMatcher {
        public final Class<?> type;

        public SingleTypeMatcher(Class<?> type) {
            this.type = type;
        }

        @Override
        public boolean matches(Class<?> toMatch) {
            // True when toMatch is type itself or a subclass or implementor of it; the identity
            // check only short-cuts isAssignableFrom.
            return (toMatch == type) || type.isAssignableFrom(toMatch);
        }
    }

    public static final class ArrayTypeMatcher extends TypeMatcher {
        public final Class<?>[] types;

        public ArrayTypeMatcher(Class<?>[] types) {
            this.types = types;
        }

        @Override
        public boolean matches(Class<?> toMatch) {
            for (Class<?> type : types) {
                // Returns at the first listed class that matches, so the order only affects speed.
                if ((type == toMatch) || type.isAssignableFrom(toMatch)) {
                    return true;
                }
            }
            return false;
        }
    }

}
