/*
 * Picks, for a requested class, the most specific TypeHolder whose type the class can be assigned
 * to, and remembers the choice per class. getConverter probes a power-of-two open-addressing cache
 * keyed by class identity. On a miss it calls findBestConverter, which narrows the holder list
 * through withoutConverter into new lookups and leaves this lookup's cache alone. A cache update
 * copies the array, inserts into the copy, and then replaces the field; the copy is doubled
 * whenever no empty slot would remain.
 */
package unnamed;

public class ConverterLookup {
    public final TypeHolder[] converters;
    /**
     * The length is always a power of two (16 at first, then doubled), and at least one slot stays
     * null; that null slot is what ends the probe loops in getConverter.
     */
    public ConverterCacheEntry[] cache;

    public ConverterLookup(TypeHolder[] typeHolders) {
        this.converters = typeHolders;
        this.cache = new ConverterCacheEntry[16];
    }

    /**
     * Returns the holder whose type equals clazz if there is one, else the narrowest holder
     * assignable from clazz. It returns null when clazz is null and no holder has a null type, or
     * when nothing matches. It throws IllegalStateException when several holders remain that
     * cannot be ranked. Example: with holders [Object, Number, String] and clazz Integer, String
     * is dropped, then Object is dropped as a supertype of Number, and Number is returned.
     */
    public static TypeHolder findBestConverter(ConverterLookup typeHolderCollection, Class<?> clazz) {
        TypeHolder typeHolder;

        TypeHolder[] converters = typeHolderCollection.converters;
        int count = converters.length;
        int index = count - 1;
        // Scanning from the end means that removing the holder at index leaves every lower index
        // pointing at the same holder.
        while (index >= 0) {
            typeHolder = converters[index];
            Class<?> typeClass = typeHolder.getType();
            if (typeClass == clazz) {
                return typeHolder;
            }

            // A null-typed holder can match only a null clazz, through the equality check above;
            // with a null clazz, every typed holder survives here.
            if (typeClass != null && (clazz == null || typeClass.isAssignableFrom(clazz))) {
                index--;
                continue;
            }

            typeHolderCollection = typeHolderCollection.withoutConverter(index, null);
            converters = typeHolderCollection.converters;
            count = converters.length;
            index--;
        }
        if (clazz != null && count != 0) {
            if (count == 1) {
                return converters[0];
            } else {
                Class holderType;
                for (int j = count - 1; j >= 0; j--) {
                    holderType = converters[j].getType();
                    for (int m = count - 1; m >= 0; m--) {
                        // Drops holder m when its type is a supertype of j's type and restarts j
                        // from the new end, so more general holders give way to more specific
                        // ones.
                        if (m != j && converters[m].getType().isAssignableFrom(holderType)) {
                            typeHolderCollection = typeHolderCollection.withoutConverter(m, null);
                            converters = typeHolderCollection.converters;
                            count = converters.length;
                            j = count - 1;
                        }
                    }
                }

                if (count == 1) {
                    return converters[0];
                } else {
                    // Two unrelated interfaces that clazz both implements would survive the
                    // pruning above and reach this message, which lists each remaining holder's
                    // class and type name.
                    StringBuilder sb = new StringBuilder();
                    sb.append("Unable to find best converter for type \"");
                    sb.append(clazz.getName());
                    sb.append("\" from remaining set: ");
                    for (int i = 0; i < count; i++) {
                        TypeHolder remainingHolder = converters[i];
                        holderType = remainingHolder.getType();
                        sb.append(remainingHolder.getClass().getName());
                        sb.append('[');
                        sb.append(holderType == null ? null : holderType.getName());
                        sb.append("], ");
                    }
                    throw new IllegalStateException(sb.toString());
                }
            }
        } else return null;
    }

