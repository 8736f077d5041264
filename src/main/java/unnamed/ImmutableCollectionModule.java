/*
 * Maps the JDK's private singleton, unmodifiable and Arrays.asList container classes to
 * deserializers that turn a freshly deserialized container into the matching wrapper. Each runtime
 * class is captured once from a sample instance, because those classes are private to the JDK and
 * can only be compared through their Class object. findCollectionDeserializer and
 * findMapDeserializer test the requested type against these classes and build a SingletonConverter
 * that holds a mode and the type resolved by createConverter. They wrap it in a
 * ConvertingDeserializer, and the converter's convert then checks the size and wraps the value.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds deserializers for the JDK's singleton and unmodifiable container
 * types: the deserialized container is converted into the matching wrapper.
 */
public abstract class ImmutableCollectionModule {

    // Types that need special handling

    public final static Class<?> arraysAsListType = Arrays.asList(null, null).getClass();

    /**
     * The sample values only serve to obtain the class, since the JDK returns the same private
     * class whatever the element is.
     */
    public final static Class<?> singletonSetType = Collections.singleton(Boolean.TRUE).getClass();
    public final static Class<?> unmodifiableSetType = Collections.unmodifiableSet(Collections.singleton(Boolean.TRUE)).getClass();

    public final static Class<?> singletonListType = Collections.singletonList(Boolean.TRUE).getClass();
    /**
     * Because singletonList implements RandomAccess, this captures the random-access unmodifiable
     * list class; an unmodifiable wrapper of a list without RandomAccess has a different class and
     * does not match.
     */
    public final static Class<?> unmodifiableListType = Collections.unmodifiableList(Collections.singletonList(Boolean.TRUE)).getClass();

    public final static Class<?> singletonMapType = Collections.singletonMap("a", "b").getClass();
    public final static Class<?> unmodifiableMapType = Collections.unmodifiableMap(Collections.singletonMap("a", "b")).getClass();

    /**
     * The checks run in a fixed order and the first match wins; a type matching none of the five
     * classes yields null. List.class or Set.class is passed on as the expected type for
     * Annotations.get.
     */
    public static ValueDeserializer2<?> findCollectionDeserializer(DeserializationContext ctx, Annotations type) throws MappingException {
        SingletonConverter conv;

        if (type.has(arraysAsListType)) {
            conv = createConverter(SingletonConverter.MODE_LIST_FROM_ARRAY, type, List.class);
        } else if (type.has(singletonListType)) {
            conv = createConverter(SingletonConverter.MODE_SINGLETON_LIST, type, List.class);
        } else if (type.has(singletonSetType)) {
            conv = createConverter(SingletonConverter.MODE_SINGLETON_SET, type, Set.class);
        } else if (type.has(unmodifiableListType)) {
            conv = createConverter(SingletonConverter.MODE_UNMODIFIABLE_LIST, type, List.class);
        } else if (type.has(unmodifiableSetType)) {
            conv = createConverter(SingletonConverter.MODE_UNMODIFIABLE_SET, type, Set.class);
        } else {
            return null;
        }
        return new ConvertingDeserializer<>(conv);
    }

    /**
     * Same scheme for the two map wrappers; any other type returns null.
     */
    public static ValueDeserializer2<?> findMapDeserializer(DeserializationContext ctx, Annotations type) throws MappingException {
        SingletonConverter conv;

        if (type.has(singletonMapType)) {
            conv = createConverter(SingletonConverter.MODE_SINGLETON_MAP, type, Map.class);
        } else if (type.has(unmodifiableMapType)) {
            conv = createConverter(SingletonConverter.MODE_UNMODIFIABLE_MAP, type, Map.class);
        } else {
            return null;
        }

        return new ConvertingDeserializer<>(conv);
    }

    /**
     * Resolves the container type through containerType.get(expType) and pairs it with the mode;
     * the converter reports that resolved type as both its input and its output type.
     */
    public static SingletonConverter createConverter(int mode, Annotations containerType,
                                                     Class<?> expType) {
        return new SingletonConverter(mode, containerType.get(expType));
    }

    /*
    /**********************************************************************
    /* Helper classes
    /**********************************************************************
     */

    /**
     * Converts a deserialized container into the singleton or unmodifiable
     * wrapper selected by the mode.
     */
    public static class SingletonConverter
            implements Converter2<Object, Object> {
        /**
         * Returned by getInputType and getOutputType alike.
         */
        public final Annotations containerType;

        /**
         * Which of collection types handled is this advice instance for
         */
        public final int mode;

        /**
         * Mode values are only compared in the switch of convert, and MODE_LIST_FROM_ARRAY has no
         * case there.
         */
        protected final static int MODE_LIST_FROM_ARRAY = 7;

        protected final static int MODE_SINGLETON_SET = 1;
        protected final static int MODE_SINGLETON_LIST = 2;
        protected final static int MODE_SINGLETON_MAP = 3;

        protected final static int MODE_UNMODIFIABLE_LIST = 5;
        protected final static int MODE_UNMODIFIABLE_SET = 4;
        protected final static int MODE_UNMODIFIABLE_MAP = 6;

        public SingletonConverter(int mode, Annotations type) {
            super();
            containerType = type;
            this.mode = mode;
        }

        @Override
        public Object convert(Object value) {
            // Null passes through before any cast, so no mode sees a null value.
            if (value == null) {
                return null;
            }

            switch (mode) {
                // Singleton modes require exactly one element; for example a two-element set
                // throws IllegalArgumentException reporting 2 entries, and an empty one reports 0.
                case MODE_SINGLETON_SET: {
                    Set<?> set = (Set<?>) value;
                    requireSingleton(set.size());
                    return Collections.singleton(set.iterator().next());
                }

                case MODE_SINGLETON_LIST: {
                    List<?> list = (List<?>) value;
                    requireSingleton(list.size());
                    return Collections.singletonList(list.get(0));
                }

                // The unmodifiable modes wrap the deserialized container as a read-only view,
                // without copying it or checking its size.
                case MODE_UNMODIFIABLE_LIST:
                    return Collections.unmodifiableList((List<?>) value);
                case MODE_UNMODIFIABLE_MAP:
                    return Collections.unmodifiableMap((Map<?, ?>) value);
                case MODE_UNMODIFIABLE_SET:
                    return Collections.unmodifiableSet((Set<?>) value);

                // The key and value of the single entry are copied into a new singleton map.
                case MODE_SINGLETON_MAP: {
                    Map<?, ?> map = (Map<?, ?>) value;
                    requireSingleton(map.size());
                    Map.Entry<?, ?> entry = map.entrySet().iterator().next();
                    return Collections.singletonMap(entry.getKey(), entry.getValue());
                }
            }
            // Reached for modes with no case, such as MODE_LIST_FROM_ARRAY, which get the input
            // back unchanged.
            return value;
        }

        @Override
        public Annotations getInputType(TypeFactory typeFactory) {
            return containerType;
        }

        @Override
        public Annotations getOutputType(TypeFactory typeFactory) {
            return containerType;
        }

        /**
         * Shared size check for the three singleton modes; any size other than 1 throws.
         */
        public final void requireSingleton(int size) {
            if (size != 1) {
                throw new IllegalArgumentException("Can not deserialize Singleton container from "+size+" entries");
            }
        }
    }
}
