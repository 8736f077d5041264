package unnamed;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of {@link TypeHandlerFactory.ClassResolver} that delegates to an optional
 * other class resolver and falls back to custom class mappings.
 */
public class ClassMappingResolver implements TypeHandlerFactory.ClassResolver, Serializable {
    /**
     * Class resolver that was setup by the caller; might be null.
     */
    public final TypeHandlerFactory.ClassResolver delegate;

    public Map<ClassMapKey, Class<?>> cache;

    /**
     * The delegate may be null; the mappings table is created on the first register call.
     */
    public ClassMappingResolver(TypeHandlerFactory.ClassResolver delegate) {
        this.delegate = delegate;
    }

    public void register(Class<?> fromClass, Class<?> toClass) {
        if (cache == null) {
            cache = new HashMap<>();
        }
        cache.put(new ClassMapKey(fromClass), toClass);
    }

    @Override
    public Class<?> resolve(Class<?> baseClass) {
        // A non-null result from the delegate always wins. The mappings are consulted only when
        // the delegate yields null, and null is returned when neither has a match.
        Class<?> resolved = this.delegate == null ? null : this.delegate.resolve(baseClass);
        if (resolved != null || this.cache == null) {
            return resolved;
        }
        return this.cache.get(new ClassMapKey(baseClass));
    }
}