    /**
     * Returns a new lookup without the holder at index and with a fresh empty cache; this lookup
     * is not changed. When removed is non-null, its first slot receives the dropped holder.
     */
    public ConverterLookup withoutConverter(int index, TypeHolder[] removed) {
        TypeHolder[] currentHolders = this.converters;
        int count = currentHolders.length;
        if (index >= count) {
            throw new IndexOutOfBoundsException();
        } else {
            if (removed != null) {
                removed[0] = currentHolders[index];
            }

            TypeHolder[] newHolders = new TypeHolder[count - 1];
            int newIndex = 0;

            for (int oldIndex = 0; oldIndex < count; ++oldIndex) {
                if (oldIndex != index) {
                    newHolders[newIndex++] = currentHolders[oldIndex];
                }
            }

            return new ConverterLookup(newHolders);
        }
    }

    public TypeHolder getConverter(Class<?> rawType) throws IllegalStateException {
        ConverterCacheEntry[] cacheEntries = this.cache;
        int cacheSize = cacheEntries.length;
        int index;
        boolean needsSearch;
        if (rawType == null) {
            index = 0;
            needsSearch = true;
        } else {
            // Masking with cacheSize - 1 keeps the start inside the table because the size is a
            // power of two. For example, hash 0x35 with 16 slots starts at slot 5; a null class
            // starts at slot 0.
            index = rawType.hashCode() & cacheSize - 1;
            needsSearch = false;
        }

        while (true) {
            if (!needsSearch) {
                ConverterCacheEntry entry = cacheEntries[index];
                if (entry != null) {
                    // Keys compare by identity, so a cached null converter is also returned
                    // without searching again.
                    if (entry.type == rawType) {
                        return entry.converter;
                    }

                    // Linear probing: past the last slot, the flag makes the next pass wrap around
                    // to slot 0.
                    if (++index >= cacheSize) {
                        needsSearch = true;
                    }
                    continue;
                }
            } else {
                needsSearch = false;
                index = 0;

                continue;
            }

            // Reaching this point means slot index is empty, and the result is stored there even
            // when it is null. If findBestConverter throws, nothing is cached.
            TypeHolder converter = findBestConverter(this, rawType);
            ConverterCacheEntry newEntry = new ConverterCacheEntry(rawType, converter);
            // The live array is copied rather than written, and the field is swapped only at the
            // end.
            ConverterCacheEntry[] updatedCache = cacheEntries.clone();
            updatedCache[index] = newEntry;

            boolean hasEmptySlot = false;
            for (int i = 0; i < cacheSize; i++) {
                if (updatedCache[i] == null) {
                    hasEmptySlot = true;
                    break;
                }
            }

            // A full copy is rehashed into twice as many slots. For example, the 16th insertion
            // into 16 slots moves every entry into 32 slots, so a free slot always remains.
            if (!hasEmptySlot) {
                int newCacheSize = cacheSize << 1;
                ConverterCacheEntry[] expandedCache = new ConverterCacheEntry[newCacheSize];

                for (int i = 0; i < cacheSize; ++i) {
                    ConverterCacheEntry existingEntry = updatedCache[i];
                    int newHashCode;
                    // Rehashing uses the same start rule and wraparound as the lookup, with
                    // hasEmptySlot reused as the wrap flag.
                    if (existingEntry.type == null) {
                        newHashCode = 0;
                        hasEmptySlot = true;
                    } else {
                        newHashCode = existingEntry.type.hashCode() & newCacheSize - 1;
                        hasEmptySlot = false;
                    }

                    while (true) {
                        if (!hasEmptySlot) {
                            if (expandedCache[newHashCode] == null) {
                                expandedCache[newHashCode] = existingEntry;
                                break;
                            }

                            if (++newHashCode >= newCacheSize) {
                                hasEmptySlot = true;
                            }
                        } else {
                            hasEmptySlot = false;
                            newHashCode = 0;
                        }
                    }
                }

                this.cache = expandedCache;


            } else {
                this.cache = updatedCache;

            }

            return converter;
        }
    }

    public int getConverterCount() {
        return this.converters.length;
    }

    /**
     * Pairs a class with the holder chosen for it; converter is null when no holder matched.
     */
    public static class ConverterCacheEntry {
        public final Class<?> type;
        public final TypeHolder converter;

        public ConverterCacheEntry(Class<?> clazz, TypeHolder typeHolder) {
            this.type = clazz;
            this.converter = typeHolder;
        }
    }
}
