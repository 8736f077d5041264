/*
 * A binding error for an input property that could not be mapped. It carries the referring class,
 * the property name and optionally the known property ids. getMessageSuffix lists those ids after
 * the message, building the text once and caching it in a transient field.
 */
package unnamed;

import java.util.Collection;
import java.util.Iterator;

public abstract class UnknownPropertyException
	extends BindingException
{
    /*
    /**********************************************************
    /* Information regarding specific problem
    /**********************************************************
     */

    /**
     * We may have a collection of known property ids (Strings),
     * for some cases.
     */
    public final Collection<Object> _propertyIds;

    public final Class<?> _referringClass;

    /**
     * Name of property (from JSON input) that could not be mapped
     */
    public final String _unknownPropertyName;

    /**
     * Lazily-constructed description of {@link #_propertyIds} to avoid
     * having to serialize them.
     */
    public transient String _propertiesAsString;

    /*
    /**********************************************************
    /* Life-cycle
    /**********************************************************
     */

    public UnknownPropertyException(JsonParser p, String msg, ErrorLocation loc,
            Class<?> referringClass, String propName,
            Collection<Object> propertyIds)
    {
        super(p, msg, loc);
        _referringClass = referringClass;
        _unknownPropertyName = propName;
        _propertyIds = propertyIds;
    }

    @Override
    public String getMessageSuffix() {
        // A cached suffix is reused. Because the field is transient, it is rebuilt after
        // deserialization. With no known ids the suffix stays null.
        String suffix = _propertiesAsString;
        if (suffix == null && _propertyIds != null) {
            StringBuilder sb = new StringBuilder(100);
            int len = _propertyIds.size();
            // One id "x" gives ` (one known property: "x"])`.
            if (len == 1) {
                sb.append(" (one known property: \"");
                sb.append(_propertyIds.iterator().next());
                sb.append('"');
            } else {
                // Two ids "a" and "b" give ` (2 known properties: "a", "b"])`.
                sb.append(" (").append(len);
                sb.append(" known properties: ");
                Iterator<Object> it = _propertyIds.iterator();
                while (it.hasNext()) {
                    sb.append('"');
                    sb.append(String.valueOf(it.next()));
                    sb.append('"');
                    // The length is checked only after an id is appended, so the text can pass
                    // 1000 characters by one id plus the marker.
                    if (sb.length() > 1000) { // let's not create absurdly long messages
                        sb.append(" [truncated]");
                        break;
                    }
                    if (it.hasNext()) {
                        sb.append(", ");
                    }
                }
            }
            sb.append("])");
            suffix = sb.toString();
            // Stored so later calls return the same string without walking the collection again.
            _propertiesAsString = suffix;
        }
        return suffix;
    }
}
