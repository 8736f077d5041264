/*
 * Indexes a bean's gb3 properties by name and, through deserialize, builds an object from values
 * collected in a zv2 buffer. The constructor keeps every property in the properties array in the
 * given order. It registers under its name each property whose A() is false, optionally
 * case-insensitively, and also registers alias names from c(config) when viewMatching is on.
 * construct and constructSimple first swap each property whose x() is false for the result of L
 * before building the map. startBuilding creates the buffer that deserialize later consumes.
 */
package unnamed;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public final class PropertyMap
{
    /**
     * Mapping from property names to properties
     */
    public final HashMap<String, gb3> propertiesByName;

    public final fx3 context;

    public final int size;

    public final gb3[] properties;

    public PropertyMap(yw0 ctxt, fx3 context, gb3[] props, boolean caseInsensitive, boolean viewMatching)
    {
    	this.context = context;
        if (caseInsensitive) {
            propertiesByName = new CaseInsensitiveMap();
        } else {
            propertiesByName = new HashMap<>();
        }

        size = props.length;
    	properties = new gb3[size];

        int i = 0;
        // Alias names are registered first, so the primary names put in the loop below overwrite
        // any alias with the same key.
        if (viewMatching) {
            xw0 config = ctxt.h();
            for (gb3 prop : props) {
                if (prop.A()) continue;

                List<uv2> views = prop.c(config);
                if (!views.isEmpty()) {
                    for (uv2 affId : views) {
                        propertiesByName.put(affId.c(), prop);
                    }
                }
            }
        }
        // Properties skipped by name still take their slot in properties and count toward size;
        // they just cannot be found through findProperty.
        for (i = 0; i < size; i++) {
            gb3 prop = props[i];
            properties[i] = prop;
            if (!prop.A()) {
               propertiesByName.put(prop.getName(), prop);
            }
        }
    }

    public static PropertyMap construct(yw0 ctxt,
            fx3 context, gb3[] props, yc0 contextAnnotations)
        throws st1
    {
        final int len = props.length;
        gb3[] fixed = new gb3[len];
        for (int i = 0; i < len; ++i) {
            gb3 prop = props[i];
            // Properties whose x() is true are kept as they are. The others are replaced by what L
            // returns for ctxt.w of their type.
            if (!prop.x()) {
                prop = prop.L(ctxt.w(prop.getType(), prop));
            }
            fixed[i] = prop;
        }
        // The case-insensitive flag comes from q() and the view-matching flag from o() on the
        // context annotations.
        return new PropertyMap(ctxt, context, fixed,
                contextAnnotations.q(),
                contextAnnotations.o());
    }
    
    public static PropertyMap constructSimple(yw0 ctxt,
            fx3 context, gb3[] props, boolean caseInsensitive)
        throws st1
    {
        final int len = props.length;
        gb3[] fixed = new gb3[len];
        for (int i = 0; i <len; ++i) {
            gb3 prop = props[i];
            if (!prop.x()) {
                prop = prop.L(ctxt.w(prop.getType(), prop));
            }
            fixed[i] = prop;
        }
        // Passes false for viewMatching, so constructSimple never registers alias names.
        return new PropertyMap(ctxt, context, fixed, caseInsensitive, false);
    }

    /**
     * Builds the value from the buffered properties and applies the
     * buffered property values to it.
     */
    public Object deserialize(yw0 ctxt, zv2 buffer)
            throws IOException
    {
        // When context.p returns null, the buffered values are not applied and null is returned.
        Object bean = context.p(ctxt, properties, buffer);
        if (bean != null) {
            // buffer.h may return a different object, and the buffered values are applied to that
            // returned object.
            bean = buffer.h(ctxt, bean);
            // Walks the linked entries from buffer.f() through each entry's a field, and applies
            // each one to the bean in list order.
            for (yv2 pb = buffer.f(); pb != null; pb = pb.a) {
                pb.a(bean);
            }
            
        }
        return bean;
    }

    /**
     * Method for locating property that matches given name.
     * 
     * @return Property matching name, if found; null if none
     */
    public gb3 findProperty(String propertyName) {
        return propertiesByName.get(propertyName);
    }

    public zv2 startBuilding(eu1 p,
            yw0 ctxt, lk2 presenceIds) {
        // The buffer is sized by size, which includes properties that are not registered by name.
        return new zv2(p, ctxt, size, presenceIds);
    }

    /**
     * Map that lower-cases keys on insertion and lookup.
     */
    public static class CaseInsensitiveMap extends HashMap<String,gb3>
    {
        @Override
        public gb3 put(String key, gb3 value) {
            // Keys are lower-cased on insert, so "Name" and "NAME" share one entry and the later
            // put wins.
            return super.put(key.toLowerCase(), value);
        }

        @Override
        public gb3 get(Object key0) {
            // The key is cast to String, so a non-String key throws ClassCastException and a null
            // key throws NullPointerException.
            String key = ((String) key0).toLowerCase();
            return super.get(key);
        }
    }
}
