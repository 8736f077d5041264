package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Handles properties whose concrete type comes from a sibling type id property. Set-up fields are
 * shared between copies, while _typeIds and _tokens hold the state of one bean being read.
 */
public class ExternalTypeHandler
{
    public final JavaType _beanType;

    public final TypeIdProperty[] _properties;
    /**
     * Each value is an Integer, or a List<Integer> when several entries share a name. Each entry
     * is indexed under both its property name and its type id name.
     */
    public final Map<String, Object> _nameToPropertyIndex;
    public final String[] _typeIds;
    public final TokenBuffer[] _tokens;

    public ExternalTypeHandler(JavaType beanType,
                               ExternalTypeHandler.TypeIdProperty[] properties, Map<String, Object> nameToPropertyIndex,
                               String[] typeIds, TokenBuffer[] tokens)
    {
        _beanType = beanType;
        _properties = properties;
        _nameToPropertyIndex = nameToPropertyIndex;
        _typeIds = typeIds;
        _tokens = tokens;
    }

    public static Builder builder(JavaType forType) {
        return new Builder(forType);
    }

    /**
     * Shares the set-up and starts fresh, empty state arrays of the same length. The handler from
     * Builder.build has null state arrays, so per-bean state comes from copy().
     */
    public ExternalTypeHandler(ExternalTypeHandler h)
    {
        _beanType = h._beanType;
        _properties = h._properties;
        _nameToPropertyIndex = h._nameToPropertyIndex;
        int len = _properties.length;
        _typeIds = new String[len];
        _tokens = new TokenBuffer[len];
    }

    public ExternalTypeHandler copy() {
        return new ExternalTypeHandler(this);
    }

    /**
     * Method called to handle a property that may carry an external type id.
     * If the property name matches a type id property, the type id is recorded
     * (or the buffered value is deserialized right away) and true is returned;
     * otherwise nothing is done and false is returned.
     *
     * @param p Parser that points to the value of the property
     * @param ctxt Context for deserialization; needed to create TokenBuffers
     * @param propName Name of property to handle
     * @param bean POJO that has all other properties deserialized; possibly {@code null}
     *
     * @return True if the property was handled as a type id, false if not
     *
     * @throws IOException if there are errors during deserialization
     */
    public boolean handleProperty(JsonParser p, DeserializationContext ctxt,
                                  String propName, Object bean)
            throws IOException
    {
        Object ob = _nameToPropertyIndex.get(propName);
        if (ob == null) {
            return false;
        }
        // Read once and applied to every entry registered under this name.
        String typeId = p.x0();
        if (ob instanceof List<?>) {
            // True if at least one entry treated the name as its type id; the other entries still
            // see the call.
            boolean result = false;
            for (Integer index : (List<Integer>) ob) {
                if (_handleTypePropertyValue(p, ctxt, propName, bean, typeId, index.intValue())) {
                    result = true;
                }
            }
            return result;
        }
        return _handleTypePropertyValue(p, ctxt, propName, bean, typeId, ((Integer) ob).intValue());
    }

