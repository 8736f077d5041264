/*
 * Wraps a raw class with its annotations, its type, its bindings and an optional mix-in class. It
 * builds the class's fields, methods and constructors lazily, handing the work to collector
 * classes and caching each result in a field. Three resolve methods each fill one cache on first
 * call, and every getter reads through them. When no type was supplied, each resolve method
 * returns an empty result instead of running a collector.
 */
package unnamed;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

public final class AnnotatedClassInfo extends AnnotatedMember2 implements TypeBindings {
    /**
     * Holds the result of isConcreteClass after its first call; null means it has not been
     * computed yet.
     */
    public transient Boolean cachedConcrete;

    public final Class<?> rawClass;
    public final AnnotationMap annotations;

    public final Annotations type;
    public final List<Annotations> bindings;
    public final TypeResolutionContext typeContext;

    public final Class<?> mixInClass;
    public final TypeFactory typeResolver;
    public final TypeHandlerFactory.ClassResolver introspectorRef;
    public final AnnotationIntrospector mixInResolver;
    /**
     * The three caches below start null and are filled on first use by resolveAnnotations,
     * resolveMethods and resolveConstructors respectively. Nothing ever resets them.
     */
    public AnnotatedMembers annotationCache;
    public List<AnnotatedMember> methodCache;
    public MemberCollection constructorCache;


    public AnnotatedClassInfo(Annotations type,
                              Class<?> rawClass, List<Annotations> bindings,
                              Class<?> mixInClass,
                              AnnotationMap annotations, TypeResolutionContext contextBase,
                              AnnotationIntrospector aintr, TypeHandlerFactory.ClassResolver r,
                              TypeFactory typeFactory) {
        this.type = type;
        this.rawClass = rawClass;
        this.bindings = bindings;
        this.mixInClass = mixInClass;
        this.annotations = annotations;
        this.typeContext = contextBase;
        this.mixInResolver = aintr;
        introspectorRef = r;
        this.typeResolver = typeFactory;
    }

    /**
     * Minimal form for a bare class. With type null, all three resolve methods return empty
     * results without calling a collector. The introspector, resolver and factory fields stay
     * null.
     */
    public AnnotatedClassInfo(Class<?> rawClass) {
        this.type = null;
        this.rawClass = rawClass;
        this.bindings = Collections.emptyList();
        this.mixInClass = null;
        this.annotations = AnnotationCollector.emptyAnnotations();
        this.typeContext = TypeResolutionContext.empty();
        this.mixInResolver = null;
        this.introspectorRef = null;
        this.typeResolver = null;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // After this check, equality rests on rawClass identity alone, so two instances for the
        // same class with different annotations or bindings are equal.
        if (!AnnotationUtils.hasClass(o, AnnotatedClassInfo.class)) {
            return false;
        }

        return ((AnnotatedClassInfo) o).rawClass == this.rawClass;
    }

    @Override
    public Annotations resolveType(Type hint) {
        // Delegates to the type factory, passing the resolution context given at construction.
        return typeResolver.constructType(hint, typeContext);
    }

    @Override
    public <A extends Annotation> A getAnnotation(Class<A> acls) {
        return annotations.get(acls);
    }


    @Override
    public Annotations getType() {
        return type;
    }

    @Override
    public String getName() {
        return rawClass.getName();
    }

    @Override
    public Class<?> getRawType() {
        return rawClass;
    }

    @Override
    public boolean hasAnnotation(Class<?> acls) {
        return this.annotations.has(acls);
    }

    @Override
    public boolean hasAnyAnnotation(Class<? extends Annotation>[] annotationTypes) {
        return annotations.hasOneOf(annotationTypes);
    }

    @Override
    public int hashCode() {
        // Hashes the class name, which agrees with equals: equal instances share one Class object
        // and therefore one name.
        return rawClass.getName().hashCode();
    }

    public Iterable<AnnotatedMember> getAllMethods() {
        return resolveMethods();
    }

    public ResolvedMethod findMethod(String name, Class<?>[] paramTypes) {
        // Looks up by name and parameter types in the collection that resolveConstructors builds
        // and caches.
        return resolveConstructors().find(name, paramTypes);

    }



    public Class<?> getRawClass() {
        return rawClass;
    }

    public AnnotationMap getAnnotations() {
        return annotations;
    }

    public List<ResolvedMethod> getMemberMethods() {
        // getMemberMethods, getFields and getDefaultConstructor all read one AnnotatedMembers
        // object, so the first call to any of them runs the collection for all three.
        return resolveAnnotations().methods;
    }

    public List<AnnotatedField> getFields() {
        return resolveAnnotations().fields;
    }

    public AnnotatedField getDefaultConstructor() {
        return resolveAnnotations().constructor;
    }

    public boolean hasAnnotations() {
        return annotations.size() > 0;
    }

    @Override
    public String toString() {
        return "[AnnotedClass " + rawClass.getName() + "]";
    }

    /**
     * Computes the member set on the first call and keeps it. When no type is known, it caches
     * EMPTY instead of calling ClassMemberCollector.
     */
    public final AnnotatedMembers resolveAnnotations() {
        AnnotatedMembers ann = annotationCache;
        if (ann == null) {
            if (type == null) {
                ann = EMPTY;
            } else {
                ann = ClassMemberCollector.collect(mixInResolver, this,
                        type, mixInClass);
            }
            annotationCache = ann;
        }
        return ann;
    }

    /**
     * Same lazy pattern as resolveAnnotations, but built by MethodCollector. An unknown type
     * yields an immutable empty list.
     */
    public final List<AnnotatedMember> resolveMethods() {
        List<AnnotatedMember> methods = methodCache;
        if (methods == null) {
            if (type == null) {
                methods = Collections.emptyList();
            } else {
                methods = MethodCollector.collect(mixInResolver, this,
                        introspectorRef, typeResolver, type);
            }
            methodCache = methods;
        }
        return methods;
    }

    /**
     * Unlike resolveMethods, this also passes the bindings and the mix-in class to its collector.
     * A fresh empty MemberCollection is cached when type is null.
     */
    public final MemberCollection resolveConstructors() {
        MemberCollection c = constructorCache;
        if (c == null) {
            if (type == null) {
                c = new MemberCollection();
            } else {
                c = AnnotatedMethodCollector.collectFor(mixInResolver,
                        this, introspectorRef, typeResolver, type,
                        bindings, mixInClass);
            }
            constructorCache = c;
        }
        return c;
    }

    public Iterable<ResolvedMethod> getConstructors() {
        return resolveConstructors();
    }

    /**
     * A Boolean rather than a boolean lets null mean "not computed yet", so later calls return the
     * stored value without asking AnnotationUtils again.
     */
    public boolean isConcreteClass() {
        Boolean B = cachedConcrete;
        if (B == null) {
            B = AnnotationUtils.isConcrete(rawClass);
            cachedConcrete = B;
        }
        return B;
    }


    public static final class AnnotatedMembers {
        public final AnnotatedField constructor;
        public final List<AnnotatedField> fields;
        public final List<ResolvedMethod> methods;

        public AnnotatedMembers(AnnotatedField constructor, List<AnnotatedField> fields, List<ResolvedMethod> methods) {
            this.constructor = constructor;
            this.fields = fields;
            this.methods = methods;
        }
    }

    /**
     * Shared empty result with a null constructor and immutable empty lists, returned by
     * resolveAnnotations whenever type is null.
     */
    public static final AnnotatedMembers EMPTY = new AnnotatedMembers(null, Collections.<AnnotatedField>emptyList(), Collections.<ResolvedMethod>emptyList());
}
