package unnamed;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Base for configurations that share one context and hold a fixed bit set of options. All fields
 * are final, so a different setting means a new instance.
 */
public abstract class ConfigBase<T extends ConfigBase<T>>
    implements TypeHandlerFactory.ClassResolver, Serializable
{
    public static final Inclusion.Value DEFAULT_INCLUSION = Inclusion.Value.empty();

    public static final FormatRules.Value DEFAULT_FORMAT = FormatRules.Value.empty();

    /*
    /**********************************************************************
    /* Internal configuration state
    /**********************************************************************
     */

    /**
     * Collection of basic configuration settings, shared with the
     * configuration instances copied from this one.
     */
    public final ConfigContext baseContext;

    /**
     * Bitmap that contains information about which {@link MapperOption}s
     * are enabled or disabled.
     */
    public final int featureFlags;
    
    /*
    /**********************************************************************
    /* Life-cycle
    /**********************************************************************
     */

    /**
     * @param ctxt Basic configuration aspects container
     * @param configFeatureFlags Bit-field of {@link MapperOption}s enabled
     */
    public ConfigBase(ConfigContext ctxt, int configFeatureFlags) {
        this.baseContext = ctxt;
        featureFlags = configFeatureFlags;
    }

    /**
     * Copy constructor that keeps the context of the source and uses the
     * given feature flags.
     *
     * @param src Base instance to copy values from
     * @param configFeatureFlags Feature flags to use
     */
    public ConfigBase(ConfigBase<T> src, int configFeatureFlags)
    {
        // The context object is shared with the source, not copied.
        baseContext = src.baseContext;
        featureFlags = configFeatureFlags;
    }

    /**
     * Copy constructor that keeps the feature flags of the source and uses
     * the given context.
     *
     * @param src Base instance to copy values from
     * @param ctxt New context instance to use
     */
    public ConfigBase(ConfigBase<T> src, ConfigContext ctxt)
    {
        baseContext = ctxt;
        featureFlags = src.featureFlags;
    }

    /**
     * Combines the masks of all constants of the given enum that are
     * enabled by default.
     */
    public static <F extends Enum<F> & OptionFlag> int collectDefaults(Class<F> enumClass)
    {
        // Example: if the defaults have masks 0x1 and 0x4, the result is 0x5. If no constant is on
        // by default, the result is 0.
        int flags = 0;
        for (F value : enumClass.getEnumConstants()) {
            if (value.enabledByDefault()) {
                flags |= value.getMask();
            }
        }
        return flags;
    }

    /*
    /**********************************************************************
    /* Feature checks
    /**********************************************************************
     */

    /**
     * Main accessor to check whether given {@link MapperOption}
     * is enabled or not
     */
    public final boolean isEnabled(MapperOption f) {
        // When a mask has several bits, this is true if any one of them is set.
        return (featureFlags & f.getMask()) != 0;
    }

    public final boolean usesAnnotations() {
        return isEnabled(MapperOption.USE_ANNOTATIONS);
    }

    public final boolean isSortPropertiesAlphabetically() {
        return isEnabled(MapperOption.SORT_PROPERTIES_ALPHABETICALLY);
    }

    public final boolean canOverrideAccessModifiers() {
        return isEnabled(MapperOption.CAN_OVERRIDE_ACCESS_MODIFIERS);
    }
    
    /*
    /**********************************************************************
    /* Methods for configurability
    /**********************************************************************
     */

    /**
     * Accessor for {@link TypeHandlerFactory} that is used for constructing
     * {@link TypeDescription} instances.
     */
    public TypeHandlerFactory getClassIntrospector() {
        return baseContext.getTypeHandlerFactory();
    }

    /**
     * Convenience method for introspecting given class.
     */
    public TypeDescription introspectClass(Class<?> cls)
    {
        return introspectType(constructType(cls));
    }

    /**
     * Introspects given type using the {@link TypeHandlerFactory} of this configuration.
     */
    public TypeDescription introspectType(Annotations type)
    {
        // This configuration is passed both as the config and as the class resolver.
        return getClassIntrospector().introspect(this, type, this);
    }

    /**
     * Accessor for {@link AnnotationIntrospector} to use; a no-op introspector
     * is returned when annotation processing is disabled.
     */
    public AnnotationIntrospector getAnnotationIntrospector()
    {
        if (isEnabled(MapperOption.USE_ANNOTATIONS)) {
            return baseContext.getAnnotationIntrospector();
        }
        return NoOpIntrospector.INSTANCE;
    }

    public Encoding getStrategy() {
        return baseContext.getEncoding();
    }

    /**
     * Method for constructing name instances.
     *
     * @param simpleName Local part of the fully-qualified name
     */
    public EncodedName createPropertyName(String simpleName) {
        // Each call creates a new name instance, and nothing is cached.
        return new SimpleEncodedName(simpleName);
    }

    /*
    /**********************************************************************
    /* Introspection methods
    /**********************************************************************
     */

    public final TypeFactory getTypeFactory()
    {
        return baseContext.getTypeFactory();
    }

    /**
     * Convenience method for constructing {@link Annotations} using currently
     * configured {@link TypeFactory}.
     */
    public final Annotations constructType(Class<?> cls)
    {
        return getTypeFactory().construct(cls);
    }

    /**
     * Method for finding sub-type for given type.
     */
    public Annotations refineSubtype(Annotations baseType, Class<?> subclass)
    {
        return getTypeFactory().specialize(baseType, subclass);
    }

    /*
    /****************************************************************
    /* Simple config property access
    /****************************************************************
     */

    /**
     * Accessor for details of how {@link java.util.Date} values are to be
     * formatted.
     */
    public final DateFormat getDateFormat() {
        return baseContext.getDateFormat();
    }

    public final Locale getLocale() {
        return baseContext.getLocale();
    }

    public final EncodingVariant getEncodingVariant() {
        return baseContext.getEncodingVariant();
    }

    public final TimeZone getTimeZone() {
        return baseContext.getTimeZone();
    }
    
    /*
    /*****************************************************************
    /* Various factory methods
    /*****************************************************************
     */

    public Format createIdGeneratorInstance(AnnotatedMember2 annotated,
                                            Class<? extends Format> implClass)
    {
        clearCache();
        return AnnotationUtils.createInstance(implClass, canOverrideAccessModifiers());
    }

    /**
     * @param annotated Property (or other) that the instance is used for
     */
    public Configurable<?> createConverterInstance(AnnotatedMember2 annotated,
                                                  Class<? extends Configurable<?>> implClass)
    {
        clearCache();
        return AnnotationUtils.createInstance(implClass, canOverrideAccessModifiers());
    }

    /**
     * Queries the handler factory of the context; always returns null.
     */
    public final HandlerFactory clearCache() {
        baseContext.getHandlerFactory();
        return null;
    }

    /*
    /*****************************************************************
    /* Helper methods for sub-classes
    /*****************************************************************
     */

    public abstract TypeOverride getConfigOverride(Class<?> type);

    public abstract Inclusion.Value findDefaultOverrides(Class<?> type);

    public abstract Inclusion.Value findFormatOverrides(Class<?> baseType,
            Class<?> refinement);

    public Inclusion.Value findOverridesOrDefault(Class<?> baseType, Inclusion.Value defaults)
    {
        Inclusion.Value override = getConfigOverride(baseType).getInclusion();
        // An inclusion set in the type's config override wins. Otherwise the given defaults are
        // returned, which may be null.
        return (override == null) ? defaults : override;
    }

    /**
     * Merges the given defaults with the overrides of both types.
     */
    public Inclusion.Value mergeOverrides(Class<?> base,
            Class<?> refinement,  Inclusion.Value inclusionTypes) {
        // The defaults are given first, then the base type's inclusion, then the refinement's
        // property inclusion.
        return Inclusion.Value.merge(inclusionTypes,
                getConfigOverride(base).getInclusion(),
                getConfigOverride(refinement).getPropertyInclusion());
    }

    public abstract FormatRules.Value getDefaultPropertyInclusion(Class<?> baseType);

    public abstract JsonSetter.Value getVisibilityChecker();

    public abstract MemberFilter<?> createConverterHandler(Class<?> baseType,
    		AnnotatedClassInfo b);

    public final Configurable<?> getRootValueSerializer(Annotations rootType)
    {
        return baseContext.getConfigurable();
    }

    public abstract Boolean getDefaultMergeable();
}