    // Records a type id or buffers a property value; deserializes once both are known
    public boolean handleParsedProperty(JsonParser p, DeserializationContext ctxt, String propName,
                                  Object bean) throws IOException
    {
        Object ob = _nameToPropertyIndex.get(propName);
        if (ob == null) {
            return false;
        }
        // A shared name is classed as type id or value by the first index only. Nothing is
        // deserialized here; the pairs are finished later by completeBuild or resolveRemainingIds.
        if (ob instanceof List<?>) {
            Iterator<Integer> indexes = ((List<Integer>) ob).iterator();
            Integer propIndex = indexes.next();
            if (_properties[propIndex].matchesTypeId(propName)) {
            	String typeId = p.x0();
            	p.f1();
            	_typeIds[propIndex] = typeId;
            	while(indexes.hasNext()) {
                	_typeIds[indexes.next().intValue()] = typeId;
                }
            } else {
            	// One buffer is stored for every index sharing the name, not a copy per index.
            	TokenBuffer tb = new TokenBuffer(p, ctxt);
            	tb.i1(p);
            	_tokens[propIndex] = tb;
            	while(indexes.hasNext()) {
            		_tokens[indexes.next().intValue()] = tb;
                }
            }
        	return true;
        }
        int index = ((Integer) ob).intValue();
        boolean doCall = false;

        // Deserialize as soon as the second half of a pair arrives and a bean exists. Otherwise
        // the half is kept for later.
        if (_properties[index].matchesTypeId(propName)) {
            _typeIds[index] = p.x0();
            p.f1();
            if ((bean != null) && (_tokens[index] != null)) {
                doCall = true;
            }
        } else {
            TokenBuffer tb = new TokenBuffer(p, ctxt);
            tb.i1(p);
            _tokens[index] = tb;
            if ((bean != null) && (_typeIds[index] != null)) {
                doCall = true;
            }
        }
        if (doCall) {
            String typeId = _typeIds[index];
            // Cleared before the call, but _tokens is cleared only after it, because
            // _deserializeAndSet reads _tokens[index].
            _typeIds[index] = null;
            _deserializeAndSet(p, ctxt, bean, index, typeId);
            _tokens[index] = null;
        }
        return true;
    }

    /**
     * Method to call in case of creator based deserialization, after creator
     * and all non-external properties have been handled.
     *
     * @param p Parser that points to value for the property that was visited
     * @param ctxt Context for resolving POJOs etc
     * @param buffer Assignments of creator properties
     * @param map Creator used to build the bean from the buffer
     *
     * @throws IOException if there are failures with reading content or resolving types
     */
    public Object completeBuild(JsonParser p, DeserializationContext ctxt,
                                PropertyValueBuffer buffer,
                                PropertyBasedCreator map)
            throws IOException
    {
        final int len = _properties.length;
        // Holds each value until the bean exists, so entries with a negative q() can be set on it
        // afterwards.
        Object[] values = new Object[len];
        
        for (int i = 0; i < len; ++i) {
            String typeId = _typeIds[i];
            final TypeIdProperty prop = _properties[i];
            if (typeId == null) {
                // no type id and no value either: nothing to do
                if (_tokens[i] == null) {
                    continue;
                }
                // fall back to the default type id, if there is one
                if (prop.hasTypeIdClass()) {
                    typeId = prop.resolveTypeId();
                } else {
                    ctxt.n0(_beanType, "Missing external type id property '%s'",
                            prop.getTypeId());
                }
            } else if (_tokens[i] == null) {
                SettableBeanProperty setter = prop.getProperty();
                ctxt.n0(_beanType, "Missing property '%s' for external type id '%s'",
                        setter.getName(), _properties[i].getTypeId());
            }
            // A pair missing either half reaches this call only after the n0 checks above.
            values[i] = _deserialize(p, ctxt, i, typeId);

            // Creator property: assign to the buffer right away
            final SettableBeanProperty prop2Assign = prop.getProperty();
            if (prop2Assign.q() >= 0) {
                buffer.b(prop2Assign, values[i]);
                // But also may need to assign type id
                SettableBeanProperty typeProp = prop.getPairedProperty();
                if ((typeProp != null) && (typeProp.q() >= 0)) {
                    // convert the type id unless the paired property takes a String
                    Object typeId2 = typeId;
                    // A type id is a String, so for any other paired type it is run through a
                    // TokenBuffer and the paired property's v() deserializer.
                    if (!typeProp.getType().x(String.class)) {
                        TokenBuffer tb =  new TokenBuffer(p, ctxt);
                        tb.P0(typeId);
                        JsonParser p2 = tb.g1();
                        typeId2 = typeProp.v().deserialize(p2, ctxt);
                        tb.close();
                    }
                    buffer.b(typeProp, typeId2);
                }
            }
        }
        Object bean = map.a(ctxt, buffer);
        // Anything left that needs setting afterwards?
        for (int i = 0; i < len; ++i) {
            SettableBeanProperty prop = _properties[i].getProperty();
            if (prop.q() < 0) { // unassigned ones
                prop.C(bean, values[i]);
            }
        }        
        return bean;
    }

