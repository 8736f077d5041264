/*
 * Gives default answers for deserialization problems such as unknown properties, type ids and
 * values, nulls, missing nodes and failed instantiation. By default the object-returning hooks
 * return MISSING_VALUE, the two Annotations hooks return null and handleInstantiationFailure
 * returns false, so a subclass overrides only the cases it resolves.
 */
package unnamed;

import java.io.IOException;

public abstract class ParseProblemHandler {
    /**
     * A single unique instance, so it stays distinct from null and from any value a handler
     * builds, and can be compared by identity.
     */
    public static final Object MISSING_VALUE = new Object();

    public Object handleException(DeserializationContext context, Class<?> resultType, Object result, Throwable error) 
				throws IOException {
        return MISSING_VALUE;
    }

    @Deprecated
    public Object handleUnknownProperty(DeserializationContext context, Class<?> resultType, JsonParser parser, String fieldName) 
				throws IOException {
        return MISSING_VALUE;
    }

    public Object handleUnknownTypeProperty(DeserializationContext context, Class<?> resultType, BeanPropertyInfo property, JsonParser parser, 
			String fieldName) throws IOException {
        // Forwards to the deprecated handleUnknownProperty, dropping the property, so a subclass
        // that overrides only that older hook still takes effect here.
        return handleUnknownProperty(context, resultType, parser, fieldName);
    }

    public Annotations handleMissingNode(DeserializationContext context, Annotations previous, Format format, String fieldName) 
				throws IOException {
        return null;
    }

    public Object handleUnknownTypeId(DeserializationContext context, Class<?> resultType, JsonToken2 token, JsonParser parser, String message) 
				throws IOException {
        return MISSING_VALUE;
    }

    public boolean handleInstantiationFailure(DeserializationContext context, JsonParser parser, ValueDeserializer2<?> valueDeserializer, Object resultType, String message) 
				throws IOException {
        return false;
    }

    public Annotations handleMissingNodeName(DeserializationContext context, Annotations annotations, String nodeName, Format format, String message) 
			throws IOException {
        return null;
    }

    public Object handleUnknownValue(DeserializationContext context, Class<?> resultType, String value, String message) 
			throws IOException {
        return MISSING_VALUE;
    }

    public Object handleNullValue(DeserializationContext context, Annotations annotations, Object result, JsonParser parser) 
			throws IOException {
        return MISSING_VALUE;
    }

    public Object handleNumberValue(DeserializationContext context, Class<?> resultType, Number value, String message) 
			throws IOException {
        return MISSING_VALUE;
    }

    public Object handleStringValue(DeserializationContext context, Class<?> resultType, String value, String message) 
			throws IOException {
        return MISSING_VALUE;
    }
}
