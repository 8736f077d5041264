/*
 * Serializes a single Map.Entry as an object holding one key/value field. createContextual
 * resolves the key and value serializers and the inclusion rule for a property, then returns a
 * fresh instance through withResolved. At write time, serializeFields chooses a key serializer (a
 * dedicated one for null keys) and a value serializer (the static one, or one found in the
 * dynamicSerializers cache). It skips the entry when the value is suppressed and otherwise writes
 * the key, then the value. dynamicSerializers is the only field reassigned outside the
 * constructors; it is replaced whenever a lookup returns an extended cache.
 */
package unnamed;

import java.io.IOException;
import java.util.Map;

/**
 * Serializer used for serializing {@link Map.Entry} values.
 */
@TypeMarker
public class MapEntrySerializer
	extends ContextualSerializer<Map.Entry<?, ?>>
	implements ContextualSerializerMarker
{
    /**
     * keyType drives key serializer lookups; declaredValueType drives static typing, default-value
     * comparison and specialized value types.
     */
    public final Annotations keyType, valueType, declaredValueType;
    
    /**
     * Whether static types should be used for serialization of values
     * or not (if not, dynamic runtime type is used)
     */
    public final boolean secondaryType;

    // Optional overrides from annotations
    public ValueDeserializer<Object> keySerializer, valueSerializer;

    /**
     * Cache of value serializers keyed by runtime class; each lookup through the two _find methods
     * may swap in the extended cache it returns.
     */
    public SerializerLookup dynamicSerializers;    

    /**
     * Value inclusion rule: null means no value-based suppression, NON_EMPTY_MARKER means skip
     * values their serializer reports empty, and any other object means skip values equal to it.
     */
    public final Object suppressedValue;
    /**
     * When true, entries whose value is null are left out entirely.
     */
    public final boolean suppressNulls;
    public final BeanProperty property;    
    
    /**
     * Optional type serializer; when present, values are written with serializeWithType instead of
     * serialize.
     */
    public final Serializer typeSerializer;            

    /**
     * Marker value used with filters, to indicate that value is not used
     * as baseline for comparisons
     */
    public final static Object NON_EMPTY_MARKER = Inclusion.Mode.NON_EMPTY;
    
    /*
    /**********************************************************
    /* Life-cycle
    /**********************************************************
     */

    public MapEntrySerializer(Annotations keyType, Annotations valueType,
            Annotations dclValueType,
            boolean staticValueType, Serializer vts, BeanProperty prop)
    {
        // Starts with an empty serializer cache and no suppression; the key and value serializers
        // stay null until createContextual resolves them.
        super(keyType);
        this.keyType = keyType;
        this.valueType = valueType;
        declaredValueType = dclValueType;
        secondaryType = staticValueType;
        property = prop;
        typeSerializer = vts;
        dynamicSerializers = SerializerLookup.empty();
        suppressedValue = null;
        suppressNulls = false;
    }

    /**
     * Copy-constructor; type serializer and property are taken from the arguments.
     */
    public MapEntrySerializer(MapEntrySerializer src, BeanProperty property,
            Serializer vts, ValueDeserializer<?> keySer,
            ValueDeserializer<?> valueSer, Object suppressableValue, boolean suppressNulls)
    {
        // Shares the source's serializer cache; the passed vts replaces the source's type
        // serializer.
        super(Map.class, false);
        keyType = src.keyType;
        valueType = src.valueType;
        this.declaredValueType = src.declaredValueType;
        this.secondaryType = src.secondaryType;
        this.typeSerializer = vts;
        this.keySerializer = (ValueDeserializer<Object>) keySer;
        this.valueSerializer = (ValueDeserializer<Object>) valueSer;
        this.dynamicSerializers = src.dynamicSerializers;
        this.property = property;
        suppressedValue = suppressableValue;
        this.suppressNulls = suppressNulls;
    }

    /**
     * Keeps the current type serializer and swaps in the resolved serializers and inclusion
     * settings.
     */
    public MapEntrySerializer withResolved(BeanProperty property,
            ValueDeserializer<?> keySer, ValueDeserializer<?> valueSer,
            Object suppressableValue, boolean suppressNulls)
    {
        return new MapEntrySerializer(this,
                property, typeSerializer, keySer, valueSer,
                suppressableValue, suppressNulls);
    }

    @Override
    public ContextualSerializer<?> withValueTypeSerializer(Serializer vts) {
           // Only the type serializer changes; every other setting is carried over.
           return new MapEntrySerializer(this,
                    property, vts, keySerializer, valueSerializer,
                    suppressedValue, suppressNulls);
        }
    
    public Annotations getContentType() {
        return declaredValueType;
    }
    
    /*
    /**********************************************************
    /* Public API
    /**********************************************************
     */
    
    public MapEntrySerializer withFilterId(Object filterId, boolean suppressNulls) {
        // Compares by identity: returns this only when the same filter object and the same null
        // flag are already set, and a copy otherwise.
        if ((suppressedValue == filterId)
                && (this.suppressNulls == suppressNulls)) {
            return this;
        }
        return new MapEntrySerializer(this,
                property, typeSerializer, keySerializer, valueSerializer,
                filterId, suppressNulls);
    }

    /**
     * Resolves the key and value serializers and the inclusion settings
     * for the given property.
     */
    @Override
    public ValueDeserializer<?> createContextual(SerializerProvider provider,        
           BeanProperty property) throws MappingException
    {
        AnnotationIntrospector intr = provider.getAnnotationIntrospector();

        // Without a property there is no member to read annotations from, so the annotation
        // lookups below are skipped.
        EnumValueAccessor ann = (property == null) ? null : property.getMember();

        ValueDeserializer<Object> keySer = null;
        ValueDeserializer<Object> valueSer = null;
        // Serializers declared by annotations on the property
        if (ann != null && intr != null) {
            Object serDef = intr.findKeySerializer(ann);
            if (serDef != null) {
                keySer = provider.serializerInstance(ann, serDef);
            }
            Object serDef2 = intr.findContentSerializer(ann);
            if (serDef2 != null) {
                valueSer = provider.serializerInstance(ann, serDef2);
            }
        }

        // First, find content
        ValueDeserializer<?> ser = findContextualValueSerializer(provider, property,
                (valueSer == null) ? valueSerializer : valueSer);
        // and if not found, consider static value type if static typing enabled
        if ((ser == null) && secondaryType &&
            !declaredValueType.isJavaLangObject()) {
            // The static fallback applies only when secondaryType is on and the declared value
            // type is more specific than Object. Otherwise ser may stay null, and values are then
            // resolved by runtime class at write time.
            ser = provider.findContentValueSerializer(declaredValueType, property);            
        }
        // Key serializer order: annotation, then the existing one, then a provider lookup by
        // keyType. Only explicit serializers get secondary contextualization.
        if (keySer == null) {
            keySer = keySerializer;
        }
        if (keySer == null) { // no explicit annotation, get one from provider
            keySer = provider.findKeySerializer(keyType, property);
        } else {
            keySer = provider.handleSecondaryContextualization(keySer, property);
        }
        
        Object suppressableValue;
        boolean suppressNull; 
        
        if (property != null) {
            // The property's inclusion setting decides which values are suppressed; a null setting
            // or USE_DEFAULTS keeps this instance's current settings.
            Inclusion.Value incl = property.findInclusion(provider.getConfig(), null);
            if (incl == null) {
                suppressableValue = suppressedValue;
                suppressNull = suppressNulls;
            } else {
                Inclusion.Mode mode = incl.getMode();
                if (mode == Inclusion.Mode.USE_DEFAULTS) {
                    suppressableValue = suppressedValue;
                    suppressNull = suppressNulls;
                } else {
                    // Every explicit mode except the final default branch suppresses nulls; CUSTOM
                    // may override this below.
                    suppressNull = true;
                    switch (mode) {
                    case NON_DEFAULT:
                        // NON_DEFAULT compares values against the declared type's default value;
                        // array defaults pass through ArrayUtils.copy first.
                        suppressableValue = BeanUtils.getDefaultValue(declaredValueType);
                        if (suppressableValue != null) {
                            if (suppressableValue.getClass().isArray()) {
                                suppressableValue = ArrayUtils.copy(suppressableValue);
                            }
                        }
                        break;
                    case NON_ABSENT:
                        // only reference types have an absent value
                        suppressableValue = null;
                        // Non-reference types keep a null comparison value, so they only drop
                        // nulls, as NON_NULL does.
                        if (declaredValueType.hasReferenceType()) {
                            suppressableValue = NON_EMPTY_MARKER;
                        }
                        break;
                    case NON_EMPTY:
                        suppressableValue = NON_EMPTY_MARKER;
                        break;
                    case CUSTOM:
                        // The filter object becomes the comparison value. isEmpty and
                        // serializeFields test it with equals, so an entry is skipped when
                        // filter.equals(value) returns true.
                        suppressableValue = provider.includeFilterInstance(null,
                                incl.getFilter());
                        // without a filter, treat like "non-null" case:
                        if (suppressableValue == null) {
                            suppressNull = true;
                        } else {
                            suppressNull = provider.includeFilterSuppressNulls(suppressableValue);
                        }
                        break;
                    case NON_NULL:
                        // all skipped, except for actual null refs:
                        suppressableValue = null;
                        break;
                    // Any mode not listed keeps every value, nulls included.
                    default:
                        suppressableValue = null;
                        suppressNull = false;
                        break;
                    }
                }
            }
        } else {
            // Without a property, the current settings carry over unchanged.
            suppressableValue = suppressedValue;
            suppressNull = suppressNulls;
        }
        // Always builds a new instance, even when nothing changed, so this instance keeps its own
        // configuration.
        return withResolved(property, keySer, ser, suppressableValue, suppressNull);
    }

    public final ValueDeserializer<Object> _findKeySerializer(SerializerLookup serializers,
    		  Annotations noType, SerializerProvider provider) throws MappingException
   {
        // The lookup returns a serializer together with a possibly extended cache. Storing that
        // cache lets later values of the same type skip the lookup.
        SerializerLookup.Result result = serializers.findPrimarySerializer(noType, provider, property);
        if (serializers != result.lookup) {
            dynamicSerializers = result.lookup;
        }
        return result.serializer;
    }

    public final ValueDeserializer<Object> _findValueSerializer(SerializerLookup serializers,
    		  Class<?> cls, SerializerProvider provider) throws MappingException
   {
        // Same pattern as _findKeySerializer, but the cache is queried by runtime class.
        SerializerLookup.Result result = serializers.findSecondarySerializer(cls, provider, property);
        if (serializers != result.lookup) {
            dynamicSerializers = result.lookup;
        }
        return result.serializer;
    }

    /*
    /**********************************************************
    /* JsonSerializer impl
    /**********************************************************
     */

    @Override
    public boolean isEmpty(SerializerProvider provider, Map.Entry<?, ?> value)
    {
        // An entry counts as empty when its value would be suppressed. Null values follow
        // suppressNulls, and with no suppression value set, nothing else is empty.
        Object valueElem = value.getValue();
        if (valueElem == null) {
            return suppressNulls;
        }
        if (suppressedValue == null) {
            return false;
        }
        ValueDeserializer<Object> ser = valueSerializer;
        if (ser == null) {
            // if no static type can check dynamic
            ser = dynamicSerializers.serializerFor(valueElem.getClass());
            if (ser == null) {
                // A failed serializer lookup makes the entry count as not empty instead of
                // propagating the error.
                try {
                    ser = _findValueSerializer(dynamicSerializers,
                            valueElem.getClass(), provider);
                } catch (MappingException e) {
                    return false;
                }
            }
        }
        // The marker is compared by identity. Any other suppression value uses equals; for
        // example, a suppressedValue of Integer 0 makes an entry whose value is Integer 0 empty.
        if (suppressedValue == NON_EMPTY_MARKER) {
            return ser.isEmpty(provider, valueElem);
        }
        return suppressedValue.equals(valueElem);
    }

    
    @Override
    public void serialize(Map.Entry<?, ?> value, JsonGenerator jgen, SerializerProvider provider)
        throws IOException
    {
    	// Each entry becomes one object that wraps its single key/value pair.
    	jgen.writeStartObject(value);    	
    	serializeFields(value, jgen, provider);
        jgen.writeEndObject();
    }
    
    public void serializeFields(Map.Entry<?, ?> value, JsonGenerator jgen, SerializerProvider provider)
            throws IOException
        {
            final Serializer typeSer = typeSerializer;
            
            final Object keyElem = value.getKey();
            // Null keys get a dedicated serializer from the provider. Other keys use
            // keySerializer, so createContextual must have set it before serialization.
            ValueDeserializer<Object> keySer = (keyElem == null) ?
                    provider.findNullKeySerializer(keyType, property) : keySerializer;
            final Object valueElem = value.getValue();
            ValueDeserializer<Object> valueSer;
            if (valueElem == null) {
                // Null values are either dropped together with their key or written with the
                // provider's default null serializer.
                if(suppressNulls) return;
                valueSer = provider.getDefaultNullValueSerializer();
            } else {
                valueSer = valueSerializer;
                if (valueSer == null) { // no static type; use actual Class type
                    final Class<?> cc = valueElem.getClass();
                    valueSer = dynamicSerializers.serializerFor(cc);
                    if (valueSer == null) {
                        // For a final declared type, the lookup uses a specialized type built from
                        // the declared type and the runtime class; otherwise it uses the runtime
                        // class alone.
                        if (declaredValueType.isFinal()) {
                        	Annotations t = provider.constructSpecializedType(declaredValueType, cc);
                        	valueSer = _findKeySerializer(dynamicSerializers, t, provider);
                        } else {
                            valueSer = _findValueSerializer(dynamicSerializers, cc, provider);
                        }
                    }
                }
                // Then: should we further skip entry if value is "empty"?
                if (suppressedValue != null) {
                    // Suppression is checked only after the value serializer is known, because the
                    // NON_EMPTY check asks that serializer.
                    if (suppressedValue == NON_EMPTY_MARKER && valueSer.isEmpty(provider, valueElem)) {
                        return;
                    }
                    if (suppressedValue.equals(valueElem)) {
                        return;
                    }
                }
            }
            // The key is written before the value. Only failures while writing the value are
            // wrapped with the entry and key text; key failures propagate directly.
            keySer.serialize(keyElem, jgen, provider);
            try {
                if (typeSer == null) {
                    valueSer.serialize(valueElem, jgen, provider);
                } else {
                    valueSer.serializeWithType(valueElem, jgen, provider, typeSer);
                }
            } catch (Exception e) {
                wrapAndThrow(provider, e, value, ""+keyElem);
            }
        }
    
    @Override
    public void serializeWithType(Map.Entry<?, ?> value, JsonGenerator jgen,
            SerializerProvider provider, Serializer typeSer)
        throws IOException
    {
        // The type prefix and suffix bracket the same fields that serialize writes, with the type
        // id tied to an object start.
        jgen.setCurrentValue(value);
        final WritableTypeId typeIdDef = typeSer.writeTypePrefix(jgen, typeSer.typeId(value, JsonToken2.START_OBJECT));
        serializeFields(value, jgen, provider);
        typeSer.writeTypeSuffix(jgen, typeIdDef);
    }    	
}
