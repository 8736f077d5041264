package unnamed;

import java.io.Serializable;

import org.apache.http.util.Args;
import org.apache.http.util.LangUtils;

/**
 * Immutable name / value pair.
 *
 */
public class SimpleNameValuePair implements NameValue, Cloneable, Serializable {

    public final String name;
    public final String value;

    /**
     * Default Constructor taking a name and a value. The value may be null.
     *
     * @param name  The name.
     * @param value The value.
     */
    public SimpleNameValuePair(final String name, final String value) {
        this.name = Args.notNull(name, "Name");
        this.value = value;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getValue() {
        return this.value;
    }

    /**
     * Get a String representation of this pair.
     *
     * @return A string representation.
     */
    @Override
    public String toString() {
        if (value == null) {
            return name;
        }

        final StringBuilder buffer = new StringBuilder(name.length() + 1 + value.length());

        buffer.append(name).append("=").append(value);

        return buffer.toString();
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }

        if (object instanceof SimpleNameValuePair) {
            final SimpleNameValuePair that = (SimpleNameValuePair) object;
            return this.name.equals(that.name) && LangUtils.equals(this.value, that.value);
        }

        return false;
    }

    @Override
    public int hashCode() {
        int hash = 17;
        hash = LangUtils.hashCode(hash, this.name);
        hash = LangUtils.hashCode(hash, this.value);
        return hash;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