    public Object resolveRemainingIds(JsonParser p, DeserializationContext ctxt, Object bean) throws IOException {
    	int len = _properties.length;
        for (int i = 0; i < len; ++i) {
            String typeId = _typeIds[i];
        	if (typeId == null) {
        		TokenBuffer tb = _tokens[i];
            	if (tb == null) {
            		continue;
            	}
            	// With no type id, the buffered value alone is tried through TypeDeserializer.a. A
            	// non-null result is set directly and the entry is done.
            	if (tb.k1().f()) {
            		JsonParser p2 = tb.e1(p);
            	    p2.T0();
            	    SettableBeanProperty prop = _properties[i].getProperty();
            	    Object result = TypeDeserializer.a(p2, ctxt, prop.getType());
            	    if (result != null) {
            	        prop.C(bean, result);
            	        continue;
            	    }
            	}
            	if (_properties[i].hasTypeIdClass()) {
                    typeId = _properties[i].resolveTypeId();
                } else {
                    ctxt.p0(bean.getClass(), "Missing external type id property '%s'",
                            _properties[i].getTypeId());
                }
            } else if (_tokens[i] == null) {
                SettableBeanProperty setter = _properties[i].getProperty();
                if (setter.g() || ctxt.d0(DeserializationFeature.FAIL_ON_MISSING_EXTERNAL_TYPE_ID_PROPERTY)) {
                    ctxt.p0(bean.getClass(), "Missing property '%s' for external type id '%s'",
                            setter.getName(), _properties[i].getTypeId());
                }
                // Returns at once, so entries after this one are left as they are.
                return bean;
            }
            _deserializeAndSet(p, ctxt, bean, i, typeId);
        }
        return bean;
    }

    public final Object _deserialize(JsonParser p, DeserializationContext ctxt,
                                        int index, String typeId) throws IOException
    {
        JsonParser p2 = _tokens[index].e1(p);
        JsonToken t = p2.T0();
        // what if we get "null"? No type id property then
        if (t == JsonToken.VALUE_NULL) {
            return null;
        }
        TokenBuffer merged = new TokenBuffer(p, ctxt);
        merged.K0();
        merged.P0(typeId);

        // wrap the buffered value together with the type id
        merged.i1(p2);

        merged.W();
        p2 = merged.e1(p);
        // move to the first token
        p2.T0();
        
        // Returns the value rather than setting it, for use with creator assignment.
        return _properties[index].getProperty().l(p2, ctxt);
    }

    public final void _deserializeAndSet(JsonParser p, DeserializationContext ctxt,
                                            Object bean, int index, String typeId) throws IOException
    {
        JsonParser p2 = _tokens[index].e1(p);
        JsonToken t = p2.T0();
        // null value: set it directly
        if (t == JsonToken.VALUE_NULL) {
        	// Sets null on the bean and does nothing else.
        	_properties[index].getProperty().C(bean, null);
            return;
        }
        TokenBuffer merged = new TokenBuffer(p, ctxt);
        merged.K0();
        merged.P0(typeId);

        // wrap the buffered value together with the type id
        merged.i1(p2);

        merged.W();
        p2 = merged.e1(p);
        // move to the first token
        p2.T0();

        // and finally, assign
        _properties[index].getProperty().m(p2, ctxt, bean);
    }

    public final boolean _handleTypePropertyValue(JsonParser p, DeserializationContext ctxt,
                                                     String propName, Object bean,
                                                     String typeId, int index)
            throws IOException
    {
        if (!_properties[index].matchesTypeId(propName)) {
            return false;
        }
        // value already buffered: deserialize now
        boolean canDeserialize = (bean != null) && (_tokens[index] != null);
        if (canDeserialize) {
        	_deserializeAndSet(p, ctxt, bean, index, typeId);
            // clear stored data, to avoid deserializing+setting twice:
        	_tokens[index] = null;
        } else {
            // nope; need to defer it
        	_typeIds[index] = typeId;
        }
        return true;
    }

