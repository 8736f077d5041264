/*
 * Builds one entry per parameter of a ParameterizedMethod. Each entry pairs the parameter's
 * annotated member with the property definition at the same index (if any) and with reference info
 * looked up through the annotation introspector. The static factory `of` does all lookups in one
 * pass. Afterwards the instance only reads its array by parameter index. Every per-index getter
 * indexes the array directly, so an index outside 0..length-1 throws
 * ArrayIndexOutOfBoundsException.
 */
package unnamed;

public final class IndexedEntries {

    public final AnnotationIntrospector annotationIntrospector;
    public final ParameterizedMethod constructorListInfo;
    public final int length;
    public final Entry[] parameterList;

    public IndexedEntries(final AnnotationIntrospector annotationIntrospector,
            final ParameterizedMethod constructorListInfo, final Entry[] parameterList, final int length) {
        this.annotationIntrospector = annotationIntrospector;
        this.constructorListInfo = constructorListInfo;
        this.parameterList = parameterList;
        this.length = length;
    }

    public static final class Entry {
        public final AnnotatedMember field;
        public final PropertyDefinition property;
        public final ReferenceInfo referenceInfo;

        public Entry(AnnotatedMember field, PropertyDefinition property, ReferenceInfo referenceInfo) {
            this.field = field;
            this.property = property;
            this.referenceInfo = referenceInfo;
        }
    }

    public static IndexedEntries of(final AnnotationIntrospector annotationIntrospector,
            final ParameterizedMethod constructorListInfo, final PropertyDefinition[] properties) {
        // When properties is non-null it must have at least getParameterCount() elements, or the
        // loop below fails partway with an index error.
        final int length = constructorListInfo.getParameterCount();
        final Entry[] parameterList = new Entry[length];
        for (int index = 0; index < length; index++) {
            final AnnotatedMember field = constructorListInfo.createParameterAccess(index);
            final ReferenceInfo referenceInfo = annotationIntrospector.findReferenceInfo(field);
            // A null properties array leaves every entry's property null, which makes getValue,
            // getOrNull and getSource return null for all indexes.
            parameterList[index] = new Entry(field, properties == null ? null : properties[index], referenceInfo);
        }
        return new IndexedEntries(annotationIntrospector, constructorListInfo, parameterList, length);
    }

    public TypeResolution getValue(int paramIndex) {
        final PropertyDefinition property = parameterList[paramIndex].property;
        // Yields a type only when a property exists and is explicitly visible; a missing or
        // non-visible property both give null.
        return property == null ? null : property.isExplicitlyVisible() ? property.getType() : null;
    }

    public TypeResolution getLabel(int paramIndex) {
        final String name = annotationIntrospector.findName(parameterList[paramIndex].field);
        // A null or empty name from the introspector gives null rather than a resolution of an
        // empty label.
        return (name == null || name.isEmpty()) ? null : TypeResolution.of(name);
    }

    /**
     * Returns the index of the single entry whose referenceInfo is null, or -1 if there is none or
     * more than one. For refs [a, null, b] the result is 1. For [null, a, null] it returns -1 as
     * soon as the second null is seen at i=2.
     */
    public int findUniqueNullIndex() {
        int foundIndex = -1;
        for (int i = 0; i < length; ++i) {
            if (parameterList[i].referenceInfo == null) {
                if (foundIndex >= 0) {
                    return -1;
                }
                foundIndex = i;
            }
        }
        return foundIndex;
    }

    public TypeResolution getOrNull(int paramIndex) {
        final PropertyDefinition property = parameterList[paramIndex].property;
        // Unlike getValue, this ignores visibility and returns the property's type whenever a
        // property exists.
        return property != null ? property.getType() : null;
    }

    public ParameterizedMethod getItems() {
        return constructorListInfo;
    }

    public ReferenceInfo getRef(int paramIndex) {
        return parameterList[paramIndex].referenceInfo;
    }

    public int getCount() {
        return length;
    }

    public AnnotatedMember getPoint(int paramIndex) {
        return parameterList[paramIndex].field;
    }

    public PropertyDefinition getSource(int i) { return parameterList[i].property; }

    @Override
    public String toString() {
        return constructorListInfo.toString();
    }

}
