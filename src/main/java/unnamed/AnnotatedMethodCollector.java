package unnamed;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects the member methods of a type together with their annotations,
 * including the annotations of mix-in classes.
 */
public class AnnotatedMethodCollector extends AnnotationCollector
{
    /*
    /**********************************************************************
    /* Helper classes
    /**********************************************************************
     */

    /**
     * Intermediate value used for collecting methods to consider;
     * a non-abstract method replaces an abstract one with the same signature.
     */
    public static final class MethodEntry {
        public TypeBindings typeBinding;
        public Method method;
        public AnnotationMap annotations;

        public MethodEntry(TypeBindings typeBinding, Method method, AnnotationMap annotations)
        {
            this.typeBinding = typeBinding;
            this.method = method;
            this.annotations = annotations;
        }

        public ResolvedMethod toProperty()
        {
            if (method == null) { return null; }
            return new ResolvedMethod(typeBinding, method
                    , annotations.b(), null);
        }
    }

    /*
    /**********************************************************************
    /* Collector configuration
    /**********************************************************************
     */

    /**
     * Resolver used for finding mix-in classes; null when there is no introspector.
     */
    public final MixInSupport.ClassResolver mixInResolver;

    /*
    /**********************************************************************
    /* Life cycle
    /**********************************************************************
     */

    /**
     * The resolver is only kept when an introspector is given.
     */
    public AnnotatedMethodCollector(AnnotationIntrospector intr, MixInSupport.ClassResolver resolver)
    {
        super(intr);
        // Without an introspector there are no annotations to merge, so mix-ins are never looked
        // up.
        mixInResolver = (intr == null) ? null : resolver;
    }

    /*
    /**********************************************************************
    /* AnnotationCollector API
    /**********************************************************************
     */

    /**
     * Creates a collector and runs {@link #collectAll} with it.
     */
    public static MemberCollection collectFor
            (AnnotationIntrospector intr, TypeBindings bindings,
             MixInSupport.ClassResolver resolver, TypeFactory tf, Annotations primary, List<Annotations> mixins, Class<?> sec)
    {
        AnnotatedMethodCollector c = new AnnotatedMethodCollector(intr,resolver);
        return c.collectAll(tf, bindings,primary,mixins,sec);
    }

    public void collectMixIns(TypeBindings bindings,
            Class<?> primaryType, Map<MethodKey, MethodEntry> methods, Class<?> toIgnore )
    {
        if (a == null) {
            return;
        }

        List<Class<?>> types = AnnotationUtils.t(toIgnore, primaryType,true);

        for (Class<?> type : types) {
            for (final Method m : AnnotationUtils.z(type)) {
                // Static, synthetic and bridge methods, and methods with more than two parameters,
                // are never collected.
                if (!isCollectable(m)) { continue; }
                MethodKey key = new MethodKey(m);
                final MethodEntry old = methods.get(key);
                final Annotation[] declaredAnnotations = m.getDeclaredAnnotations();
                if (old == null) {
                    // annotations only; the method itself may be added later
                    methods.put(key,new MethodEntry(bindings, null, e(declaredAnnotations)));
                } else {
                    // A mix-in method with the same signature adds its annotations to the entry
                    // already there.
                    old.annotations = f(old.annotations, declaredAnnotations);
                }
            }
        }
    }

    /**
     * Adds the methods of the given type, after the annotations of its mix-in, if any.
     */
    public final void collectDeclared(TypeBindings bindings,
            Class<?> primaryType, Map<MethodKey, MethodEntry> methods, Class<?> mixin )
    {
        // Mix-in annotations go in first, so the primary type's methods below fill in entries that
        // only have annotations.
        if (mixin != null) {
            collectMixIns(bindings, primaryType, methods, mixin);
        }
        // And then methods of the primary type
        if (primaryType == null) {
            return;
        }

        for (final Method m : AnnotationUtils.w(primaryType)) {
            if (!isCollectable(m)) { continue; }
            MethodKey key = new MethodKey(m);
            MethodEntry entry = methods.get(key);
            if (entry == null) {
                // With a null, each new entry starts with an empty annotation map.
                final AnnotationMap annotations = (a == null)
                        ? AnnotationMap.e()
                        : e(m.getDeclaredAnnotations());
                methods.put(key, new MethodEntry(bindings, m, annotations));
            } else {
                // already exists: merge annotations when introspecting
                if (a != null) {
                    entry.annotations = f(entry.annotations, m.getDeclaredAnnotations());
                }
                // And, finally, may need to replace with a potential non-abstract version.
                Method pm = entry.method;

                if (pm == null) { // earlier had just annotations
                    // The entry keeps the bindings it was created with.
                    entry.method = m;
                } else if (Modifier.isAbstract(pm.getModifiers())
                        && !Modifier.isAbstract(m.getModifiers())) {
                    // A concrete method replaces an abstract one, never the reverse, so the first
                    // concrete method found wins.
                    entry.method = m;
                    entry.typeBinding = bindings;
                }
            }
        }
    }

