/*
 * Maps classes to string type ids, and ids back to types. construct fills either the
 * class-name-to-id map for writing or the id-to-type map for reading, depending on which flag is
 * set. idFromClass fills typeNames lazily under a lock: it tries a config-derived name first and
 * falls back to the simple class name. lookupType reads idToType directly and has no fallback.
 */
package unnamed;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class TypeNameIdResolver extends kt3
{
    public final Map<String, String> typeNames;
    public final m52<?> config;

    /**
     * Mapping from String type identifiers to type (class).
     */
    public final Map<String, vr1> idToType;

    /**
     * A serialization-only instance gets a null idToType, so b, c and lookupType throw
     * NullPointerException on it.
     */
    public TypeNameIdResolver(m52<?> config, vr1 baseType,
            Map<String, String> typeNames, Map<String, vr1> idToType)
    {
        super(baseType, config.y());
        this.config = config;
        this.typeNames = typeNames;
        this.idToType = idToType;
    }

    /**
     * Strips the package name. For example, "a.b.Outer$Inner" gives "Outer$Inner", so nested
     * classes keep their $ part.
     */
    public static String simpleNameOf(Class<?> cls)
    {
        String n = cls.getName();
        int ix = n.lastIndexOf('.');
        if (ix >= 0) {
            n = n.substring(ix+1);
        }
        return n;
    }

    /**
     * Factory method for constructing instances.
     */
    public static TypeNameIdResolver construct(m52<?> config, vr1 baseType,
            Collection<ye2> subtypes, boolean forSer, boolean forDeser)
    {
        // sanity check
        if (forSer == forDeser) throw new IllegalArgumentException();

        Map<String,String> typeNames = null;
        Map<String,vr1> typeIds = null;

        // Exactly one flag is set at this point. For deserialization, typeNames is an empty
        // TreeMap that idFromClass may still fill later.
        if (forSer) {
            typeNames = new HashMap<>();
        } else { // forDeser, then; otherwise there is an exception call above
            typeIds = new HashMap<>();
            typeNames = new TreeMap<>();
        }
        if (subtypes != null) { // can this ever be null? Just in case
            for (ye2 t : subtypes) {
                Class<?> cls = t.b();
                String id;
                // Uses the explicit name from a() when c() is true, and the simple class name
                // otherwise.
                if (t.c()) {
                    id = t.a();
                } else {
                    id = simpleNameOf(cls);
                }
                if (forSer) {
                    typeNames.put(cls.getName(), id);
                }
                if (forDeser) {
                    // When two subtypes share an id, a later class that is a supertype of the
                    // registered one is skipped, so the more specific class keeps the id. For
                    // example, Dog then Animal keeps Dog, and Animal then Dog ends with Dog.
                    vr1 prev = typeIds.get(id);
                    if (prev != null) {
                        if (cls.isAssignableFrom(prev.p())) {
                            continue;
                        }
                    }
                    typeIds.put(id, config.f(cls));
                }
            }
        }
        return new TypeNameIdResolver(config, baseType, typeNames, typeIds);
    }

    @Override
    public String e(Object value, Class<?> type)
    {
        // A null value falls back to the declared type.
        if (value == null) {
            return idFromClass(type);
        }
        return a(value);
    }
    
    public String idFromClass(Class<?> type)
    {
        if (type == null) {
            return null;
        }
        // Resolves the class through a.F(type).p() and keys the cache by that class's full name.
        Class<?> clz = a.F(type).p();
        String n = clz.getName();
        String name;
        
        // The lock guards typeNames against concurrent lazy inserts, since neither map type is
        // synchronized.
        synchronized (typeNames) {
            name = typeNames.get(n);
            if (name == null) {
                // When config.B() is true, the name comes from config.g().X applied to the class
                // description. A null result falls through to the simple class name.
                if (config.B()) {
                    qc0 typeDesc = config.A(clz);
                    name = config.g().X(typeDesc.t());
                }
                if (name == null) {
                    name = simpleNameOf(clz);
                }
                // The result is cached, so later calls for the same class skip the derivation.
                typeNames.put(n, name);
            }
        }
        return name;
    }
    
    @Override
    public String toString()
    {
        return String.format("[%s; id-to-type=%s]",
                getClass().getName(), idToType);
    }

    @Override
    public String a(Object value)
    {
        return idFromClass(value.getClass());
    }

    @Override
    public String b() {
        // Copies the ids into a TreeSet so they print in sorted order, for example "[Cat, Dog]".
        TreeSet<String> ids = new TreeSet<>(idToType.keySet());
        return ids.toString();
    }
    
    @Override
    public vr1 c(et0 context, String id)
    {
        return lookupType(id);
    }

    /**
     * Unknown ids return null.
     */
    public vr1 lookupType(String id) {
        return idToType.get(id);
    }

}
