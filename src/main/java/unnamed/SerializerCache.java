package unnamed;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Cache of shared serializer instances, keyed by class or value type.
 */
public final class SerializerCache
{
    /*
    /**********************************************************
    /* Data storage
    /**********************************************************
     */
    /**
     * Shared serializers, keyed by type and a flag.
     */
    public final HashMap<CacheKey, Serializer<Object>> serializers;

    /**
     * Lookup built from the serializers; cleared whenever a new entry is added.
     */
    public final AtomicReference<SerializerLookup> cachedProvider;

    /*
    /**********************************************************
    /* Construction
    /**********************************************************
     */

    public SerializerCache()
    {
        serializers = new HashMap<CacheKey, Serializer<Object>>(64);
        cachedProvider = new AtomicReference<SerializerLookup>();
    }

    /*
    /**********************************************************
    /* Creating serializer providers
    /**********************************************************
     */

    /**
     * Method that can be called to create and construct an actual
     * {@link SerializerLookup} to use,
     * based on collected/cached serializers.
     *
     * @return Serializer provider constructed
     */
    public synchronized SerializerLookup getProvider() {
    	// Building happens under the lock, so only one thread constructs and stores a lookup from
    	// the current map contents.
    	SerializerLookup provider =cachedProvider.get();
        if (provider == null) {
            provider = SerializerLookup.from(serializers);
            cachedProvider.set(provider);
        }
        return provider;
    }

    /*
    /**********************************************************
    /* Methods for accessing cached serializers via provider
    /**********************************************************
     */

    /**
     * Method for adding a new serializer that was constructed,
     * so that it can possibly be shared by other threads.
     * Resolvable serializers are resolved against the given context.
     */
    public void addTypedSerializer(ValueType cls, Serializer<Object> ser,ResolutionContext prov) throws SerializerException {
        synchronized (this) {
            CacheKey key = new CacheKey(cls, false);
            // Only a new key clears the cached lookup. Replacing the serializer of an existing key
            // keeps the previous lookup.
            if (serializers.put(key, ser) == null) { // newie, mark to invalidate providers
                cachedProvider.set(null);
            }
            // Resolution runs after the entry is in the map and under the reentrant monitor, so
            // resolve can call back into this cache and find this serializer.
            if(ser instanceof Resolvable){
            	 ((Resolvable)ser).resolve(prov);
            }
        }
    }

    public void addTypedAndClassSerializer(Class<?> cls, ValueType cls2, Serializer<Object> ser,ResolutionContext prov) throws SerializerException {
        synchronized (this) {
            // The same serializer is stored under both the class key and the type key. The lookup
            // is cleared if either key is new.
            Object previousByClass = serializers.put(new CacheKey(cls, false), ser);
            Object previousByType = serializers.put(new CacheKey(cls2, false), ser);
            if ((previousByClass == null) || previousByType == null) { // newie, mark to invalidate providers
                cachedProvider.set(null);
            }
            if(ser instanceof Resolvable){
           	 ((Resolvable)ser).resolve(prov);
           }
        }
    }

    public void addUntypedSerializer(ValueType cls, Serializer<Object> ser) {
        synchronized (this) {
            // Untyped entries use flag true and typed ones use false, so one type can hold two
            // different serializers.
            if (serializers.put(new CacheKey(cls, true), ser) == null) { // newie, mark to invalidate providers
                cachedProvider.set(null);
            }
        }
    }

    public void addUntypedClassSerializer(Class<?> cls, Serializer<Object> ser) {
        synchronized (this) {
            if (serializers.put(new CacheKey(cls, true), ser) == null) { // newie, mark to invalidate providers
                cachedProvider.set(null);
            }
        }
    }
    /**
     * Method that can be used to get hands on an actual {@link SerializerLookup}
     * built from the cached serializers. It is the cached one if present,
     * otherwise a new one is constructed.
     *
     * @return Serializer provider previously constructed
     */
    public SerializerLookup getCachedProvider() {
    	// This lock-free read is the fast path. Only when nothing is cached does it fall back to
    	// the synchronized build.
    	SerializerLookup provider = cachedProvider.get();
        if (provider != null) {
            return provider;
        }
        return getProvider();
    }

    public Serializer<Object> findUntypedSerializer(ValueType key)
    {
        synchronized(this) {
                // Reads take the same lock as writes because HashMap is not safe for concurrent
                // access.
                return serializers.get(new CacheKey(key, true));
        }
    }

    public Serializer<Object> findUntypedClassSerializer(Class<?> key) 
    {
        synchronized(this) {
                return serializers.get(new CacheKey(key, true));
        }
    }
    
    public Serializer<Object> findTypedSerializer(ValueType key) {
        synchronized(this) {
                return serializers.get(new CacheKey(key, false));
        }
    }

    public Serializer<Object> findTypedClassSerializer(Class<?> key) 
    {
        synchronized(this) {
                return serializers.get(new CacheKey(key, false));
        }
    }
}