    /*
    /**********************************************************************
    /* Overridable helper methods, call-backs
    /**********************************************************************
     */

    /**
     * Collects the methods of the primary type and of the given types, merging
     * the annotations of methods with the same signature.
     */
    public MemberCollection collectAll(TypeFactory typeFactory,
            TypeBindings bindings, Annotations primary, List<Annotations> mixins, Class<?> sec)
    {
        // Insertion order is kept: primary type first, then the other types in list order.
        Map<MethodKey, MethodEntry> methods = new LinkedHashMap<>();

        // First, general Methods from klass, possible mix-ins
        collectDeclared(bindings, primary.p(), methods, sec);

        // Then from each of the other types, with its own mix-in
        for (Annotations mixins0 : mixins) {
            // Each further type gets its own mix-in through the resolver; with no resolver there
            // is none.
            Class<?> mixin = (mixInResolver == null) ? null
                    : mixInResolver.resolve(mixins0.p());
            collectDeclared(
                    new TypeBindings.a(typeFactory, mixins0.j()), mixins0.p(), methods, mixin
            );
        }
        boolean ignoreJLO = false;
        // And then handling for Object.class; may or may not have mix-ins
        if (mixInResolver != null) {
            Class<?> mixin = mixInResolver.resolve(Object.class);
            if (mixin != null) {
                ignoreJLO = true;
                // Object's mix-in is merged against the primary type's hierarchy, using the
                // primary bindings.
                collectMixIns(bindings, primary.p(), methods, mixin);
            }
        }
        /* When Object has a mix-in, a zero-argument hashCode takes Object's
         * method and its annotations.
         */
        if (ignoreJLO && (a != null)) {
            if (!methods.isEmpty()) { // values are never null
                for (Map.Entry<MethodKey, MethodEntry> en : methods.entrySet()) {
                    final MethodKey key = en.getKey();
                    // Only a hashCode with no arguments is redirected to Object's method.
                    if (!"hashCode".equals(key.getName()) || (key.argCount() != 0)) {
                        continue;
                    }
                    MethodEntry me = en.getValue();
                    try {
                        // On any exception the entry is left unchanged.
                        Method m2 = Object.class.getDeclaredMethod(key.getName());
                        if (m2 != null) {
                            me.annotations = f(me.annotations, m2.getDeclaredAnnotations());
                            me.method = m2;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        // and then remaining ones... annotations, replacement
        if (methods.isEmpty()) {
            // No collected methods gives an empty collection.
            return new MemberCollection();
        }

        Map<MethodKey, ResolvedMethod> resolved = new LinkedHashMap<>(methods.size());
        for (Map.Entry<MethodKey, MethodEntry> entry : methods.entrySet()) {
            // Entries that only ever got mix-in annotations have no method, so they are dropped
            // here.
            ResolvedMethod prop = entry.getValue().toProperty();
            if (prop != null) {
                resolved.put(entry.getKey(), prop);
            }
        }
        return
                new MemberCollection(
                        resolved
                );
    }

    /**
     * Keeps instance methods with at most two parameters that are neither synthetic nor bridges.
     */
    public final boolean isCollectable(Method m) {
        if (Modifier.isStatic(m.getModifiers())) {
            return false;
        }
        if (m.isSynthetic() || m.isBridge()) {
            return false;
        }
        final Class<?>[] pts = m.getParameterTypes();
        if (pts.length > 2) {
            return false;
        }
        return true;
    }
}