    /**
     * Helper class used to contain information about property used for
     * passing type id to use for resolving actual concrete type.
     */
    public static final class TypeIdProperty
    {
        public final SettableBeanProperty _property;

        /**
         * Not final: it is set during Builder.build, and only when the bean has a property named
         * like the type id.
         */
        public SettableBeanProperty _typeIdProperty;

        public final TypeDeserializer _typeDeserializer;

        public final String _typePropertyName;

        public TypeIdProperty(SettableBeanProperty property, TypeDeserializer typeDeser)
        {
            _property = property;
            _typeDeserializer = typeDeser;
            _typePropertyName = typeDeser.i();
        }

        public String resolveTypeId() {
            // A null h() means no default type, so no type id can be derived.
            Class<?> cls = _typeDeserializer.h();
            if (cls == null) {
                return null;
            }
            return _typeDeserializer.j().e(null, cls);
        }

        public SettableBeanProperty getProperty() {
            return _property;
        }

        public SettableBeanProperty getPairedProperty() {
            return _typeIdProperty;
        }

        public String getTypeId() {
            return _typePropertyName;
        }

        public boolean hasTypeIdClass() {
            return (_typeDeserializer.h() != null);
        }

        public boolean matchesTypeId(String actualPropName) {
            return actualPropName.equals(_typePropertyName);
        }

        public void setPairedProperty(SettableBeanProperty prop) {
            _typeIdProperty = prop;
        }
    }

    /**
     * Builder class used for building {@link ExternalTypeHandler} instances.
     */
    public static class Builder
    {
        public final List<TypeIdProperty> _properties = new ArrayList<TypeIdProperty>();
        public final Map<String, Object> _nameToPropertyIndex = new HashMap<String,Object>();
        public final JavaType _beanType;

        public Builder(JavaType t) {
            _beanType = t;
        }

        /**
         * The first index is stored as a bare Integer and the second turns it into a list. The
         * list keeps insertion order, so if "a" and "b" both use type id "t", then "t" maps to [0,
         * 1].
         */
        public final void addIndex(String propName, Integer index) {
            Object ob = _nameToPropertyIndex.get(propName);
            if (ob == null) {
                _nameToPropertyIndex.put(propName, index);
            } else if (ob instanceof List<?>) {
                ((List<Integer>) ob).add(index);
            } else {
                List<Integer> list = new LinkedList<Integer>();
                list.add((Integer) ob);
                list.add(index);
                _nameToPropertyIndex.put(propName, list);
            }
        }

        public void addProperty(SettableBeanProperty property, TypeDeserializer typeDeser)
        {
            // The index is taken before adding, so it is the new entry's array position.
            Integer index = _properties.size();
            _properties.add(new TypeIdProperty(property, typeDeser));
            addIndex(property.getName(), index);
            addIndex(typeDeser.i(), index);
        }

        /**
         * Builds the handler, pairing each type id with the bean property
         * of the same name where there is one.
         */
        public ExternalTypeHandler build(BeanPropertyMap bp)
        {
            final int len = _properties.size();
            ExternalTypeHandler.TypeIdProperty[] properties = new ExternalTypeHandler.TypeIdProperty[len];

            for (int i = 0; i < len; ++i) {
                ExternalTypeHandler.TypeIdProperty prop = _properties.get(i);
                // Pairing is by the type id name; entries with no match stay unpaired.
                SettableBeanProperty idProp = bp.k(prop.getTypeId());
                if (idProp != null) {
                    prop.setPairedProperty(idProp);
                }
                properties[i] = prop;
            }

            return new ExternalTypeHandler(_beanType, properties,
                    _nameToPropertyIndex, null, null);        	
        }
    }
}
