/*
 * Describes one property abstractly: subclasses supply its name, types, metadata, field and
 * accessor methods, and the concrete helpers here build fallbacks from those. The getNonNull
 * methods take the first accessor present in a fixed order, so a property whose only accessor is a
 * constructor still reports one. hasNonNullAccessor and hasNonNullGetter just test those results
 * for null. Views, default value and wrapper return null, and getAllFields returns an empty
 * iterator, unless a subclass overrides them.
 */
package unnamed;

import java.util.Iterator;

public abstract class PropertyDefinition implements Named
{
	public static final NameSpec NO_META = NameSpec.create();

	@Override
	public abstract String getName();

	public abstract TypeDescriptor getMember();

	public abstract TypeResolution getType();

	public abstract TypeResolution getSecondaryType();

	public abstract EnumValueAccessor getNonNullMutator();

	/**
	 * A null result from getType() makes this throw NullPointerException.
	 */
	public boolean hasTypeOf(TypeResolution cls) { return getType().equals(cls); }

	public abstract NameSpec getMetadata();

	public abstract Class<?> getRawPrimaryType();

	public DefaultValueInfo getDefaultValue() { return null; }

	public abstract boolean isRequired();

	public String getWrapperName() {
		d30.a n = getWrapper();
		// Returns null when there is no wrapper, so callers get null rather than an exception.
		return (n == null) ? null : n.b();
	}

	public d30.a getWrapper() { return null; }

	public abstract boolean isExplicitlyNamed();

	public Class<?>[] getViews() { return null; }

	public abstract boolean isVisible();
	public boolean isExplicitlyVisible() { return isVisible(); }

	public boolean isVirtual() { return false; }

	public abstract vr1 getInclusion();

	public abstract boolean isTransient();

	public boolean hasNonNullAccessor() { return getNonNullAccessor() != null; }

	public boolean hasNonNullGetter() { return getNonNullGetter() != null; }

	public abstract PropertyField getField();

	public Iterator<PropertyField> getAllFields()
    {
        return AnnotationUtils.emptyIterator();
    }

	public abstract s20 getConstructor();

	public abstract ResolvedMethod getSetter();

	public abstract ResolvedMethod getGetter();

	/**
	 * Getter first, then constructor. The result is null only when both are absent.
	 */
	public EnumValueAccessor getNonNullGetter() {
		EnumValueAccessor m = getGetter();
		return (m == null) ? getConstructor() : m;
	}

	// Field first, then setter, then constructor
	public EnumValueAccessor getNonNullAccessor()
	{
		EnumValueAccessor m = getField();
		if (m == null) {
			m = getSetter();
			if (m == null) {
				m = getConstructor();
			}
		}
		return m;

	}

	public EnumValueAccessor getNonNullSetter() {
		EnumValueAccessor m = getSetter();
		return (m == null) ? getConstructor() : m;
	}
}
