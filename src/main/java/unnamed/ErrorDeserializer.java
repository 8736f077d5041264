package unnamed;

import java.io.IOException;

/**
 * Deserializer that rethrows the stored {@link NoClassDefFoundError} on every call.
 */
public class ErrorDeserializer extends ValueDeserializer2<Object> {
    public final Error error;

    public ErrorDeserializer(NoClassDefFoundError err) {
        error = err;
    }

    @Override
    public Object deserialize(JsonParser p, DeserializationContext ctxt)
            throws IOException {
        // Throws the same stored instance on every call, carrying the stack trace from where it
        // was created.
        throw error;
    }
}
